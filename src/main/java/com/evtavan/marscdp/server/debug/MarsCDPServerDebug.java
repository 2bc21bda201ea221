/*
 * Static facade over DebugManager for disk groups, disks, CDP, snapshots, log records and rollback
 * tasks. Each public method forwards its arguments to the matching DebugManager call. On a failure
 * sentinel (false, null or -1), it copies the manager's error text into the shared m_strError and
 * then returns that same sentinel, so callers should read GetErrorString only after a failed call.
 * Lookups and queries return new CDP_* objects that the private Copy helpers fill field by field
 * from the debug-side records. Handles from the Open*Query methods go to the matching Query method
 * and are released by the matching Close method.
 */
package com.evtavan.marscdp.server.debug;

import com.evtavan.marscdp.server.debug.def.CDPDBG_DISK_GROUP_INFO;
import com.evtavan.marscdp.server.debug.def.CDPDBG_DISK_INFO;
import com.evtavan.marscdp.server.debug.def.CDPDBG_LOG_RECORD;
import com.evtavan.marscdp.server.debug.def.CDPDBG_ROLLBACK_TASK_INFO;
import com.evtavan.marscdp.server.debug.def.CDPDBG_SNAPSHOT_INFO;
import com.evtavan.marscdp.server.def.CDP_DISK_GROUP_INFO;
import com.evtavan.marscdp.server.def.CDP_DISK_INFO;
import com.evtavan.marscdp.server.def.CDP_LOG_POLICY;
import com.evtavan.marscdp.server.def.CDP_LOG_RECORD;
import com.evtavan.marscdp.server.def.CDP_ROLLBACK_TASK_INFO;
import com.evtavan.marscdp.server.def.CDP_SNAPSHOT_INFO;

import java.util.ArrayList;
import java.util.Date;

public class MarsCDPServerDebug {
	/**
	 * Last failure message, shared by every method and thread; it starts empty and is only ever
	 * overwritten on failure, so after a later success it still holds the previous failure's text.
	 */
	private static String m_strError = "";
	
	/**
	 * The value is whatever the most recent failing call stored; a successful call does not clear
	 * it, so a stale message may remain.
	 */
	public static String GetErrorString() {
		return m_strError;
	}
	
	// 初始化MarsCDP服务器
	public static boolean InitCDPServer() {
		boolean bRet = false;
		
		bRet = DebugManager.InitCDPServer();
		// The manager's message is captured before returning false, so GetErrorString reports why
		// initialization failed rather than an older error.
		if(bRet == false) {
			m_strError = DebugManager.GetErrorString();
			return false;
		}
		
		return true;
	}
	
	// 创建磁盘组
	public static String CreateDiskGroup(String strDiskGroupName, String strDiskGroupPath) {
		String strDiskGroupGuid = DebugManager.CreateDiskGroup(strDiskGroupName, strDiskGroupPath);
		// A null GUID from the manager marks failure; on success the GUID is the key the other
		// group methods take as strDiskGroupGuid.
		if(strDiskGroupGuid == null) {
			m_strError = DebugManager.GetErrorString();
			return null;
		}
		
		return strDiskGroupGuid;
	}
	
	// 删除磁盘组
	public static boolean DeleteDiskGroup(String strDiskGroupGuid) {
		boolean bRet = false;
		
		bRet = DebugManager.DeleteDiskGroup(strDiskGroupGuid);
		if(bRet == false) {
			m_strError = DebugManager.GetErrorString();
			return false;
		}
		
		return true;
	}
	
	// 设置磁盘组日志策略
	public static boolean SetupLogPolicy(String strDiskGroupGuid, long lLogSize, int nLogKeepTime, int nLogFullOption) {
		boolean bRet = false;
		
		// The size, keep time and full option are forwarded unchanged; no range or value checking
		// happens at this layer.
		bRet = DebugManager.SetupLogPolicy(strDiskGroupGuid, lLogSize, nLogKeepTime, nLogFullOption);
		if(bRet == false) {
			m_strError = DebugManager.GetErrorString();
			return false;
		}
		
		return true;
	}
	
