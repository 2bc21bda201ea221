/*
 * Serializable snapshot record holding the fields of CDPDBG_SNAPSHOT_INFO except LogRecordID.
 */
package com.evtavan.marscdp.server.def;

import java.io.Serializable;
import java.util.Date;

public class CDP_SNAPSHOT_INFO implements Serializable
{
	public long SnapshotID;
	public String SnapshotName;
	public boolean HasZFSSnapshot;
	public Date SnapshotTime;
	public long SnapshotSize;
	public String AgentHost;
	public long AgentID;
	public long SnapshotMode; 
}
