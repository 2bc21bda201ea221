/*
 * Wraps a CDP backend behind static methods that manage disk groups, disks, snapshots, log records
 * and rollback tasks. Each call goes either to the in-process MarsCDPServerDebug simulation or to
 * the MarsCDPAPI IOCTL layer, depending on one static flag. On the IOCTL path, most operations
 * first turn a disk group GUID into a handle with IOCTL_OpenSnapshotObject, then issue the
 * operation on that handle. API structures are translated into the CDP_* types by the private Copy
 * helpers. Failures are signalled by null, false or -1 and leave a message in a shared static
 * error string. Browsing snapshots and log records follows an open, query, close sequence keyed by
 * an int query handle.
 */
package com.evtavan.marscdp.server;

import com.evtavan.marscdp.server.cdpapi.MarsCDPAPI;
import com.evtavan.marscdp.server.cdpapi.def.CDPAPIConstants;
import com.evtavan.marscdp.server.cdpapi.def.CDPAPI_LOG_INDEX_INFO;
import com.evtavan.marscdp.server.cdpapi.def.CDPAPI_LOG_POLICY_INFO;
import com.evtavan.marscdp.server.cdpapi.def.CDPAPI_PARTITION_INFO;
import com.evtavan.marscdp.server.cdpapi.def.CDPAPI_ROLLBACK_TASK_INFO;
import com.evtavan.marscdp.server.cdpapi.def.CDPAPI_SNAPSHOT_INFO;
import com.evtavan.marscdp.server.cdpapi.def.CDPAPI_SNAPSHOT_OBJECT_INFO;
import com.evtavan.marscdp.server.debug.MarsCDPServerDebug;
import com.evtavan.marscdp.server.def.CDP_DISK_GROUP_INFO;
import com.evtavan.marscdp.server.def.CDP_DISK_INFO;
import com.evtavan.marscdp.server.def.CDP_LOG_POLICY;
import com.evtavan.marscdp.server.def.CDP_LOG_RECORD;
import com.evtavan.marscdp.server.def.CDP_ROLLBACK_TASK_INFO;
import com.evtavan.marscdp.server.def.CDP_SNAPSHOT_INFO;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * All state here is static and shared by every caller, so the debug flag and the last error apply
 * process-wide, and no instance is ever created or needed.
 */
public class MarsCDPServer {
	/**
	 * Read at the start of every public method rather than cached. Switching it between an Open
	 * call and its Query or Close calls sends the query handle to the other backend unchanged, so
	 * the mode should be settled before any handle sequence starts.
	 */
	private static boolean m_bDebugMode = false;
	/**
	 * Written only when a call fails. Successful calls leave the previous message in place, so its
	 * content is meaningful only right after a call that returned null, false or -1.
	 */
	private static String m_strError = "";

	public static void SetDebugMode(boolean bDebugMode) {
		m_bDebugMode = bDebugMode;

		// The debug backend is initialized each time true is passed. Passing false only routes
		// later calls to the IOCTL layer; it leaves whatever debug state exists untouched.
		if (m_bDebugMode) {
			MarsCDPServerDebug.InitCDPServer();
		}
	}

	public static String GetErrorString() {
		return m_strError;
	}

	/**
	 * Returns the GUID of the new group, or null on failure. In the IOCTL path a disk group is
	 * created as a snapshot object, with the name and path passed through unchanged.
	 */
	public static String CreateDiskGroup(String strDiskGroupName, String strDiskGroupPath) {
		if (m_bDebugMode) {
			String strDiskGroupGuid = MarsCDPServerDebug.CreateDiskGroup(strDiskGroupName, strDiskGroupPath);
			if (strDiskGroupGuid == null) {
				m_strError = MarsCDPServerDebug.GetErrorString();
				return null;
			}

			return strDiskGroupGuid;
		}

		String strObjectGuid = MarsCDPAPI.IOCTL_CreateSnapshotObject(strDiskGroupName, strDiskGroupPath);
		if (strObjectGuid == null) {
			m_strError = MarsCDPAPI.GetErrorString();
			return null;
		}

		return strObjectGuid;
	}

	public static boolean DeleteDiskGroup(String strDiskGroupGuid) {
		if (m_bDebugMode) {
			if (!MarsCDPServerDebug.DeleteDiskGroup(strDiskGroupGuid)) {
				m_strError = MarsCDPServerDebug.GetErrorString();
				return false;
			}

			return true;
		}

		// Deletion needs a handle, so the GUID is opened first. An unknown GUID fails here with
		// -1, and the delete call is never reached.
		int nHandle = MarsCDPAPI.IOCTL_OpenSnapshotObject(strDiskGroupGuid);
		if (nHandle == -1) {
			m_strError = MarsCDPAPI.GetErrorString();
			return false;
		}

		if (!MarsCDPAPI.IOCTL_DeleteSnapshotObject(nHandle)) {
			m_strError = MarsCDPAPI.GetErrorString();
			return false;
		}

		return true;
	}

	/**
	 * Returns false if the GUID cannot be opened or the API rejects the policy; the three values
	 * are packed into a CDPAPI_LOG_POLICY_INFO before the call.
	 */
	public static boolean SetupLogPolicy(String strDiskGroupGuid, long lLogSize, int nLogKeepTime, int nLogFullOption) {
		if (m_bDebugMode) {
			if (!MarsCDPServerDebug.SetupLogPolicy(strDiskGroupGuid, lLogSize, nLogKeepTime, nLogFullOption)) {
				m_strError = MarsCDPServerDebug.GetErrorString();
				return false;
			}

			return true;
		}

		int nHandle = MarsCDPAPI.IOCTL_OpenSnapshotObject(strDiskGroupGuid);
		if (nHandle == -1) {
			m_strError = MarsCDPAPI.GetErrorString();
			return false;
		}

		CDPAPI_LOG_POLICY_INFO LogPolicy = new CDPAPI_LOG_POLICY_INFO();
		// A caller value of -1 is translated to 0 in each field, for example SetupLogPolicy(g, -1,
		// 7, -1) sends size 0, keep time 7 and full option 0. Any other value, including other
		// negatives, passes through unchanged.
		LogPolicy.llLogFileSize = (lLogSize == -1 ? 0 : lLogSize);
		LogPolicy.dwLogKeepTime = (nLogKeepTime == -1 ? 0 : nLogKeepTime);
		LogPolicy.dwLogFullOption = (nLogFullOption == -1 ? 0 : nLogFullOption);

		if (!MarsCDPAPI.IOCTL_SetupLogPolicy(nHandle, LogPolicy)) {
			m_strError = MarsCDPAPI.GetErrorString();
			return false;
		}

		return true;
	}

