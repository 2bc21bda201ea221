package com.evtavan.marscdp.server.debug.def;

import java.util.Date;

/**
 * Same fields as CDP_ROLLBACK_TASK_INFO, but not Serializable.
 */
public class CDPDBG_ROLLBACK_TASK_INFO
{
        public long TaskID;
        public int TaskStatus; //Rollback task status
        public String ErrorMessage;//The error message when an error occurs
        public String DiskGroupGuid;
        public Date RollbackTime; //Rollback to that time
        public int RollbackTimeOrder; // Index in the log record ID
        public Date StartTime;
        public Date EndTime;
        /**
         * Progress is CurrentRollbackSize over this value, so 512 of 2048 means a quarter done.
         */
        public long TotalRollbackSize; //all rollback data size
        public long CurrentRollbackSize; // current rollback data size, equal to TotalRollbackSize if the rollback is completed!

}
