/*
 * One log index entry, returned in arrays by IOCTL_QueryIndexInfo.
 */
package com.evtavan.marscdp.server.cdpapi.def;

public class CDPAPI_LOG_INDEX_INFO {


    public long llPartitionID;         // 分区ID
    public long llLogTime;             // 时间戳
    public long llOriginalOffset;      // 原始偏移量（扇区）
    public int dwUsedSectorCount;     // 使用的扇区数量

}