	/**
	 * Import takes only a path and returns the GUID the backend assigns, or null with the error
	 * set.
	 */
	public static String ImportDiskGroup(String strDiskGroupPath) {
		if (m_bDebugMode) {
			String strDiskGroupGuid = MarsCDPServerDebug.ImportDiskGroup(strDiskGroupPath);
			if (strDiskGroupGuid == null) {
				m_strError = MarsCDPServerDebug.GetErrorString();
				return null;
			}

			return strDiskGroupGuid;
		}

		String strObjectGuid = MarsCDPAPI.IOCTL_ImportSnapshotObject(strDiskGroupPath);
		if (strObjectGuid == null) {
			m_strError = MarsCDPAPI.GetErrorString();
			return null;
		}

		return strObjectGuid;
	}

	/**
	 * Export, like delete, must open the group by GUID to get a handle before the API call can be
	 * made.
	 */
	public static boolean ExportDiskGroup(String strDiskGroupGuid) {
		if (m_bDebugMode) {
			if (!MarsCDPServerDebug.ExportDiskGroup(strDiskGroupGuid)) {
				m_strError = MarsCDPServerDebug.GetErrorString();
				return false;
			}

			return true;
		}

		int nHandle = MarsCDPAPI.IOCTL_OpenSnapshotObject(strDiskGroupGuid);
		if (nHandle == -1) {
			m_strError = MarsCDPAPI.GetErrorString();
			return false;
		}

		if (!MarsCDPAPI.IOCTL_ExportSnapshotObject(nHandle)) {
			m_strError = MarsCDPAPI.GetErrorString();
			return false;
		}

		return true;
	}

	public static int GetDiskGroupCount() {
		if (m_bDebugMode) {
			int nDiskGroupCnt = MarsCDPServerDebug.GetDiskGroupCount();
			if (nDiskGroupCnt == -1) {
				m_strError = MarsCDPServerDebug.GetErrorString();
				return -1;
			}

			return nDiskGroupCnt;
		}

		// The count is the length of the whole snapshot-object array, so the full list is fetched
		// even though only its size is used. An empty backend yields 0, which is distinct from -1
		// for failure.
		CDPAPI_SNAPSHOT_OBJECT_INFO[] SnapshotObjectInfos = MarsCDPAPI.IOCTL_GetSnapshotObject();
		if (SnapshotObjectInfos == null) {
			m_strError = MarsCDPAPI.GetErrorString();
			return -1;
		}

		return SnapshotObjectInfos.length;
	}

	public static CDP_DISK_GROUP_INFO[] GetDiskGroupInfos() {
		if (m_bDebugMode) {
			CDP_DISK_GROUP_INFO[] DiskGroups = MarsCDPServerDebug.GetDiskGroupInfos();
			if (DiskGroups == null) {
				m_strError = MarsCDPServerDebug.GetErrorString();
				return null;
			}

			return DiskGroups;
		}

		CDPAPI_SNAPSHOT_OBJECT_INFO[] SnapshotObjectInfos = MarsCDPAPI.IOCTL_GetSnapshotObject();
		if (SnapshotObjectInfos == null) {
			m_strError = MarsCDPAPI.GetErrorString();
			return null;
		}

		// The output array has the same length and order as the API array, with one
		// CopyDiskGroupInfo result per entry.
		CDP_DISK_GROUP_INFO[] DiskGroups = new CDP_DISK_GROUP_INFO[SnapshotObjectInfos.length];
		for (int i = 0; i < DiskGroups.length; i++) {
			CDPAPI_SNAPSHOT_OBJECT_INFO SnapshotObjectInfo = SnapshotObjectInfos[i];
			DiskGroups[i] = CopyDiskGroupInfo(SnapshotObjectInfo);
		}

		return DiskGroups;
	}

	public static CDP_DISK_GROUP_INFO GetDiskGroupInfo(String strDiskGroupGuid) {
		if (m_bDebugMode) {
			CDP_DISK_GROUP_INFO DiskGroupInfo = MarsCDPServerDebug.GetDiskGroupInfo(strDiskGroupGuid);
			if (DiskGroupInfo == null) {
				m_strError = MarsCDPServerDebug.GetErrorString();
				return null;
			}

			return DiskGroupInfo;
		}

		CDPAPI_SNAPSHOT_OBJECT_INFO[] SnapshotObjectInfos = MarsCDPAPI.IOCTL_GetSnapshotObject();
		if (SnapshotObjectInfos == null) {
			m_strError = MarsCDPAPI.GetErrorString();
			return null;
		}

		// Linear scan that returns the first object whose GUID equals the argument exactly under
		// String.equals, so case matters. A null argument never matches and ends in the not-found
		// message below.
		for (int i = 0; i < SnapshotObjectInfos.length; i++) {
			CDPAPI_SNAPSHOT_OBJECT_INFO SnapshotObjectInfo = SnapshotObjectInfos[i];
			if (SnapshotObjectInfo.ObjectGuid.equals(strDiskGroupGuid)) {
				CDP_DISK_GROUP_INFO DiskGroup = CopyDiskGroupInfo(SnapshotObjectInfo);
				return DiskGroup;
			}
		}

		// The API call itself succeeded here, so the error text is set locally instead of being
		// taken from MarsCDPAPI.
		m_strError = "Snapshot object guid not found!.";
		return null;
	}

	public static String CreateDisk(String strDiskGroupGuid, String strDiskName, String strDiskFileName) {
		if (m_bDebugMode) {
			String strDiskGuid = MarsCDPServerDebug.CreateDisk(strDiskGroupGuid, strDiskName, strDiskFileName);
			if (strDiskGuid == null) {
				m_strError = MarsCDPServerDebug.GetErrorString();
				return null;
			}

			return strDiskGuid;
		}

		// Disks correspond to API partitions. The returned partition GUID is the value that
		// DeleteDisk, RestoreDiskSignature and GetDiskInfo later accept.
		String strPartitionGuid = MarsCDPAPI.IOCTL_CreatePartition(strDiskGroupGuid, strDiskName, strDiskFileName);
		if (strPartitionGuid == null) {
			m_strError = MarsCDPAPI.GetErrorString();
			return null;
		}

		return strPartitionGuid;
	}

