/*
 * One snapshot record, returned by IOCTL_GetSnapshotInfos and IOCTL_QuerySnapshotInfo.
 */
package com.evtavan.marscdp.server.cdpapi.def;

public class CDPAPI_SNAPSHOT_INFO {

    public long dwSnapshotID;          // 快照标识
    public String szSnapshotName;            // 快照名称
    public boolean bZFSSnapshot;           // 是否ZFS快照
    public long llLogTime;             // 快照日志时间
    public long llLogSize;             // 快照日志大小

    public String szAgentHost;               // 代理主机
    public long dwAgentID;             // 代理ID
    /**
     * Compared with SNAPSHOT_MODE_AUTO or SNAPSHOT_MODE_MANUAL from CDPAPIConstants.
     */
    public long dwSnapshotMode;        // 快照模式

}
