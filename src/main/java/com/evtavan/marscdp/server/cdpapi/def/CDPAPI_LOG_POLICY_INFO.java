/*
 * Log storage policy passed to IOCTL_SetupLogPolicy and embedded in each snapshot object record.
 */
package com.evtavan.marscdp.server.cdpapi.def;

public class CDPAPI_LOG_POLICY_INFO {


    public long llLogFileSize;         // 最大日志存储空间
    public int dwLogKeepTime;         // 日志保留时间
    public int dwLogFullOption;        // 日志空间不足时的选项
    public CDPAPI_LOG_POLICY_INFO() {
    }

}