	public static boolean DeleteDisk(String strDiskGuid) {
		if (m_bDebugMode) {
			if (!MarsCDPServerDebug.DeleteDisk(strDiskGuid)) {
				m_strError = MarsCDPServerDebug.GetErrorString();
				return false;
			}

			return true;
		}

		int nHandle = MarsCDPAPI.IOCTL_OpenPartition(strDiskGuid);
		if (nHandle == -1) {
			m_strError = MarsCDPAPI.GetErrorString();
			return false;
		}

		if (!MarsCDPAPI.IOCTL_DeletePartition(nHandle)) {
			m_strError = MarsCDPAPI.GetErrorString();
			return false;
		}

		return true;
	}

	public static boolean RestoreDiskSignature(String strDiskGuid) {
		// The debug backend has no counterpart for this operation, so it reports success without
		// doing anything.
		if (m_bDebugMode) {
			return true;
		}

		int nHandle = MarsCDPAPI.IOCTL_OpenPartition(strDiskGuid);
		if (nHandle == -1) {
			m_strError = MarsCDPAPI.GetErrorString();
			return false;
		}

		if (!MarsCDPAPI.IOCTL_RestorePartitionSign(nHandle)) {
			m_strError = MarsCDPAPI.GetErrorString();
			return false;
		}

		return true;
	}

	public static int GetDiskCount(String strDiskGroupGuid) {
		if (m_bDebugMode) {
			int nDiskCnt = MarsCDPServerDebug.GetDiskCount(strDiskGroupGuid);
			if (nDiskCnt == -1) {
				m_strError = MarsCDPServerDebug.GetErrorString();
				return -1;
			}

			return nDiskCnt;
		}

		CDPAPI_SNAPSHOT_OBJECT_INFO[] SnapshotObjectInfos = MarsCDPAPI.IOCTL_GetSnapshotObject();
		if (SnapshotObjectInfos == null) {
			m_strError = MarsCDPAPI.GetErrorString();
			return -1;
		}

		// The count comes from the group's own dwPartitionCount field rather than from counting
		// GetPartitionInfo entries, so only one API call is needed.
		for (int i = 0; i < SnapshotObjectInfos.length; i++) {
			CDPAPI_SNAPSHOT_OBJECT_INFO SnapshotObjectInfo = SnapshotObjectInfos[i];
			if (SnapshotObjectInfo.ObjectGuid.equals(strDiskGroupGuid)) {
				return SnapshotObjectInfo.dwPartitionCount;
			}
		}

		m_strError = "Snapshot object guid not found!.";
		return -1;
	}

	public static CDP_DISK_INFO[] GetDiskInfos(String strDiskGroupGuid) {
		if (m_bDebugMode) {
			CDP_DISK_INFO[] Disks = MarsCDPServerDebug.GetDiskInfos(strDiskGroupGuid);
			if (Disks == null) {
				m_strError = MarsCDPServerDebug.GetErrorString();
				return null;
			}

			return Disks;
		}

		CDPAPI_SNAPSHOT_OBJECT_INFO[] SnapshotObjectInfos = MarsCDPAPI.IOCTL_GetSnapshotObject();
		if (SnapshotObjectInfos == null) {
			m_strError = MarsCDPAPI.GetErrorString();
			return null;
		}

		// The group is checked first so that an unknown GUID returns null with an error, whereas a
		// known group with no partitions returns an empty array.
		boolean bFoundSnapshotObject = false;
		for (int i = 0; i < SnapshotObjectInfos.length; i++) {
			CDPAPI_SNAPSHOT_OBJECT_INFO SnapshotObjectInfo = SnapshotObjectInfos[i];
			if (SnapshotObjectInfo.ObjectGuid.equals(strDiskGroupGuid)) {
				bFoundSnapshotObject = true;
				break;
			}
		}

		if (!bFoundSnapshotObject) {
			m_strError = "Snapshot object guid not found!.";
			return null;
		}

		CDPAPI_PARTITION_INFO[] PartitionInfos = MarsCDPAPI.IOCTL_GetPartitionInfo();
		if (PartitionInfos == null) {
			m_strError = MarsCDPAPI.GetErrorString();
			return null;
		}

		ArrayList<CDP_DISK_INFO> DiskArray = new ArrayList<CDP_DISK_INFO>();
		// The partition list covers all groups, so only entries whose ObjectGuid equals the
		// requested GUID are kept, in API order. For partitions belonging to groups A, B and A, a
		// request for A yields two disks.
		for (int i = 0; i < PartitionInfos.length; i++) {
			CDPAPI_PARTITION_INFO PartitionInfo = PartitionInfos[i];
			if (PartitionInfo.ObjectGuid.equals(strDiskGroupGuid)) {
				CDP_DISK_INFO Disk = CopyDiskInfo(PartitionInfo);
				DiskArray.add(Disk);
			}
		}

		CDP_DISK_INFO[] Disks = new CDP_DISK_INFO[DiskArray.size()];
		for (int i = 0; i < Disks.length; i++) {
			Disks[i] = DiskArray.get(i);
		}

		return Disks;
	}

	public static CDP_DISK_INFO GetDiskInfo(String strDiskGuid) {
		if (m_bDebugMode) {
			CDP_DISK_INFO DiskInfo = MarsCDPServerDebug.GetDiskInfo(strDiskGuid);
			if (DiskInfo == null) {
				m_strError = MarsCDPServerDebug.GetErrorString();
				return null;
			}

			return DiskInfo;
		}

		CDPAPI_PARTITION_INFO[] PartitionInfos = MarsCDPAPI.IOCTL_GetPartitionInfo();
		if (PartitionInfos == null) {
			m_strError = MarsCDPAPI.GetErrorString();
			return null;
		}

		// Searches every partition of every group by partition GUID, so no group GUID is needed;
		// the first match is returned.
		for (int i = 0; i < PartitionInfos.length; i++) {
			CDPAPI_PARTITION_INFO PartitionInfo = PartitionInfos[i];
			if (PartitionInfo.PartitionGuid.equals(strDiskGuid)) {
				CDP_DISK_INFO Disk = CopyDiskInfo(PartitionInfo);
				return Disk;
			}
		}

		m_strError = "Partition guid not found!";
		return null;
	}

	/**
	 * Replication works from a path and names rather than a GUID, so no handle is opened before
	 * the API call.
	 */
	public static boolean ReplicateDiskGroup(String strDiskGroupPath, String strDiskGroupName) {
		if (m_bDebugMode) {
			if (!MarsCDPServerDebug.ReplicateDiskGroup(strDiskGroupPath, strDiskGroupName)) {
				m_strError = MarsCDPServerDebug.GetErrorString();
				return false;
			}

			return true;
		}

		if (!MarsCDPAPI.IOCTL_ReplicateSnapshotObject(strDiskGroupPath, strDiskGroupName)) {
			m_strError = MarsCDPAPI.GetErrorString();
			return false;
		}

		return true;
	}

