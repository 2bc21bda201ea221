/*
 * Public-field snapshot record for the debug model; unlike CDP_SNAPSHOT_INFO it also carries a
 * LogRecordID field.
 */
package com.evtavan.marscdp.server.debug.def;

import java.util.Date;

public class CDPDBG_SNAPSHOT_INFO
{
    public long SnapshotID;
    public String SnapshotName;
    public boolean HasZFSSnapshot;
    public Date SnapshotTime;
    public long LogRecordID;
    public long SnapshotSize;
    public String AgentHost;
    public long AgentID;
    public long SnapshotMode; 
}
