/*
 * Describes one partition, as returned by IOCTL_GetPartitionInfo; ObjectGuid has the same form as
 * a snapshot object's GUID.
 */
package com.evtavan.marscdp.server.cdpapi.def;

public class CDPAPI_PARTITION_INFO {
	// 分区信息结构
	

    public String PartitionGuid;
    public long llPartitionID;
    public String szPartitionName;				 // 分区名
    public String szPartitionFileName;	     // 分区日志文件名
    public long llPartititonFileSize;           // 分区日志文件长度
    public String ObjectGuid;
    public CDPAPI_PARTITION_INFO() {
    }
}