	/**
	 * The disk is identified by its old name inside the group path and copied under the new name;
	 * both names are forwarded unchanged.
	 */
	public static boolean ReplicateDisk(String strDiskGroupPath, String strOldDiskName, String strNewDiskName) {
		if (m_bDebugMode) {
			if (!MarsCDPServerDebug.ReplicateDisk(strDiskGroupPath, strOldDiskName, strNewDiskName)) {
				m_strError = MarsCDPServerDebug.GetErrorString();
				return false;
			}

			return true;
		}

		if (!MarsCDPAPI.IOCTL_ReplicatePartition(strDiskGroupPath, strOldDiskName, strNewDiskName)) {
			m_strError = MarsCDPAPI.GetErrorString();
			return false;
		}

		return true;
	}

	public static boolean ChangeVolumeGroup(String strDiskGroupPath, String strVolumeGroupName) {
		if (m_bDebugMode) {
			return true;
		}
		
		// Every "/" is removed before the name is passed on, for example "/dev/vg01" becomes
		// "devvg01". The name must be non-null in IOCTL mode because replaceAll is called on it
		// directly.
		strVolumeGroupName = strVolumeGroupName.replaceAll("/", "");

		if (!MarsCDPAPI.IOCTL_ChangeVolumeGroup(strDiskGroupPath, strVolumeGroupName)) {
			m_strError = MarsCDPAPI.GetErrorString();
			return false;
		}

		return true;
	}

	public static boolean StartCDP(String strDiskGroupGuid, boolean bKeepLog) {
		if (m_bDebugMode) {
			if (!MarsCDPServerDebug.StartCDP(strDiskGroupGuid, bKeepLog)) {
				m_strError = MarsCDPServerDebug.GetErrorString();
				return false;
			}

			return true;
		}

		int nHandle = MarsCDPAPI.IOCTL_OpenSnapshotObject(strDiskGroupGuid);
		if (nHandle == -1) {
			m_strError = MarsCDPAPI.GetErrorString();
			return false;
		}

		// Only bKeepLog comes from the caller; the third argument is always true here.
		if (!MarsCDPAPI.IOCTL_StartLog(nHandle, bKeepLog, true)) {
			m_strError = MarsCDPAPI.GetErrorString();
			return false;
		}

		return true;
	}

	/**
	 * Stopping opens the group by GUID like starting does, then issues IOCTL_StopLog on that
	 * handle.
	 */
	public static boolean StopCDP(String strDiskGroupGuid) {
		if (m_bDebugMode) {
			if (!MarsCDPServerDebug.StopCDP(strDiskGroupGuid)) {
				m_strError = MarsCDPServerDebug.GetErrorString();
				return false;
			}

			return true;
		}

		int nHandle = MarsCDPAPI.IOCTL_OpenSnapshotObject(strDiskGroupGuid);
		if (nHandle == -1) {
			m_strError = MarsCDPAPI.GetErrorString();
			return false;
		}

		if (!MarsCDPAPI.IOCTL_StopLog(nHandle)) {
			m_strError = MarsCDPAPI.GetErrorString();
			return false;
		}

		return true;
	}

	public static long CreateSnapshot(String strDiskGroupGuid, String strSnapshotName, boolean bZFSSnapshot,
			Date SnapshotTime, String strAgentHost, long lAgentID, boolean bAutoSnapshot) {
		if (m_bDebugMode) {
			long lSnapshotID = MarsCDPServerDebug.CreateSnapshot(strDiskGroupGuid, strSnapshotName, bZFSSnapshot,
					SnapshotTime, strAgentHost, lAgentID, bAutoSnapshot);
			if (lSnapshotID == -1) {
				m_strError = MarsCDPServerDebug.GetErrorString();
				return -1;
			}

			return lSnapshotID;
		}

		int nHandle = MarsCDPAPI.IOCTL_OpenSnapshotObject(strDiskGroupGuid);
		if (nHandle == -1) {
			m_strError = MarsCDPAPI.GetErrorString();
			return -1;
		}

		// A null SnapshotTime is sent as 0, otherwise as epoch milliseconds from getTime(). The
		// API's -1 result is passed back as the failure value.
		long lSnapshotID = MarsCDPAPI.IOCTL_CreateSnapshot(nHandle, strSnapshotName, bZFSSnapshot,
				(SnapshotTime == null ? 0 : SnapshotTime.getTime()), strAgentHost, lAgentID, bAutoSnapshot);
		if (lSnapshotID == -1) {
			m_strError = MarsCDPAPI.GetErrorString();
			return -1;
		}

		return lSnapshotID;
	}

	public static long GetSnapshotID(String strDiskGroupGuid, Date SnapshotTime) {
		if (m_bDebugMode) {
			long lSnapshotID = MarsCDPServerDebug.GetSnapshotID(strDiskGroupGuid, SnapshotTime);
			if (lSnapshotID == -1) {
				m_strError = MarsCDPServerDebug.GetErrorString();
				return -1;
			}

			return lSnapshotID;
		}

		int nHandle = MarsCDPAPI.IOCTL_OpenSnapshotObject(strDiskGroupGuid);
		if (nHandle == -1) {
			m_strError = MarsCDPAPI.GetErrorString();
			return -1;
		}

		// Same time convention as CreateSnapshot: null becomes 0, and any other date becomes epoch
		// milliseconds used for the lookup.
		long lSnapshotID = MarsCDPAPI.IOCTL_GetSnapshotID(nHandle, (SnapshotTime == null ? 0 : SnapshotTime.getTime()));
		if (lSnapshotID == -1) {
			m_strError = MarsCDPAPI.GetErrorString();
			return -1;
		}

		return lSnapshotID;
	}

	public static long GetFirstSnapshotID(String strDiskGroupGuid) {
		if (m_bDebugMode) {
			long lSnapshotID = MarsCDPServerDebug.GetFirstSnapshotID(strDiskGroupGuid);
			if (lSnapshotID == -1) {
				m_strError = MarsCDPServerDebug.GetErrorString();
				return -1;
			}

			return lSnapshotID;
		}

		int nHandle = MarsCDPAPI.IOCTL_OpenSnapshotObject(strDiskGroupGuid);
		if (nHandle == -1) {
			m_strError = MarsCDPAPI.GetErrorString();
			return -1;
		}

		// Takes no time argument; the API alone decides which snapshot counts as first.
		long lSnapshotID = MarsCDPAPI.IOCTL_GetFirstSnapshotID(nHandle);
		if (lSnapshotID == -1) {
			m_strError = MarsCDPAPI.GetErrorString();
			return -1;
		}

		return lSnapshotID;
	}

