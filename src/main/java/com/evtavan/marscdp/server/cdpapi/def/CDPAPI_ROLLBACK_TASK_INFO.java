/*
 * Rollback task state returned by IOCTL_GetRollbackTaskInfo.
 */
package com.evtavan.marscdp.server.cdpapi.def;

public class CDPAPI_ROLLBACK_TASK_INFO {
    public long dwTaskID;				// 任务ID（长整型）
    public int dwTaskStatus;			// 状态
    public int dwErrorCode;			// 错误代码
    public String ObjectGuid;              // 快照对象的全局唯一ID
    public long llRollbackTime;		// 回滚时间,时间戳,从1970.1.1开始的ms的值
    public int dwRollbackTimeOrder;	// 回滚时间在一秒内的顺序
    public long llStartTime;			// 执行起始时刻
    public long llEndTime;				// 回滚完成时刻
    public long llTotalRollbackSize;	// 回滚数据总大小
    /**
     * Progress is this value over llTotalRollbackSize: 512 of 2048 means a quarter is done.
     */
    public long llRollbackSize;		// 已回滚大小任务的状态
    public CDPAPI_ROLLBACK_TASK_INFO() {
    }
}