	// 导入磁盘组
	public static String ImportDiskGroup(String strDiskGroupPath) {
		// Importing returns the group's GUID just as CreateDiskGroup does, with null as the
		// failure marker.
		String strDiskGroupGuid = DebugManager.ImportDiskGroup(strDiskGroupPath);
		if(strDiskGroupGuid == null) {
			m_strError = DebugManager.GetErrorString();
			return null;
		}
		
		return strDiskGroupGuid;
	}
	
	// 导出磁盘组
	public static boolean ExportDiskGroup(String strDiskGroupGuid) {
		boolean bRet = false;
		
		bRet = DebugManager.ExportDiskGroup(strDiskGroupGuid);
		if(bRet == false) {
			m_strError = DebugManager.GetErrorString();
			return false;
		}
		
		return true;
	}
	
	// 获取系统中磁盘组的数量
	public static int GetDiskGroupCount() {
		// Unlike the other methods there is no failure path here: the result is the size of the
		// manager's list and m_strError is left untouched.
		ArrayList<CDPDBG_DISK_GROUP_INFO> DiskGroupArray = DebugManager.GetDiskGroupArray();
		return DiskGroupArray.size();
	}
	
	// 获取系统中所有的磁盘组信息
	public static CDP_DISK_GROUP_INFO[] GetDiskGroupInfos() {
		
		// 遍历磁盘组信息集合
		ArrayList<CDPDBG_DISK_GROUP_INFO> DiskGroupArray = DebugManager.GetDiskGroupArray();
		// The array is sized once from the list, and index i of the result corresponds to index i
		// of the manager's list; an empty list yields a zero-length array rather than null.
		CDP_DISK_GROUP_INFO[] DiskGroups = new CDP_DISK_GROUP_INFO[DiskGroupArray.size()];
		for(int i = 0; i < DiskGroups.length; i++) {
			CDPDBG_DISK_GROUP_INFO DiskGroupInfo = DiskGroupArray.get(i);
			DiskGroups[i] = CopyDiskGroupInfo(DiskGroupInfo);
		}
		
		return DiskGroups;
	}
	
	// 获取磁盘组信息
	public static CDP_DISK_GROUP_INFO GetDiskGroupInfo(String strDiskGroupGuid) {
		
		// 获取磁盘组信息
		CDPDBG_DISK_GROUP_INFO DebugDiskGroupInfo = DebugManager.GetDiskGroupByGuid(strDiskGroupGuid);
		// Null means no group has this GUID or the lookup failed, and the manager's error text is
		// kept for the caller.
		if(DebugDiskGroupInfo == null) {
			m_strError = DebugManager.GetErrorString();
			return null;
		}
		
		// 将磁盘组信息复制给输出参数
		CDP_DISK_GROUP_INFO DiskGroupInfo = CopyDiskGroupInfo(DebugDiskGroupInfo);
		return DiskGroupInfo;
	}
	
	// 在磁盘组中创建一块磁盘，函数返回GUID，作为磁盘的唯一标识
	public static String CreateDisk(String strDiskGroupGuid, String strDiskName, String strDiskFileName) {
		String strDiskGuid = DebugManager.CreateDisk(strDiskGroupGuid, strDiskName, strDiskFileName);
		if(strDiskGuid == null) {
			m_strError = DebugManager.GetErrorString();
			return null;
		}
		
		return strDiskGuid;
	}
	
	// 删除磁盘组中的磁盘
	public static boolean DeleteDisk(String strDiskGuid) {
		boolean bRet = false;
		
		bRet = DebugManager.DeleteDisk(strDiskGuid);
		if(bRet == false) {
			m_strError = DebugManager.GetErrorString();
			return false;
		}
		
		return true;
	}
	
