/*
 * Serializable disk group summary that carries counts of disks, snapshots and log records in place
 * of lists; LogPolicy starts null until it is assigned.
 */
package com.evtavan.marscdp.server.def;

import java.io.Serializable;

public class CDP_DISK_GROUP_INFO implements Serializable
{
	public String DiskGroupGuid;
	public String DiskGroupName;
	public String DiskGroupPath;
	public int DiskCount;
	public int SnapshotCount;
	public long LogRecordCount;
	public long TotalDiskSize;
	public boolean CDPStarted;
	public boolean RollbackStarted;
	public boolean LogFull;
	public CDP_LOG_POLICY LogPolicy;
}