	public static long GetZFSSnapshotID(String strDiskGroupGuid, Date SnapshotTime) {
		if (m_bDebugMode) {
			long lSnapshotID = MarsCDPServerDebug.GetZFSSnapshotID(strDiskGroupGuid, SnapshotTime);
			if (lSnapshotID == -1) {
				m_strError = MarsCDPServerDebug.GetErrorString();
				return -1;
			}

			return lSnapshotID;
		}

		int nHandle = MarsCDPAPI.IOCTL_OpenSnapshotObject(strDiskGroupGuid);
		if (nHandle == -1) {
			m_strError = MarsCDPAPI.GetErrorString();
			return -1;
		}

		// The ZFS lookup uses the same null-to-0 time mapping as GetSnapshotID but a separate API
		// call.
		long lSnapshotID = MarsCDPAPI.IOCTL_GetZFSSnapshotID(nHandle, (SnapshotTime == null ? 0 : SnapshotTime.getTime()));
		if (lSnapshotID == -1) {
			m_strError = MarsCDPAPI.GetErrorString();
			return -1;
		}

		return lSnapshotID;
	}
	
	public static int GetSnapshotCount(String strDiskGroupGuid, Date StartTime, Date EndTime) {
		if (m_bDebugMode) {
			int nSnapshotCnt = MarsCDPServerDebug.GetSnapshotCount(strDiskGroupGuid, StartTime, EndTime);
			if (nSnapshotCnt == -1) {
				m_strError = MarsCDPServerDebug.GetErrorString();
				return -1;
			}

			return nSnapshotCnt;
		}

		int nHandle = MarsCDPAPI.IOCTL_OpenSnapshotObject(strDiskGroupGuid);
		if (nHandle == -1) {
			m_strError = MarsCDPAPI.GetErrorString();
			return -1;
		}

		// Each bound is mapped independently. With StartTime null and EndTime at 1000 ms the call
		// sends (0, 1000); what 0 means as a bound is up to the API.
		int nSnapshotCnt = MarsCDPAPI.IOCTL_GetSnapshotCount(nHandle, (StartTime == null ? 0 : StartTime.getTime()), (EndTime == null ? 0 : EndTime.getTime()));
		if (nSnapshotCnt == -1) {
			m_strError = MarsCDPAPI.GetErrorString();
			return -1;
		}
		
		return nSnapshotCnt;
	}
	
	public static CDP_SNAPSHOT_INFO[] GetSnapshotInfos(String strDiskGroupGuid, Date StartTime, Date EndTime) {
		if (m_bDebugMode) {
			CDP_SNAPSHOT_INFO[] SnapshotInfos = MarsCDPServerDebug.GetSnapshotInfos(strDiskGroupGuid, StartTime, EndTime);
			if (SnapshotInfos == null) {
				m_strError = MarsCDPServerDebug.GetErrorString();
				return null;
			}

			return SnapshotInfos;
		}

		int nHandle = MarsCDPAPI.IOCTL_OpenSnapshotObject(strDiskGroupGuid);
		if (nHandle == -1) {
			m_strError = MarsCDPAPI.GetErrorString();
			return null;
		}

		// The time range is converted as in GetSnapshotCount, then each API record is copied into
		// a CDP_SNAPSHOT_INFO in the same order.
		CDPAPI_SNAPSHOT_INFO[] SnapshotInfos = MarsCDPAPI.IOCTL_GetSnapshotInfos(nHandle, (StartTime == null ? 0 : StartTime.getTime()), (EndTime == null ? 0 : EndTime.getTime()));
		if (SnapshotInfos == null) {
			m_strError = MarsCDPAPI.GetErrorString();
			return null;
		}

		CDP_SNAPSHOT_INFO[] Snapshots = new CDP_SNAPSHOT_INFO[SnapshotInfos.length];
		for (int i = 0; i < Snapshots.length; i++) {
			CDPAPI_SNAPSHOT_INFO SnapshotInfo = SnapshotInfos[i];
			Snapshots[i] = CopySnapshotInfo(SnapshotInfo);			
		}
		
		return Snapshots;
	}

	public static int OpenSnapshotQuery(String strDiskGroupGuid, long lSnapshotID) {
		if (m_bDebugMode) {
			int nHandle = MarsCDPServerDebug.OpenSnapshotQuery(strDiskGroupGuid, lSnapshotID);
			if (nHandle == -1) {
				m_strError = MarsCDPServerDebug.GetErrorString();
				return -1;
			}

			return nHandle;
		}

		int nHandle = MarsCDPAPI.IOCTL_OpenSnapshotObject(strDiskGroupGuid);
		if (nHandle == -1) {
			m_strError = MarsCDPAPI.GetErrorString();
			return -1;
		}
		
		// Returns the query handle rather than the object handle, and a snapshot ID of -1 is sent
		// as 0. The handle is then passed to QuerySnapshotInfos for each batch and finally to
		// CloseSnapshotQuery.
		int nQueryHandle = MarsCDPAPI.IOCTL_OpenSnapshotQuery(nHandle, (lSnapshotID == -1 ? 0 : lSnapshotID));
		if (nQueryHandle == -1) {
			m_strError = MarsCDPAPI.GetErrorString();
			return -1;
		}

		return nQueryHandle;
	}

	public static CDP_SNAPSHOT_INFO[] QuerySnapshotInfos(int nQueryHandle, int nQueryCount, boolean bForwardSearch) {
		if (m_bDebugMode) {
			CDP_SNAPSHOT_INFO[] SnapshotInfos = MarsCDPServerDebug.QuerySnapshotInfos(nQueryHandle, nQueryCount, bForwardSearch);
			if (SnapshotInfos == null) {
				m_strError = MarsCDPServerDebug.GetErrorString();
				return null;
			}

			return SnapshotInfos;
		}

		// Takes the query handle directly, so no GUID lookup happens. The count and direction are
		// forwarded, and the API decides how many records come back.
		CDPAPI_SNAPSHOT_INFO[] SnapshotInfos = MarsCDPAPI.IOCTL_QuerySnapshotInfo(nQueryHandle, nQueryCount, bForwardSearch);
		if (SnapshotInfos == null) {
			m_strError = MarsCDPAPI.GetErrorString();
			return null;
		}
		
		CDP_SNAPSHOT_INFO[] Snapshots = new CDP_SNAPSHOT_INFO[SnapshotInfos.length];
		for (int i = 0; i < Snapshots.length; i++) {
			CDPAPI_SNAPSHOT_INFO SnapshotInfo = SnapshotInfos[i];
			Snapshots[i] = CopySnapshotInfo(SnapshotInfo);			
		}
				
		return Snapshots;
	}