	// 从指定磁盘组中获取磁盘的数量
	public static int GetDiskCount(String strDiskGroupGuid) {
		CDPDBG_DISK_GROUP_INFO DiskGroupInfo = DebugManager.GetDiskGroupByGuid(strDiskGroupGuid);
		if(DiskGroupInfo == null) {
			m_strError = DebugManager.GetErrorString();
			// -1 marks a failed lookup, which keeps it distinct from a group that exists but has
			// zero disks and returns 0.
			return -1;
		}
		
		// This is the same list size that CopyDiskGroupInfo stores as DiskCount.
		return DiskGroupInfo.DiskInfos.size();
	}
	
	// 从指定磁盘组中获取所有磁盘的信息
	public static CDP_DISK_INFO[] GetDiskInfos(String strDiskGroupGuid) {
		CDPDBG_DISK_GROUP_INFO DiskGroupInfo = DebugManager.GetDiskGroupByGuid(strDiskGroupGuid);
		if(DiskGroupInfo == null) {
			m_strError = DebugManager.GetErrorString();
			return null;
		}
		
		// Disks are converted in the order of the group's DiskInfos list; a group with no disks
		// gives an empty array, while null means the group lookup failed.
		CDP_DISK_INFO[] Disks = new CDP_DISK_INFO[DiskGroupInfo.DiskInfos.size()];
		for(int i = 0; i < Disks.length; i++) {
			CDPDBG_DISK_INFO DiskInfo = DiskGroupInfo.DiskInfos.get(i);
			Disks[i] = CopyDiskInfo(DiskInfo);
		}
		
		return Disks;
	}
	
	// 获取指定磁盘的磁盘信息
	public static CDP_DISK_INFO GetDiskInfo(String strDiskGuid) {
		
		// 获取磁盘信息
		CDPDBG_DISK_INFO DebugDiskInfo = DebugManager.GetDiskByGuid(strDiskGuid);
		// The disk is looked up by its own GUID, so no disk group GUID is needed here.
		if(DebugDiskInfo == null) {
			m_strError = DebugManager.GetErrorString();
			return null;
		}
		
		// 将磁盘信息复制给输出参数
		CDP_DISK_INFO DiskInfo = CopyDiskInfo(DebugDiskInfo);
		return DiskInfo;
	}
	
	// 克隆磁盘组
	public static boolean ReplicateDiskGroup(String strDiskGroupPath, String strDiskGroupName) {
		boolean bRet = false;
		
		// The argument order here is path then name, the reverse of CreateDiskGroup, which takes
		// name then path.
		bRet = DebugManager.ReplicateDiskGroup(strDiskGroupPath, strDiskGroupName);
		if(bRet == false) {
			m_strError = DebugManager.GetErrorString();
			return false;
		}
		
		return true;
	}
	
	// 根据磁盘组文件夹路径和要克隆的磁盘名克隆磁盘
	public static boolean ReplicateDisk(String strDiskGroupPath, String strOldDiskName, String strNewDiskName) {
		boolean bRet = false;
		
		// The source group is identified by its folder path rather than by a GUID, and the disk by
		// its old name.
		bRet = DebugManager.ReplicateDisk(strDiskGroupPath, strOldDiskName, strNewDiskName);
		if(bRet == false) {
			m_strError = DebugManager.GetErrorString();
			return false;
		}
		
		return true;
	}
	
	// 启动CDP过程
	public static boolean StartCDP(String strDiskGroupGuid, boolean bKeepLog) {
		boolean bRet = false;
		
		// bKeepLog is passed through unchanged; only the boolean result is interpreted here.
		bRet = DebugManager.StartCDP(strDiskGroupGuid, bKeepLog);
		if(bRet == false) {
			m_strError = DebugManager.GetErrorString();
			return false;
		}
		
		return true;
	}
	
