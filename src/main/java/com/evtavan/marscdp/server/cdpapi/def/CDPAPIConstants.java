/*
 * Shared limits and status codes for the CDP API, kept as int constants so they can be passed
 * straight to and compared with the native calls' int parameters and fields.
 */
package com.evtavan.marscdp.server.cdpapi.def;

public class CDPAPIConstants {


    public static final int MAX_PARTITION_COUNT = 3;         // 单对象分区数目上限
    public static final int MAX_SNAPSHOT_OBJECT_COUNT = 5;   // 最大快照对象数目
    public static final int MAX_SNAPSHOT_PARTITION = 10;     // 有快照相应的最大分区数目
    public static final int MAX_LOG_SEQUENCE = 1000;         // 日志集的上限数目
    public static final int MAX_SNAPSHOT = 20000;            // 最大快照数目
    public static final int MAX_LOG_INDEX = 40000;           // 最大日志索引数量

    /**
     * These are single values for dwLogFullOption, not flags: 0x3 equals 0x1 | 0x2, so testing one
     * bit would match two options.
     */
    public static final int LOG_OPTION_AUTO_LOOP = 0x1;      // 日志空间不足时，自动覆盖老日志文件（清除时间和空间最早的快照）
    public static final int LOG_OPTION_STOP_CDP = 0x2;       // 日志空间不足时，停止CDP（写保护）
    public static final int LOG_OPTION_WRITE_PROTECT = 0x3;  // 日志空间不足时，写保护

    /**
     * Measured in days; 100000 days is roughly 274 years, so the limit works as no expiry.
     */
    public static final int INFINITE_LOG_KEEP_TIME = 100000; // 无限制日志保留时间（天）

    /**
     * Every group here starts at 1, so a Java int field still at its default 0 matches none of
     * them.
     */
    public static final int ROLLBACK_STATUS_RUNNING = 1;     // 回滚任务状态：运行中
    public static final int ROLLBACK_STATUS_COMPLETED = 2;   // 回滚任务状态：已完成
    public static final int ROLLBACK_STATUS_ERROR = 3;       // 回滚任务状态：错误
    public static final int ROLLBACK_STATUS_CANCELED = 4;    // 回滚任务状态：已取消

    public static final int SNAPSHOT_MODE_AUTO = 1;          // 自动快照模式
    public static final int SNAPSHOT_MODE_MANUAL = 2;        // 手工快照模式

    public static final int EVENT_FULL_WARNING = 1;          // 事件：日志空间不足警告
    public static final int EVENT_FULL_ERROR = 2;            // 事件：日志空间错误
    public static final int EVENT_FULL_SNAPSHOT_FINISHED = 3; // 事件：日志空间错误删除快照完成

    /**
     * Values for IOCTL_SetTraceLevel and the result of IOCTL_GetTraceLevel.
     */
    public static final int TRACE_LEVEL_ERROR = 1;           // 日志级别：错误
    public static final int TRACE_LEVEL_WARNING = 2;         // 日志级别：警告
    public static final int TRACE_LEVEL_INFO = 3;            // 日志级别：信息
    public static final int TRACE_LEVEL_DEBUG = 4;           // 日志级别：调试

    /**
     * Codes checked against the result of IOCTL_GetCDPStatus.
     */
    public static final int CDP_STATUS_UNINIT = 1;           // CDP未初始化
    public static final int CDP_STATUS_INITING = 2;          // CDP正在初始化中
    public static final int CDP_STATUS_INITED = 3;           // CDP初始化完成

}