	public static boolean CloseSnapshotQuery(int nQueryHandle) {
		if (m_bDebugMode) {
			if (!MarsCDPServerDebug.CloseSnapshotQuery(nQueryHandle)) {
				m_strError = MarsCDPServerDebug.GetErrorString();
				return false;
			}

			return true;
		}

		// Closing goes straight to the API with the query handle; nothing on this side tracks open
		// queries.
		if (!MarsCDPAPI.IOCTL_CloseSnapshotQuery(nQueryHandle)) {
			m_strError = MarsCDPAPI.GetErrorString();
			return false;
		}

		return true;
	}

	public static int OpenLogRecordQuery(String strDiskGroupGuid, long lSnapshotID) {
		if (m_bDebugMode) {
			int nHandle = MarsCDPServerDebug.OpenLogRecordQuery(strDiskGroupGuid, lSnapshotID);
			if (nHandle == -1) {
				m_strError = MarsCDPServerDebug.GetErrorString();
				return -1;
			}

			return nHandle;
		}

		int nHandle = MarsCDPAPI.IOCTL_OpenSnapshotObject(strDiskGroupGuid);
		if (nHandle == -1) {
			m_strError = MarsCDPAPI.GetErrorString();
			return -1;
		}
		
		// Log-record browsing uses the API's index-query calls, with the same -1 to 0 mapping for
		// the snapshot ID. The handle pairs with QueryLogRecords and CloseLogRecordQuery.
		int nQueryHandle = MarsCDPAPI.IOCTL_OpenIndexQuery(nHandle, (lSnapshotID == -1 ? 0 : lSnapshotID));
		if (nQueryHandle == -1) {
			m_strError = MarsCDPAPI.GetErrorString();
			return -1;
		}

		return nQueryHandle;
	}

	public static CDP_LOG_RECORD[] QueryLogRecords(int nQueryHandle, int nQueryCount, boolean bForwardSearch) {
		if (m_bDebugMode) {
			CDP_LOG_RECORD[] LogRecords = MarsCDPServerDebug.QueryLogRecords(nQueryHandle, nQueryCount, bForwardSearch);
			if (LogRecords == null) {
				m_strError = MarsCDPServerDebug.GetErrorString();
				return null;
			}

			return LogRecords;
		}

		// Each index entry becomes one CDP_LOG_RECORD through CopyLogRecord, preserving the API
		// order and count.
		CDPAPI_LOG_INDEX_INFO[] LogIndexInfos = MarsCDPAPI.IOCTL_QueryIndexInfo(nQueryHandle, nQueryCount, bForwardSearch);
		if (LogIndexInfos == null) {
			m_strError = MarsCDPAPI.GetErrorString();
			return null;
		}
		
		CDP_LOG_RECORD[] LogRecords = new CDP_LOG_RECORD[LogIndexInfos.length];
		for (int i = 0; i < LogIndexInfos.length; i++) {
			CDPAPI_LOG_INDEX_INFO LogIndexInfo = LogIndexInfos[i];
			LogRecords[i] = CopyLogRecord(LogIndexInfo);			
		}
				
		return LogRecords;
	}

	public static boolean CloseLogRecordQuery(int nQueryHandle) {
		if (m_bDebugMode) {
			if (!MarsCDPServerDebug.CloseLogRecordQuery(nQueryHandle)) {
				m_strError = MarsCDPServerDebug.GetErrorString();
				return false;
			}

			return true;
		}

		if (!MarsCDPAPI.IOCTL_CloseIndexQuery(nQueryHandle)) {
			m_strError = MarsCDPAPI.GetErrorString();
			return false;
		}

		return true;
	}

	public static long CreateRollbackTask(String strDiskGroupGuid, Date RollbackTime, int nRollbackTimeOrder) {
		if (m_bDebugMode) {
			long lTaskID = MarsCDPServerDebug.CreateRollbackTask(strDiskGroupGuid, RollbackTime, nRollbackTimeOrder);
			if (lTaskID == -1) {
				m_strError = MarsCDPServerDebug.GetErrorString();
				return -1;
			}

			return lTaskID;
		}

		int nHandle = MarsCDPAPI.IOCTL_OpenSnapshotObject(strDiskGroupGuid);
		if (nHandle == -1) {
			m_strError = MarsCDPAPI.GetErrorString();
			return -1;
		}

		// Unlike the other time parameters in this class, RollbackTime is not mapped from null to
		// 0. It must be non-null in IOCTL mode because getTime() is called on it directly.
		long lTaskID = MarsCDPAPI.IOCTL_CreateRollbackTask(nHandle, RollbackTime.getTime(), nRollbackTimeOrder);
		if (lTaskID == -1) {
			m_strError = MarsCDPAPI.GetErrorString();
			return -1;
		}

		return lTaskID;		
	}

	/**
	 * Cancelling needs only the group GUID; the API identifies the task from the object handle.
	 */
	public static boolean CancelRollbackTask(String strDiskGroupGuid) {
		if (m_bDebugMode) {
			if (!MarsCDPServerDebug.CancelRollbackTask(strDiskGroupGuid)) {
				m_strError = MarsCDPServerDebug.GetErrorString();
				return false;
			}

			return true;
		}

		int nHandle = MarsCDPAPI.IOCTL_OpenSnapshotObject(strDiskGroupGuid);
		if (nHandle == -1) {
			m_strError = MarsCDPAPI.GetErrorString();
			return false;
		}

		if (!MarsCDPAPI.IOCTL_CancelRollbackTask(nHandle)) {
			m_strError = MarsCDPAPI.GetErrorString();
			return false;
		}

		return true;
	}