	// 结束CDP过程
	public static boolean StopCDP(String strDiskGroupGuid) {
		boolean bRet = false;
		
		bRet = DebugManager.StopCDP(strDiskGroupGuid);
		if(bRet == false) {
			m_strError = DebugManager.GetErrorString();
			return false;
		}
		
		return true;
	}
	
	// 创建一个指定磁盘组的快照，返回快照的ID
	public static long CreateSnapshot(String strDiskGroupGuid, String strSnapshotName, boolean bZFSSnapshot,
			Date SnapshotTime, String strAgentHost, long lAgentID, boolean bAutoSnapshot) {
		
		// -1 is the only failure value; any other ID, including 0, is returned to the caller as a
		// valid snapshot ID.
		long lSnapshotID = DebugManager.CreateSnapshot(strDiskGroupGuid, strSnapshotName, bZFSSnapshot, SnapshotTime,
				strAgentHost, lAgentID, bAutoSnapshot);
		if(lSnapshotID == -1) {
			m_strError = DebugManager.GetErrorString();
			return -1;
		}
		
		return lSnapshotID;
	}
	
	// 打开一个快照查询器
	public static int OpenSnapshotQuery(String strDiskGroupGuid, long lSnapshotID) {
		int nHandle = DebugManager.OpenSnapshotQuery(strDiskGroupGuid, lSnapshotID);
		// A valid handle is meant for QuerySnapshotInfos and should be released with
		// CloseSnapshotQuery.
		if(nHandle == -1) {
			m_strError = DebugManager.GetErrorString();
			return -1;
		}
		
		return nHandle;
	}
	
	// 查询快照信息
	public static CDP_SNAPSHOT_INFO[] QuerySnapshotInfos(int nQueryHandle, int nQueryCount, boolean bForwardSearch) {
		// The count and direction are forwarded as given; a zero-length result comes back as an
		// empty array, and only null is treated as an error.
		CDPDBG_SNAPSHOT_INFO[] DebugSnapshotInfos = DebugManager.QuerySnapshotInfos(nQueryHandle, nQueryCount, bForwardSearch);
		if(DebugSnapshotInfos == null) {
			m_strError = DebugManager.GetErrorString();
			return null;
		}
		
		// The converted array keeps the length and order of the manager's result.
		CDP_SNAPSHOT_INFO[] SnapshotInfos = new CDP_SNAPSHOT_INFO[DebugSnapshotInfos.length];
		for(int i = 0; i < SnapshotInfos.length; i++) {
			SnapshotInfos[i] = CopySnapshotInfo(DebugSnapshotInfos[i]);
		}
		
		return SnapshotInfos;
	}
	
	// 关闭一个快照查询器
	public static boolean CloseSnapshotQuery(int nQueryHandle) {
		boolean bRet = false;
		
		bRet = DebugManager.CloseSnapshotQuery(nQueryHandle);
		if(bRet == false) {
			m_strError = DebugManager.GetErrorString();
			return false;
		}
		
		return true;
	}
	
	// 获取指定磁盘组在指定时间的快照ID
	public static long GetSnapshotID(String strDiskGroupGuid, Date SnapshotTime) {
		// -1 signals failure, with the manager's message preserved in m_strError.
		long lSnapshotID = DebugManager.GetSnapshotID(strDiskGroupGuid, SnapshotTime);
		if(lSnapshotID == -1) {
			m_strError = DebugManager.GetErrorString();
			return -1;
		}
		
		return lSnapshotID;
	}
	
	// 获取指定磁盘组的历史上的第一个快照ID
	public static long GetFirstSnapshotID(String strDiskGroupGuid) {
		long lSnapshotID = DebugManager.GetFirstSnapshotID(strDiskGroupGuid);
		if(lSnapshotID == -1) {
			m_strError = DebugManager.GetErrorString();
			return -1;
		}
		
		return lSnapshotID;
	}
	
