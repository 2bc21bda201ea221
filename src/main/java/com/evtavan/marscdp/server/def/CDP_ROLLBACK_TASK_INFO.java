package com.evtavan.marscdp.server.def;

import java.io.Serializable;
import java.util.Date;

public class CDP_ROLLBACK_TASK_INFO implements Serializable
{
	public long TaskID;
	public int TaskStatus; //Rollback task status
	public String ErrorMessage;//The error message when an error occurs
	public String DiskGroupGuid;
	public Date RollbackTime;//Rollback to that time
	public int RollbackTimeOrder; // Index in the log record ID
	public Date StartTime;
	public Date EndTime;
	public long TotalRollbackSize; //all rollback data size
	/**
	 * Progress is this value over TotalRollbackSize, so 1024 of 4096 gives 25 percent. A zero
	 * total leaves the ratio undefined.
	 */
	public long CurrentRollbackSize; // current rollback data size, equal to TotalRollbackSize if the rollback is completed!
}