	public static CDP_ROLLBACK_TASK_INFO GetRollbackTaskInfo(String strDiskGroupGuid) {
		if (m_bDebugMode) {
			CDP_ROLLBACK_TASK_INFO RollbackTask = MarsCDPServerDebug.GetRollbackTaskInfo(strDiskGroupGuid);
			if (RollbackTask == null) {
				m_strError = MarsCDPServerDebug.GetErrorString();
				return null;
			}

			return RollbackTask;
		}

		int nHandle = MarsCDPAPI.IOCTL_OpenSnapshotObject(strDiskGroupGuid);
		if (nHandle == -1) {
			m_strError = MarsCDPAPI.GetErrorString();
			return null;
		}

		// One task per group is read through the object handle, then converted by
		// CopyRollbackTaskInfo.
		CDPAPI_ROLLBACK_TASK_INFO RollbackTaskInfo = MarsCDPAPI.IOCTL_GetRollbackTaskInfo(nHandle);
		if (RollbackTaskInfo == null) {
			m_strError = MarsCDPAPI.GetErrorString();
			return null;
		}

		CDP_ROLLBACK_TASK_INFO TaskInfo = CopyRollbackTaskInfo(RollbackTaskInfo);
		return TaskInfo;
	}

	public static boolean WaitEvent(String strDiskGroupGuid, int nEventType) {
		// Event waiting and setting have no debug counterpart, so both report success immediately
		// in debug mode.
		if (m_bDebugMode) {
			return true;
		}

		int nHandle = MarsCDPAPI.IOCTL_OpenSnapshotObject(strDiskGroupGuid);
		if (nHandle == -1) {
			m_strError = MarsCDPAPI.GetErrorString();
			return false;
		}

		// The event type is forwarded unchanged; the result and any blocking behaviour come from
		// the API.
		if (!MarsCDPAPI.IOCTL_WaitEvent(nHandle, nEventType)) {
			m_strError = MarsCDPAPI.GetErrorString();
			return false;
		}

		return true;	
	}

	public static boolean SetEvent(String strDiskGroupGuid, int nEventType) {
		if (m_bDebugMode) {
			return true;
		}

		int nHandle = MarsCDPAPI.IOCTL_OpenSnapshotObject(strDiskGroupGuid);
		if (nHandle == -1) {
			m_strError = MarsCDPAPI.GetErrorString();
			return false;
		}

		if (!MarsCDPAPI.IOCTL_SetEvent(nHandle, nEventType)) {
			m_strError = MarsCDPAPI.GetErrorString();
			return false;
		}

		return true;	
	}
	
	/**
	 * In debug mode initialization is skipped and reported as successful; otherwise bForceInit is
	 * forwarded to the API.
	 */
	public static boolean InitCDP(boolean bForceInit) {	
		if (m_bDebugMode) {
			return true;
		}

		boolean bRet = MarsCDPAPI.IOCTL_InitCDP(bForceInit);
		if (!bRet) {
			m_strError = MarsCDPAPI.GetErrorString();
			return false;
		}

		return true;
	}
	
	public static int GetCDPStatus() {
		if (m_bDebugMode) {
			// Debug mode always reports the initialized status constant, so callers checking
			// status treat the simulated backend as ready.
			return CDPAPIConstants.CDP_STATUS_INITED;
		}

		int nCDPStatus = MarsCDPAPI.IOCTL_GetCDPStatus();
		if (nCDPStatus == -1) {
			m_strError = MarsCDPAPI.GetErrorString();
			return -1;
		}

		return nCDPStatus;
	}	

	public static String GetVersion() {
		if (m_bDebugMode) {
			// Debug mode reports the fixed string "6.0" without asking the API.
			return "6.0";
		}

		long lVersion = MarsCDPAPI.IOCTL_GetVersion();
		if (lVersion == -1) {
			m_strError = MarsCDPAPI.GetErrorString();
			return null;
		}

		// Major version in the high 16 bits, minor version in the low 16 bits
		short nMajorVersion = (short)((lVersion >> 16) & 0xFFFF);
		short nMinorVersion = (short)(lVersion & 0xFFFF);
		// For lVersion 0x00060000 (393216) the high half is 6 and the low half 0, giving "6.0";
		// 0x00050002 gives "5.2".
		String strVersion = String.format("%d.%d", nMajorVersion, nMinorVersion);
		return strVersion;
	}
	
	/**
	 * Copies snapshot-object fields one to one onto disk-group fields, except LogFull, which
	 * merges two flags.
	 */
	private static CDP_DISK_GROUP_INFO CopyDiskGroupInfo(CDPAPI_SNAPSHOT_OBJECT_INFO SnapshotObjectInfo) {
		CDP_DISK_GROUP_INFO DiskGroupInfo = new CDP_DISK_GROUP_INFO();				
		DiskGroupInfo.DiskGroupGuid = SnapshotObjectInfo.ObjectGuid;
		DiskGroupInfo.DiskGroupName = SnapshotObjectInfo.szObjectName;
		DiskGroupInfo.DiskGroupPath = SnapshotObjectInfo.szObjectPath;
		DiskGroupInfo.DiskCount = SnapshotObjectInfo.dwPartitionCount;
		DiskGroupInfo.SnapshotCount = SnapshotObjectInfo.dwSnapshotCount;
		DiskGroupInfo.LogRecordCount = SnapshotObjectInfo.dwLogIndexCount;		
		DiskGroupInfo.TotalDiskSize = SnapshotObjectInfo.llTotalSize;
		DiskGroupInfo.CDPStarted = SnapshotObjectInfo.bStartLog;
		DiskGroupInfo.RollbackStarted = SnapshotObjectInfo.bStartRollback;
		// LogFull is true if either the warning flag or the full flag is set, so a warning alone
		// already shows as full.
		DiskGroupInfo.LogFull = (SnapshotObjectInfo.bLogWarning || SnapshotObjectInfo.bLogFull);
		// A new CDP_LOG_POLICY is built on each call and filled field by field from the API
		// policy.
		DiskGroupInfo.LogPolicy = new CDP_LOG_POLICY();
		DiskGroupInfo.LogPolicy.LogSize = SnapshotObjectInfo.LogPolicy.llLogFileSize;
		DiskGroupInfo.LogPolicy.LogKeepTime = SnapshotObjectInfo.LogPolicy.dwLogKeepTime;
		DiskGroupInfo.LogPolicy.LogFullOption = SnapshotObjectInfo.LogPolicy.dwLogFullOption;						
		return DiskGroupInfo;
	}
	
	private static CDP_DISK_INFO CopyDiskInfo(CDPAPI_PARTITION_INFO PartitionInfo) {
		CDP_DISK_INFO DiskInfo = new CDP_DISK_INFO();
		// The disk keeps its own partition GUID and its group's object GUID, which is what
		// GetDiskInfos filters on.
		DiskInfo.DiskGuid = PartitionInfo.PartitionGuid;
		DiskInfo.DiskID = PartitionInfo.llPartitionID;
		DiskInfo.DiskName = PartitionInfo.szPartitionName;
		DiskInfo.DiskFileName = PartitionInfo.szPartitionFileName;
		DiskInfo.DiskSize = PartitionInfo.llPartititonFileSize;
		DiskInfo.DiskGroupGuid = PartitionInfo.ObjectGuid;
		return DiskInfo;
	}
	