	// 获取指定磁盘组在指定时间的ZFS快照ID
	public static long GetZFSSnapshotID(String strDiskGroupGuid, Date SnapshotTime) {
		long lSnapshotID = DebugManager.GetZFSSnapshotID(strDiskGroupGuid, SnapshotTime);
		if(lSnapshotID == -1) {
			m_strError = DebugManager.GetErrorString();
			return -1;
		}
		
		return lSnapshotID;
	}
	
	// 获取快照的数量
	public static int GetSnapshotCount(String strDiskGroupGuid, Date StartTime, Date EndTime) {
		// Here -1 marks failure, while 0 is a valid count for a period with no snapshots.
		int nSnapshotCnt = DebugManager.GetSnapshotCount(strDiskGroupGuid, StartTime, EndTime);
		if(nSnapshotCnt == -1) {
			m_strError = DebugManager.GetErrorString();
			return -1;
		}
		
		return nSnapshotCnt;
	}
	
	// 获取查询时间段内所有的快照信息
	public static CDP_SNAPSHOT_INFO[] GetSnapshotInfos(String strDiskGroupGuid, Date StartTime, Date EndTime) {
		// Conversion mirrors QuerySnapshotInfos, but it covers the whole StartTime to EndTime
		// range in one call rather than paging through a handle.
		CDPDBG_SNAPSHOT_INFO[] DebugSnapshotInfos = DebugManager.GetSnapshotInfos(strDiskGroupGuid, StartTime, EndTime);
		if(DebugSnapshotInfos == null) {
			m_strError = DebugManager.GetErrorString();
			return null;
		}
		
		CDP_SNAPSHOT_INFO[] SnapshotInfos = new CDP_SNAPSHOT_INFO[DebugSnapshotInfos.length];
		for(int i = 0; i < SnapshotInfos.length; i++) {
			SnapshotInfos[i] = CopySnapshotInfo(DebugSnapshotInfos[i]);
		}
		
		return SnapshotInfos;
	}
	
	// 打开一个快照内日志记录查询器
	public static int OpenLogRecordQuery(String strDiskGroupGuid, long lSnapshotID) {
		int nHandle = DebugManager.OpenLogRecordQuery(strDiskGroupGuid, lSnapshotID);
		// A valid handle is meant for QueryLogRecords and should be released with
		// CloseLogRecordQuery.
		if(nHandle == -1) {
			m_strError = DebugManager.GetErrorString();
			return -1;
		}
		
		return nHandle;
	}
	
	// 查询快照内的日志信息
	public static CDP_LOG_RECORD[] QueryLogRecords(int nQueryHandle, int nQueryCount, boolean bForwardSearch) {
		CDPDBG_LOG_RECORD[] DebugLogRecords = DebugManager.QueryLogRecords(nQueryHandle, nQueryCount, bForwardSearch);
		if(DebugLogRecords == null) {
			m_strError = DebugManager.GetErrorString();
			return null;
		}
		
		// Each debug log record is converted with CopyLogRecord, keeping the manager's order and
		// length.
		CDP_LOG_RECORD[] LogRecords = new CDP_LOG_RECORD[DebugLogRecords.length];
		for(int i = 0; i < LogRecords.length; i++) {
			LogRecords[i] = CopyLogRecord(DebugLogRecords[i]);
		}
		
		return LogRecords;
	}
	
	// 关闭一个日志记录查询器
	public static boolean CloseLogRecordQuery(int nQueryHandle) {
		boolean bRet = false;
		
		bRet = DebugManager.CloseLogRecordQuery(nQueryHandle);
		if(bRet == false) {
			m_strError = DebugManager.GetErrorString();
			return false;
		}
		
		return true;
	}
	
	// 创建回滚任务，返回任务ID
	public static long CreateRollbackTask(String strDiskGroupGuid, Date RollbackTime, int nRollbackTimeOrder) {
		
		// -1 is the failure sentinel for the task ID; other values are passed through unchanged.
		long lTaskID = DebugManager.CreateRollbackTask(strDiskGroupGuid, RollbackTime, nRollbackTimeOrder);
		if(lTaskID == -1) {
			m_strError = DebugManager.GetErrorString();
			return -1;
		}
		
		return lTaskID;
	}
	
