/*
 * Summary of one snapshot object as listed by IOCTL_GetSnapshotObject, with counts, sizes, log
 * state flags and its log policy.
 */
package com.evtavan.marscdp.server.cdpapi.def;

public class CDPAPI_SNAPSHOT_OBJECT_INFO {

    public String ObjectGuid;                // 快照对象的全局唯一ID
    public String szObjectName;              // 快照对象名称
    public String szObjectPath;              // 快照对象磁盘组名
    public int dwPartitionCount;           // 磁盘组分区数目
    public int dwSnapshotCount;            // 快照数目
    public int dwLogIndexCount;            // 日志索引数目

    public long llLogIndexCount;            // 日志索引总数
    public long llTotalSize;                // 磁盘组总大小
    public boolean bStartLog;               // 是否开始日志
    public boolean bStartRollback;          // 是否正在回滚
    public boolean bLogWarning;             // 是否处于日志警告状态
    public boolean bLogFull;                // 是否日志空间已满

    /**
     * Starts as an empty policy rather than null when built in Java, so its fields read as zero
     * until filled.
     */
    public CDPAPI_LOG_POLICY_INFO LogPolicy=new CDPAPI_LOG_POLICY_INFO(); // 日志策略信息

}