	private static CDP_SNAPSHOT_INFO CopySnapshotInfo(CDPAPI_SNAPSHOT_INFO APISnapshotInfo) {
		CDP_SNAPSHOT_INFO SnapshotInfo = new CDP_SNAPSHOT_INFO();
		SnapshotInfo.SnapshotID = APISnapshotInfo.dwSnapshotID;
		SnapshotInfo.SnapshotName = APISnapshotInfo.szSnapshotName;
		SnapshotInfo.HasZFSSnapshot = APISnapshotInfo.bZFSSnapshot;
		// The API time is epoch milliseconds, applied through setTime; this is equivalent to new
		// Date(llLogTime).
		SnapshotInfo.SnapshotTime = new Date();
		SnapshotInfo.SnapshotTime.setTime(APISnapshotInfo.llLogTime);						
		SnapshotInfo.SnapshotSize = APISnapshotInfo.llLogSize;
		SnapshotInfo.AgentHost = APISnapshotInfo.szAgentHost;
		SnapshotInfo.AgentID = APISnapshotInfo.dwAgentID;
		SnapshotInfo.SnapshotMode = APISnapshotInfo.dwSnapshotMode;
		return SnapshotInfo;
	}
	
	private static CDP_LOG_RECORD CopyLogRecord(CDPAPI_LOG_INDEX_INFO LogIndexInfo) {
		CDP_LOG_RECORD LogRecord = new CDP_LOG_RECORD();
		LogRecord.LogTime = new Date();
		LogRecord.LogTime.setTime(LogIndexInfo.llLogTime);		
		LogRecord.DiskID = LogIndexInfo.llPartitionID;
		LogRecord.LogOffset = LogIndexInfo.llOriginalOffset;
		// The used sector count is multiplied by 512 to give a byte size, so 8 sectors become
		// 4096.
		LogRecord.LogSize = LogIndexInfo.dwUsedSectorCount * 512;
		return LogRecord;
	}
	
	private static CDP_ROLLBACK_TASK_INFO CopyRollbackTaskInfo(CDPAPI_ROLLBACK_TASK_INFO RollbackTaskInfo) {
		CDP_ROLLBACK_TASK_INFO TaskInfo = new CDP_ROLLBACK_TASK_INFO();
		TaskInfo.TaskID = RollbackTaskInfo.dwTaskID;
		TaskInfo.TaskStatus = RollbackTaskInfo.dwTaskStatus;
		// ErrorMessage carries only the numeric code as text, for example code 5 becomes "5"; no
		// message lookup is done.
		TaskInfo.ErrorMessage = String.valueOf(RollbackTaskInfo.dwErrorCode);
		TaskInfo.DiskGroupGuid = RollbackTaskInfo.ObjectGuid;
		// Rollback, start and end times each get their own Date built from epoch milliseconds, so
		// a 0 from the API becomes the epoch instant.
		TaskInfo.RollbackTime = new Date();
		TaskInfo.RollbackTime.setTime(RollbackTaskInfo.llRollbackTime);		
		TaskInfo.RollbackTimeOrder = RollbackTaskInfo.dwRollbackTimeOrder;
		TaskInfo.StartTime = new Date();
		TaskInfo.StartTime.setTime(RollbackTaskInfo.llStartTime);
		TaskInfo.EndTime = new Date();
		TaskInfo.EndTime.setTime(RollbackTaskInfo.llEndTime);
		TaskInfo.TotalRollbackSize = RollbackTaskInfo.llTotalRollbackSize;
		TaskInfo.CurrentRollbackSize = RollbackTaskInfo.llRollbackSize;
		return TaskInfo;
	}
	
	/**
	 * Prints timing demonstrations with java.sql.Timestamp and does not touch either backend.
	 */
	public static void Test1() {
		Date dt = new Date();
		Timestamp ts = new Timestamp(System.currentTimeMillis());
		ts.setTime(dt.getTime());
		// setNanos replaces the whole fractional second, so the milliseconds of dt are dropped and
		// getNanos prints 123456.
		ts.setNanos(123456);
		
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String strTime = df.format(ts);
		System.out.println(strTime + "." + ts.getNanos());
		
		Timestamp ts1 = new Timestamp(System.currentTimeMillis());
		// getNanos includes the milliseconds as nanoseconds, so a time ending in 250 ms prints a
		// nanos value of 250000000.
		System.out.println(ts1.getTime() + "." + ts1.getNanos());
		
		try {
			// An interrupted sleep is ignored and the comparison still runs.
			Thread.sleep(100);
		}
		catch(Exception err) {
			
		}
		
		Timestamp ts2 = new Timestamp(System.currentTimeMillis());
		System.out.println(ts2.getTime() + "." + ts2.getNanos());
		
		// ts1 was taken before the sleep, so on a clock that does not step backwards this prints
		// "s1 <= s2".
		if (ts1.compareTo(ts2) > 0) {
			System.out.println("s1 > s2");
		}
		else {
			System.out.println("s1 <= s2");
		}
	}
	
	/**
	 * Repeats the Test1 demonstration with java.util.Date, adding the milliseconds by hand.
	 */
	public static void Test2() {
		Date dt = new Date();
		
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// The millisecond remainder is zero-padded to three digits, so getTime() % 1000 equal to 7
		// appends ".007".
		String strTime = df.format(dt) + "." + String.format("%03d", dt.getTime() % 1000);
		System.out.println(strTime);
		
		Date dt1 = new Date();
		System.out.println(dt1.getTime());
		
		try {
			Thread.sleep(100);
		}
		catch(Exception err) {
			
		}
		
		Date dt2 = new Date();
		System.out.println(dt2.getTime());
		
		// dt1 precedes dt2 by the sleep, so normally "s1 <= s2" is printed.
		if (dt1.compareTo(dt2) > 0) {
			System.out.println("s1 > s2");
		}
		else {
			System.out.println("s1 <= s2");
		}
	}

	/**
	 * Runs only the two timing demonstrations; it neither sets the debug flag nor calls any CDP
	 * operation.
	 */
	public static void main(String[] args) throws InterruptedException {
		System.out.println("Hello");
		Test1();
		
		Test2();
	}
}