	// 取消回滚过程
	public static boolean CancelRollbackTask(String strDiskGroupGuid) {
		boolean bRet = false;
		
		// Cancellation is keyed by the disk group GUID, not by the task ID that CreateRollbackTask
		// returned.
		bRet = DebugManager.CancelRollbackTask(strDiskGroupGuid);
		if(bRet == false) {
			m_strError = DebugManager.GetErrorString();
			return false;
		}
		
		return true;
	}
	
	// 获取当前数据回滚任务的状态
	public static CDP_ROLLBACK_TASK_INFO GetRollbackTaskInfo(String strDiskGroupGuid) {
		CDPDBG_ROLLBACK_TASK_INFO DebugRollbackTask = DebugManager.GetRollbackTaskInfo(strDiskGroupGuid);
		if(DebugRollbackTask == null) {
			m_strError = DebugManager.GetErrorString();
			return null;
		}
		
		// 将回滚任务复制给输出参数
		CDP_ROLLBACK_TASK_INFO RollbackTask = CopyRollbackTask(DebugRollbackTask);
		return RollbackTask;
	}
	
	// 复制磁盘组信息
	private static CDP_DISK_GROUP_INFO CopyDiskGroupInfo(CDPDBG_DISK_GROUP_INFO DebugDiskGroupInfo) {
		// All five public lookup and query paths that return disk groups build them here, so a new
		// field must be copied in this method to reach callers.
		CDP_DISK_GROUP_INFO DiskGroupInfo = new CDP_DISK_GROUP_INFO();
		
		// 复制磁盘组基本信息
		DiskGroupInfo.DiskGroupGuid = DebugDiskGroupInfo.DiskGroupGuid;
		DiskGroupInfo.DiskGroupName = DebugDiskGroupInfo.DiskGroupName;
		DiskGroupInfo.DiskGroupPath = DebugDiskGroupInfo.DiskGroupPath;
		
		// The three counts come from list sizes in the debug record, so a group with 2 disks and 5
		// log records yields DiskCount 2 and LogRecordCount 5; the three lists and LogPolicy must
		// be non-null.
		DiskGroupInfo.DiskCount = DebugDiskGroupInfo.DiskInfos.size();
		DiskGroupInfo.SnapshotCount = DebugDiskGroupInfo.SnapshotInfos.size();
		DiskGroupInfo.LogRecordCount = DebugDiskGroupInfo.LogRecords.size();
		
		DiskGroupInfo.TotalDiskSize = DebugDiskGroupInfo.TotalDiskSize;
		DiskGroupInfo.CDPStarted = DebugDiskGroupInfo.CDPStarted;
		DiskGroupInfo.RollbackStarted = DebugDiskGroupInfo.RollbackStarted;
		DiskGroupInfo.LogFull = DebugDiskGroupInfo.LogFull;
		
		// 复制日志策略
		DiskGroupInfo.LogPolicy = new CDP_LOG_POLICY();
		DiskGroupInfo.LogPolicy.LogSize = DebugDiskGroupInfo.LogPolicy.LogSize;
		DiskGroupInfo.LogPolicy.LogKeepTime = DebugDiskGroupInfo.LogPolicy.LogKeepTime;
		DiskGroupInfo.LogPolicy.LogFullOption = DebugDiskGroupInfo.LogPolicy.LogFullOption;
		
		return DiskGroupInfo;
	}
	
