/*
 * Mutable holder for one disk group in the debug model. Its disks, snapshots and log records sit
 * in lists that start empty rather than null, next to counters, flags and a log policy object that
 * is created along with the holder.
 */
package com.evtavan.marscdp.server.debug.def;

import java.util.ArrayList;
import java.util.Date;

public class CDPDBG_DISK_GROUP_INFO
{
	public String DiskGroupGuid;
	public String DiskGroupName;
	public String DiskGroupPath;
	public ArrayList<CDPDBG_DISK_INFO> DiskInfos = new ArrayList<CDPDBG_DISK_INFO>();
	public ArrayList<CDPDBG_SNAPSHOT_INFO> SnapshotInfos = new ArrayList<CDPDBG_SNAPSHOT_INFO>();
	public ArrayList<CDPDBG_LOG_RECORD> LogRecords = new ArrayList<CDPDBG_LOG_RECORD>();
	public long TotalDiskSize;
	public boolean CDPStarted;
	public long LastSnapshotID;
	public long LastLogRecordID;
	public Date LastSnapshotTime;
	public long LastLogSize;
	public CDPDBG_LOG_POLICY LogPolicy = new CDPDBG_LOG_POLICY();
	public boolean RollbackStarted;
	public long RollbackTaskID;
	public boolean LogFull;
}