	// 复制磁盘信息
	private static CDP_DISK_INFO CopyDiskInfo(CDPDBG_DISK_INFO DebugDiskInfo) {
		CDP_DISK_INFO DiskInfo = new CDP_DISK_INFO();
		
		DiskInfo.DiskGuid = DebugDiskInfo.DiskGuid;
		// Both the GUID and the DiskID are kept; log records identify their disk by DiskID, not by
		// GUID.
		DiskInfo.DiskID = DebugDiskInfo.DiskID;
		DiskInfo.DiskName = DebugDiskInfo.DiskName;
		DiskInfo.DiskFileName = DebugDiskInfo.DiskFileName;
		
		DiskInfo.DiskSize = DebugDiskInfo.DiskSize;
		
		DiskInfo.DiskGroupGuid = DebugDiskInfo.DiskGroupGuid;
		
		return DiskInfo;
	}
	
	// 复制快照信息
	private static CDP_SNAPSHOT_INFO CopySnapshotInfo(CDPDBG_SNAPSHOT_INFO DebugSnapshotInfo) {
		CDP_SNAPSHOT_INFO SnapshotInfo = new CDP_SNAPSHOT_INFO();
		
		SnapshotInfo.SnapshotID = DebugSnapshotInfo.SnapshotID;
		SnapshotInfo.SnapshotName = DebugSnapshotInfo.SnapshotName;
		
		SnapshotInfo.HasZFSSnapshot = DebugSnapshotInfo.HasZFSSnapshot;
		
		// Assignment copies the Date reference, so the returned SnapshotTime is the same mutable
		// Date object held by the debug record.
		SnapshotInfo.SnapshotTime = DebugSnapshotInfo.SnapshotTime;
		SnapshotInfo.SnapshotSize = DebugSnapshotInfo.SnapshotSize;
		
		SnapshotInfo.AgentHost = DebugSnapshotInfo.AgentHost;
		SnapshotInfo.AgentID = DebugSnapshotInfo.AgentID;
		
		SnapshotInfo.SnapshotMode = DebugSnapshotInfo.SnapshotMode;
		
		return SnapshotInfo;
	}
	
	// 复制日志记录信息
	private static CDP_LOG_RECORD CopyLogRecord(CDPDBG_LOG_RECORD DebugLogRecord) {
		CDP_LOG_RECORD LogRecord = new CDP_LOG_RECORD();
		
		// The four fields map one to one; DiskID ties the record to a disk's DiskID from
		// CopyDiskInfo.
		LogRecord.LogTime = DebugLogRecord.LogTime;
		LogRecord.DiskID = DebugLogRecord.DiskID;
		LogRecord.LogOffset = DebugLogRecord.LogOffset;
		LogRecord.LogSize = DebugLogRecord.LogSize;
		
		return LogRecord;
	}
	
	// 复制数据回滚任务
	private static CDP_ROLLBACK_TASK_INFO CopyRollbackTask(CDPDBG_ROLLBACK_TASK_INFO DebugRollbackTask) {
		
		// 将回滚任务复制给输出参数
		CDP_ROLLBACK_TASK_INFO RollbackTask = new CDP_ROLLBACK_TASK_INFO();
		RollbackTask.TaskID = DebugRollbackTask.TaskID;
		RollbackTask.TaskStatus = DebugRollbackTask.TaskStatus;
		RollbackTask.ErrorMessage = DebugRollbackTask.ErrorMessage;
		
		RollbackTask.DiskGroupGuid = DebugRollbackTask.DiskGroupGuid;
		RollbackTask.RollbackTime = DebugRollbackTask.RollbackTime;
		RollbackTask.RollbackTimeOrder = DebugRollbackTask.RollbackTimeOrder;
		
		RollbackTask.StartTime = DebugRollbackTask.StartTime;
		RollbackTask.EndTime = DebugRollbackTask.EndTime;
		
		// Progress percent can be derived as CurrentRollbackSize * 100 / TotalRollbackSize, e.g.
		// 50 of 200 gives 25.
		RollbackTask.TotalRollbackSize = DebugRollbackTask.TotalRollbackSize;
		RollbackTask.CurrentRollbackSize = DebugRollbackTask.CurrentRollbackSize;
		
		return RollbackTask;
	}
}
