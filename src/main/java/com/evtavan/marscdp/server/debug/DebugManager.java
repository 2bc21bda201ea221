/*
 * Keeps an in-process registry of CDP disk groups, their disks, snapshots, log records, paging
 * query cursors and rollback tasks, all in static fields shared by every caller. InitCDPServer
 * loads the group and disk configuration from MarsCDPServer.xml under DebugUtility.AppPath. After
 * that, callers address groups and disks by GUID, and each lookup is a linear scan of
 * m_DiskGroupArray. Configuration changes are written back by rewriting the whole file, while
 * snapshots, log records and the started flags exist only in memory. Export, import and replicate
 * work on per-group DiskGroupInfo_<GUID>.xml files in the same directory, and failures return
 * null, false or -1 and leave a message for GetErrorString.
 */
package com.evtavan.marscdp.server.debug;

import com.evtavan.marscdp.server.cdpapi.def.CDPAPIConstants;
import com.evtavan.marscdp.server.debug.def.CDPDBG_DISK_GROUP_INFO;
import com.evtavan.marscdp.server.debug.def.CDPDBG_DISK_INFO;
import com.evtavan.marscdp.server.debug.def.CDPDBG_LOG_POLICY;
import com.evtavan.marscdp.server.debug.def.CDPDBG_LOG_RECORD;
import com.evtavan.marscdp.server.debug.def.CDPDBG_QUERY_INFO;
import com.evtavan.marscdp.server.debug.def.CDPDBG_ROLLBACK_TASK_INFO;
import com.evtavan.marscdp.server.debug.def.CDPDBG_SNAPSHOT_INFO;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Every member is static and the class keeps no per-instance data, so all callers in the process
 * see one set of groups, queries and tasks.
 */
public class DebugManager
{
    /**
     * 1024*1024*1024 is evaluated in int and equals 1,073,741,824, which still fits below
     * Integer.MAX_VALUE; because GB itself is a long, later multiples such as 100*GB are computed
     * in long and do not overflow.
     */
    private static final long GB = 1024*1024*1024;
    /**
     * SetupLogPolicy accepts a log size only inside this inclusive range, from 1,073,741,824 bytes
     * up to 107,374,182,400 bytes; anything outside is rejected unless it is the -1 "leave
     * unchanged" value.
     */
    private static final long MIN_LOG_SIZE = 1*GB;
    private static final long MAX_LOG_SIZE = 100*GB;

    /**
     * Size given to each disk made by CreateDisk, 50*GB = 53,687,091,200 bytes; CreateDisk takes
     * no size argument, so every new disk gets exactly this.
     */
    public static final long DEFAULT_DISK_SIZE = 50*GB;
    /**
     * Initial LogKeepTime of each group made by CreateDiskGroup; SetupLogPolicy can replace it
     * with any value other than -1.
     */
    public static final int DEFAULT_LOG_KEEP_TIME = 24;
    /**
     * Stored in a query's SearchDirection. NONE marks a freshly opened cursor whose element has
     * not been returned yet; FORWARD and BACKWARD record the direction of the last page, which
     * decides whether the next page starts on the cursor element or one past it.
     */
    public static final int SEARCH_DIRECTION_NONE = 1;
    public static final int SEARCH_DIRECTION_FORWARD = 2;
    public static final int SEARCH_DIRECTION_BACKWARD = 3;
    /**
     * TotalRollbackSize set on each rollback task by CreateRollbackTask, 10*GB = 10,737,418,240
     * bytes.
     */
    public static final long DEFAULT_ROLLBACK_SIZE = 10*GB;

    /**
     * 365 days in seconds, 31,536,000. Multiplied by 1000*10 in long arithmetic it gives
     * 315,360,000,000 ms, the ten-year offset that replaces a missing time in the snapshot and
     * lookup methods.
     */
    private static final long SECONDS_OF_YEAR = 365*24*60*60;

    /**
     * Filled by ReadDiskGroupInfo-style parsing in ReadDiskGroupArray and kept in insertion order;
     * SaveDiskGroupArray writes it out in that same order. GetDiskGroupArray hands out this list
     * itself, so callers see and can change live state.
     */
    private static ArrayList<CDPDBG_DISK_GROUP_INFO> m_DiskGroupArray = new ArrayList<CDPDBG_DISK_GROUP_INFO>();
    /**
     * Open cursors for QuerySnapshotInfos and QueryLogRecords are kept in separate lists, so a
     * handle is only found in the list of the kind of query that opened it. Each entry stays until
     * the matching Close call.
     */
    private static ArrayList<CDPDBG_QUERY_INFO> m_SnapshotQueryArray = new ArrayList<CDPDBG_QUERY_INFO>();
    private static ArrayList<CDPDBG_QUERY_INFO> m_LogRecordQueryArray = new ArrayList<CDPDBG_QUERY_INFO>();
    /**
     * Rollback task records, looked up by TaskID. CancelRollbackTask and SetRollbackTaskFinished
     * leave entries here, so GetRollbackTaskInfo can still report a task after it is stopped.
     */
    private static ArrayList<CDPDBG_ROLLBACK_TASK_INFO> m_RollbackTaskArray = new ArrayList<CDPDBG_ROLLBACK_TASK_INFO>();
    /**
     * Raw maps of running tasks. The write-log and make-snapshot maps are keyed by group GUID, and
     * the presence of a key is what StartCDP and StopCDP test; values are cast back to
     * WriteLogTask or MakeSnapshotTask when retrieved.
     */
    private static HashMap m_WriteLogTaskMap = new HashMap();
    private static HashMap m_MakeSnapshotTaskMap = new HashMap();
    /**
     * Keyed by rollback task ID; an entry exists from CreateRollbackTask until CancelRollbackTask
     * removes it.
     */
    private static HashMap m_RollbackTaskMap = new HashMap();

    /**
     * Message of the most recent failure from any method. Successful calls do not clear it, so it
     * is only meaningful right after a call reported failure through its return value.
     */
    private static String m_strError = "";

    /**
     * After a successful call this may still hold text from an earlier, unrelated failure.
     */
    public static String GetErrorString()
    {
        return m_strError;
    }

    /**
     * Call once at startup before any other method: ReadDiskGroupArray appends to m_DiskGroupArray
     * without clearing it, so a second call would load each group again. On failure the message is
     * printed to standard output as well as kept in m_strError, and any groups read before the
     * failing one remain in the list.
     */
    public static boolean InitCDPServer()
    {
        DebugUtility.GetAppPath(new DebugUtility());
        if (ReadDiskGroupArray() == false)
        {
            System.out.println(m_strError);
            return false;
        }
        return true;
    }

    /**
     * Rejects a name or path already used by any loaded group, both compared exactly and
     * case-sensitively. The new group starts empty with CDP and rollback off, counters at 0,
     * LogSize 0 and the auto-loop log-full option. It returns the new GUID, or null with
     * m_strError set.
     */
    public static String CreateDiskGroup(
        String strDiskGroupName, 
        String strDiskGroupPath)
    {
        if (IsDiskGroupNameExist(strDiskGroupName))
        {
            m_strError = "Disk group name already exist. DiskGroupName=" + strDiskGroupName;
            return null;
        }

        if (IsDiskGroupPathExist(strDiskGroupPath))
        {
            m_strError = "Disk group path already exist. DiskGroupPath=" + strDiskGroupPath;
            return null;
        }

        CDPDBG_DISK_GROUP_INFO DiskGroupInfo = new CDPDBG_DISK_GROUP_INFO();
        DiskGroupInfo.DiskGroupGuid = DebugUtility.CreateGuid();
        DiskGroupInfo.DiskGroupName = strDiskGroupName;
        DiskGroupInfo.DiskGroupPath = strDiskGroupPath;
        DiskGroupInfo.TotalDiskSize = 0;
        DiskGroupInfo.CDPStarted = false;
        DiskGroupInfo.LastSnapshotID = 0;
        DiskGroupInfo.LastLogRecordID = 0;
        // LastSnapshotTime starts at creation time; CreateSnapshot compares a chosen log time with
        // it to avoid recording the same moment twice.
        DiskGroupInfo.LastSnapshotTime = new Date();
        DiskGroupInfo.LastLogSize = 0;
        DiskGroupInfo.RollbackStarted = false;
        DiskGroupInfo.RollbackTaskID = 0;
        DiskGroupInfo.LogFull = false;
        // LogSize 0 lies below MIN_LOG_SIZE; the range check in SetupLogPolicy applies only to
        // values passed to it, so a group keeps 0 until a size is set there.
        DiskGroupInfo.LogPolicy.LogSize = 0;
        DiskGroupInfo.LogPolicy.LogKeepTime = DEFAULT_LOG_KEEP_TIME;
        DiskGroupInfo.LogPolicy.LogFullOption = CDPAPIConstants.LOG_OPTION_AUTO_LOOP;

        // Added before saving because SaveDiskGroupArray writes m_DiskGroupArray as it stands, and
        // taken out again if the save fails.
        m_DiskGroupArray.add(DiskGroupInfo);
        if (SaveDiskGroupArray() == false)
        {
            m_DiskGroupArray.remove(DiskGroupInfo);
            return null;
        }
        return DiskGroupInfo.DiskGroupGuid;
    }

    /**
     * Returns the registry list itself rather than a copy; adding or removing through it bypasses
     * the checks and the save done by the other methods.
     */
    public static ArrayList<CDPDBG_DISK_GROUP_INFO> GetDiskGroupArray()
    {
        return m_DiskGroupArray;
    }

    /**
     * Same lookup as GetDiskGroupInfo, but it also records a message in m_strError when the GUID
     * is unknown.
     */
    public static CDPDBG_DISK_GROUP_INFO GetDiskGroupByGuid(String strDiskGroupGuid)
    {
        CDPDBG_DISK_GROUP_INFO DiskGroupInfo = GetDiskGroupInfo(strDiskGroupGuid);
        if (DiskGroupInfo == null)
        {
            m_strError = "Disk group information not found. DiskGroupGuid=" + strDiskGroupGuid;
            return null;
        }
        return DiskGroupInfo;
    }

    /**
     * A group can be deleted only when CDP and rollback are off and it holds no disks, so its
     * disks must first go through DeleteDisk. The group is taken out of memory before the file is
     * rewritten by SaveDiskGroupArray.
     */
    public static boolean DeleteDiskGroup(String strDiskGroupGuid)
    {
        CDPDBG_DISK_GROUP_INFO DiskGroupInfo = GetDiskGroupInfo(strDiskGroupGuid);
        if (DiskGroupInfo == null)
        {
            m_strError = "Disk group information not found. DiskGroupGuid=" + strDiskGroupGuid;
            return false;
        }

        if (DiskGroupInfo.CDPStarted)
        {
            m_strError = "CDP for disk group is started. DiskGroupGuid=" + strDiskGroupGuid;
            return false;
        }

        if (DiskGroupInfo.RollbackStarted)
        {
            m_strError = "Rollback for disk group is started. DiskGroupGuid=" + strDiskGroupGuid;
            return false;
        }

        // Checked after the state flags, so a running group reports the CDP or rollback message
        // even when it also has disks.
        if (DiskGroupInfo.DiskInfos.size() > 0)
        {
            m_strError = "Disk group have disks. DiskGroupGuid=" + strDiskGroupGuid;
            return false;
        }

        m_DiskGroupArray.remove(DiskGroupInfo);
        if (SaveDiskGroupArray() == false)
        {
            return false;
        }
        return true;
    }

    /**
     * Changes the log policy of an idle group with at least one disk. Each argument equal to -1
     * leaves that setting unchanged, so a caller can change one field alone; for example (guid,
     * -1, 48, -1) only sets LogKeepTime to 48. The new values are saved with the rest of the
     * configuration.
     */
    public static boolean SetupLogPolicy(
        String strDiskGroupGuid, 
        long lLogSize, 
        int nLogKeepTime, 
        int nLogFullOption)
    {
        CDPDBG_DISK_GROUP_INFO DiskGroupInfo = GetDiskGroupInfo(strDiskGroupGuid);
        if (DiskGroupInfo == null)
        {
            m_strError = "Disk group information not found. DiskGroupGuid=" + strDiskGroupGuid;
            return false;
        }

        if (DiskGroupInfo.DiskInfos.size() == 0)
        {
            m_strError = "No Disks in the disk group. DiskGroupGuid=" + strDiskGroupGuid;
            return false;
        }

        if (DiskGroupInfo.CDPStarted)
        {
            m_strError = "CDP for disk group is started. DiskGroupGuid=" + strDiskGroupGuid;
            return false;
        }

        if (DiskGroupInfo.RollbackStarted)
        {
            m_strError = "Rollback for disk group is started. DiskGroupGuid=" + strDiskGroupGuid;
            return false;
        }

        // Size bounds are inclusive. 536,870,912 (512 MB) is rejected as below MIN_LOG_SIZE,
        // 1,073,741,824 passes, and 107,374,182,400 passes while one byte more is rejected.
        if ((lLogSize != -1) && ((lLogSize < MIN_LOG_SIZE) || (lLogSize > MAX_LOG_SIZE)))
        {
            m_strError = "Invalid log size. DiskGroupGuid=" + strDiskGroupGuid;
            return false;
        }
        // Only the three CDPAPIConstants options or -1 pass; LogKeepTime has no range check at
        // all.
        if ((nLogFullOption != -1) && (nLogFullOption != CDPAPIConstants.LOG_OPTION_AUTO_LOOP) &&
            (nLogFullOption != CDPAPIConstants.LOG_OPTION_STOP_CDP) && 
            (nLogFullOption != CDPAPIConstants.LOG_OPTION_WRITE_PROTECT))
        {
            m_strError = "Invalid log full option. DiskGroupGuid=" + strDiskGroupGuid;
            return false;
        }

        // Every check above runs before any field changes, so a rejected call leaves the policy
        // untouched.
        if (lLogSize != -1)
        {
            DiskGroupInfo.LogPolicy.LogSize = lLogSize;
        }
        if (nLogKeepTime != -1)
        {
            DiskGroupInfo.LogPolicy.LogKeepTime = nLogKeepTime;
        }
        if (nLogFullOption != -1)
        {
            DiskGroupInfo.LogPolicy.LogFullOption = nLogFullOption;
        }

        // If the save fails, the new values stay in memory although the file still holds the old
        // ones.
        if (SaveDiskGroupArray() == false)
        {
            return false;
        }
        return true;
    }

    /**
     * Brings back a group that ExportDiskGroup wrote out. It scans AppPath for files whose name
     * contains "DiskGroupInfo_", parses each with ReadDiskGroupInfo and takes the first whose
     * stored DiskGroupPath equals the argument. The group keeps its stored GUID and disks, with
     * runtime fields reset. Returns the GUID, or null with a message.
     */
    public static String ImportDiskGroup(String strDiskGroupPath)
    {
        if (IsDiskGroupPathExist(strDiskGroupPath))
        {
            m_strError = "Disk group path already exist. DiskGroupPath=" + strDiskGroupPath;
            return null;
        }

        File ImportPath = new File(DebugUtility.AppPath);
        File[] ImportFiles = ImportPath.listFiles();
        CDPDBG_DISK_GROUP_INFO DiskGroupInfo = null;
        // File.listFiles gives no guaranteed order, so if several files hold the same path, as
        // ReplicateDiskGroup copies do, which one is imported depends on the directory listing.
        for (int i=0; i<ImportFiles.length; i++)
        {
            File ImportFile = ImportFiles[i];
            if (ImportFile.isFile())
            {
                int nIndex = ImportFile.getName().indexOf("DiskGroupInfo_");
                if (nIndex != -1)
                {
                    // Files that fail to parse are skipped; each such failure overwrites
                    // m_strError, but the "not found" message below replaces it when nothing
                    // matches.
                    CDPDBG_DISK_GROUP_INFO TmpDiskGroupInfo = ReadDiskGroupInfo(ImportFile.getPath());
                    if (TmpDiskGroupInfo != null)
                    {
                        if (TmpDiskGroupInfo.DiskGroupPath.equals(strDiskGroupPath))
                        {
                            DiskGroupInfo = TmpDiskGroupInfo;
                            break;
                        }
                    }
                }
            }
        }

        if (DiskGroupInfo == null)
        {
            m_strError = "Disk group information not found. DiskGroupPath=" + strDiskGroupPath;
            return null;
        }

        // Only the name is tested here, because the path was tested before the scan.
        if (IsDiskGroupNameExist(DiskGroupInfo.DiskGroupName))
        {
            m_strError = "Disk group name already exist. DiskGroupName=" + DiskGroupInfo.DiskGroupName;
            return null;
        }

        // Same add-then-save order as CreateDiskGroup, with the group removed again if the save
        // fails.
        m_DiskGroupArray.add(DiskGroupInfo);
        if (SaveDiskGroupArray() == false)
        {
            m_DiskGroupArray.remove(DiskGroupInfo);
            return null;
        }
        return DiskGroupInfo.DiskGroupGuid;
    }

    /**
     * Moves an idle group out of the registry into its own DiskGroupInfo_<GUID>.xml file. The
     * group file is written first, so if that write fails the group stays registered; only then is
     * it removed and MarsCDPServer.xml rewritten. Disks travel with the group, but snapshots and
     * log records are not written to either file.
     */
    public static boolean ExportDiskGroup(String strDiskGroupGuid)
    {
        CDPDBG_DISK_GROUP_INFO DiskGroupInfo = GetDiskGroupInfo(strDiskGroupGuid);
        if (DiskGroupInfo == null)
        {
            m_strError = "Disk group information not found. DiskGroupGuid=" + strDiskGroupGuid;
            return false;
        }

        if (DiskGroupInfo.CDPStarted)
        {
            m_strError = "CDP for disk group is started. DiskGroupGuid=" + strDiskGroupGuid;
            return false;
        }

        if (DiskGroupInfo.RollbackStarted)
        {
            m_strError = "Rollback for disk group is started. DiskGroupGuid=" + strDiskGroupGuid;
            return false;
        }

        if (SaveDiskGroupInfo(DiskGroupInfo) == false)
        {
            return false;
        }

        m_DiskGroupArray.remove(DiskGroupInfo);
        if (SaveDiskGroupArray() == false)
        {
            return false;
        }
        return true;
    }

    /**
     * Adds a disk to an idle group. The name and the file name must each be unused within this
     * group, though other groups may reuse them. The disk gets a fresh GUID, a DiskID from
     * DebugUtility.CreateDiskID and DEFAULT_DISK_SIZE, and keeps its group's GUID as the
     * back-reference DeleteDisk and CreateLogRecord use to reach the group.
     */
    public static String CreateDisk(
        String strDiskGroupGuid, 
        String strDiskName, 
        String strDiskFileName)
    {
        CDPDBG_DISK_GROUP_INFO DiskGroupInfo = GetDiskGroupInfo(strDiskGroupGuid);
        if (DiskGroupInfo == null)
        {
            m_strError = "Disk group information not found. DiskGroupGuid=" + strDiskGroupGuid;
            return null;
        }

        if (DiskGroupInfo.CDPStarted)
        {
            m_strError = "CDP for disk group is started. DiskGroupGuid=" + strDiskGroupGuid;
            return null;
        }

        if (DiskGroupInfo.RollbackStarted)
        {
            m_strError = "Rollback for disk group is started. DiskGroupGuid=" + strDiskGroupGuid;
            return null;
        }

        if (IsDiskNameExist(strDiskGroupGuid, strDiskName))
        {
            m_strError = "Disk name already exist. DiskGroupGuid=" + strDiskGroupGuid + " DiskName=" + strDiskName;
            return null;
        }

        if (IsDiskFileNameExist(strDiskGroupGuid, strDiskFileName))
        {
            m_strError = "Disk file name already exist. DiskGroupGuid=" + strDiskGroupGuid + " DiskFileName=" + strDiskFileName;
            return null;
        }

        CDPDBG_DISK_INFO DiskInfo = new CDPDBG_DISK_INFO();
        DiskInfo.DiskGuid = DebugUtility.CreateGuid();
        DiskInfo.DiskID = DebugUtility.CreateDiskID();
        DiskInfo.DiskName = strDiskName;
        DiskInfo.DiskFileName = strDiskFileName;
        DiskInfo.DiskSize = DEFAULT_DISK_SIZE;
        DiskInfo.DiskGroupGuid = strDiskGroupGuid;

        // Added before the save so SaveDiskGroupArray includes it, and removed again if the save
        // fails.
        DiskGroupInfo.DiskInfos.add(DiskInfo);

        if (SaveDiskGroupArray() == false)
        {
            DiskGroupInfo.DiskInfos.remove(DiskInfo);
            return null;
        }

        return DiskInfo.DiskGuid;
    }

    /**
     * Searches the disks of every loaded group and sets m_strError when none has this GUID.
     */
    public static CDPDBG_DISK_INFO GetDiskByGuid(String strDiskGuid)
    {
        CDPDBG_DISK_INFO DiskInfo = GetDiskInfo(strDiskGuid);
        if (DiskInfo == null)
        {
            m_strError = "Disk information not found. DiskGuid=" + strDiskGuid;
            return null;
        }
        return DiskInfo;
    }

    /**
     * Finds the disk in any group, then reaches its group through the disk's DiskGroupGuid.
     * Deletion needs CDP and rollback off; while CDP runs, the WriteLogTask holds a fixed array of
     * the group's disk GUIDs taken by StartCDP.
     */
    public static boolean DeleteDisk(String strDiskGuid)
    {
        CDPDBG_DISK_INFO DiskInfo = GetDiskInfo(strDiskGuid);
        if (DiskInfo == null)
        {
            m_strError = "Disk information not found. DiskGuid=" + strDiskGuid;
            return false;
        }

        CDPDBG_DISK_GROUP_INFO DiskGroupInfo = GetDiskGroupInfo(DiskInfo.DiskGroupGuid);
        if (DiskGroupInfo == null)
        {
            m_strError = "Disk group information not found. DiskGroupGuid=" + DiskInfo.DiskGroupGuid;
            return false;
        }

        if (DiskGroupInfo.CDPStarted)
        {
            m_strError = "CDP for disk group is started. DiskGroupGuid=" + DiskInfo.DiskGroupGuid;
            return false;
        }

        if (DiskGroupInfo.RollbackStarted)
        {
            m_strError = "Rollback for disk group is started. DiskGroupGuid=" + DiskInfo.DiskGroupGuid;
            return false;
        }

        DiskGroupInfo.DiskInfos.remove(DiskInfo);

        if (SaveDiskGroupArray() == false)
        {
            return false;
        }
        return true;
    }

    /**
     * Records a snapshot of a running group at the log record that SearchLogRecord picks for the
     * requested time. It returns the new snapshot ID, the previous ID when nothing new would be
     * recorded, or -1 when no suitable log record exists. The snapshot lives only in memory and is
     * not written by either Save method.
     */
    public static long CreateSnapshot(
        String strDiskGroupGuid, 
        String strSnapshotName, 
        boolean bZFSSnapshot, 
        Date SnapshotTime, 
        String strAgentHost, 
        long lAgentID, 
        boolean bAutoSnapshot)
    {
        CDPDBG_DISK_GROUP_INFO DiskGroupInfo = GetDiskGroupInfo(strDiskGroupGuid);
        if (DiskGroupInfo == null)
        {
            m_strError = "Disk group information not found. DiskGroupGuid=" + strDiskGroupGuid;
            return -1;
        }

        if (DiskGroupInfo.CDPStarted == false)
        {
            m_strError = "CDP for disk group is not started. DiskGroupGuid=" + strDiskGroupGuid;
            return -1;
        }

        if (DiskGroupInfo.RollbackStarted)
        {
            m_strError = "Rollback for disk group is started. DiskGroupGuid=" + strDiskGroupGuid;
            return -1;
        }

        // No bytes logged since the last snapshot, so the existing ID is returned instead of
        // adding a duplicate. The first snapshot is exempt: with an empty list it proceeds even
        // when LastLogSize is 0.
        if ((DiskGroupInfo.SnapshotInfos.size() > 0) && (DiskGroupInfo.LastLogSize == 0))
        {
            return DiskGroupInfo.LastSnapshotID;
        }

        Date CurTime = new Date();
        Date RealSnapshotTime = SnapshotTime;
        if (RealSnapshotTime == null)
        {
            // no time given: use a point ten years ahead so the latest log record is chosen
            RealSnapshotTime = new Date();
            RealSnapshotTime.setTime(CurTime.getTime() + (SECONDS_OF_YEAR*1000*10));
        }
        
        // With no log records, or with every record at or after the target time, SearchLogRecord
        // yields null and the call fails with -1.
        CDPDBG_LOG_RECORD LogRecord = SearchLogRecord(DiskGroupInfo, RealSnapshotTime);
        if (LogRecord == null)
        {
            m_strError = "Snapshot time not found. SnapshotTime=" + DebugUtility.GetLogTimeString(RealSnapshotTime);
            return -1;
        }
        long lLogRecordID = LogRecord.LogRecordID;
        Date LogTime = LogRecord.LogTime;

        // Date.equals compares millisecond values, so this catches a target that resolves to the
        // same log record time as the last snapshot; LastSnapshotTime starts as the group's
        // creation or load time.
        if (LogTime.equals(DiskGroupInfo.LastSnapshotTime))
        {
            return DiskGroupInfo.LastSnapshotID;
        }

        // IDs count up from LastSnapshotID, which is 0 after creation or loading, so the first
        // snapshot is 1. StartCDP with bKeepLog false clears the list but not this counter, so
        // numbering continues.
        long lSnapshotID = DiskGroupInfo.LastSnapshotID + 1;
        CDPDBG_SNAPSHOT_INFO SnapshotInfo = new CDPDBG_SNAPSHOT_INFO();
        SnapshotInfo.SnapshotID = lSnapshotID;
        SnapshotInfo.SnapshotName = strSnapshotName;
        SnapshotInfo.HasZFSSnapshot = bZFSSnapshot;
        SnapshotInfo.SnapshotTime = LogTime;
        SnapshotInfo.LogRecordID = lLogRecordID;
        // The first snapshot reports size 0; later ones report the bytes logged since the previous
        // snapshot, summed by CreateLogRecord.
        if (DiskGroupInfo.SnapshotInfos.size() == 0)
        {
            SnapshotInfo.SnapshotSize = 0;
        }
        else
        {
            SnapshotInfo.SnapshotSize = DiskGroupInfo.LastLogSize;
        }
        SnapshotInfo.AgentHost = strAgentHost;
        SnapshotInfo.AgentID = lAgentID;
        SnapshotInfo.SnapshotMode = bAutoSnapshot ? CDPAPIConstants.SNAPSHOT_MODE_AUTO : CDPAPIConstants.SNAPSHOT_MODE_MANUAL;

        DiskGroupInfo.SnapshotInfos.add(SnapshotInfo);
        DiskGroupInfo.LastSnapshotID = lSnapshotID;
        DiskGroupInfo.LastSnapshotTime = LogTime;
        // Reset so the next snapshot's size counts only records added after this one. Example:
        // records of 4096 and 8192 bytes after snapshot 3 give snapshot 4 a size of 12,288.
        DiskGroupInfo.LastLogSize = 0;
        
        return lSnapshotID;
    }

    /**
     * Appends a write record for a disk in a running group that is not rolling back and returns
     * its per-group ID, or -1. The record stores the disk's numeric DiskID, not its GUID. LogTime
     * is taken as given; SearchLogRecord and CheckRollbackTime scan from the end of the list, so
     * their results depend on records arriving in non-decreasing time order, which this method
     * does not check.
     */
    public static long CreateLogRecord(
        String strDiskGuid, 
        Date LogTime, 
        long lLogOffset, 
        long lLogSize)
    {
        CDPDBG_DISK_INFO DiskInfo = GetDiskInfo(strDiskGuid);
        if (DiskInfo == null)
        {
            m_strError = "Disk information not found. DiskGuid=" + strDiskGuid;
            return -1;
        }

        CDPDBG_DISK_GROUP_INFO DiskGroupInfo = GetDiskGroupInfo(DiskInfo.DiskGroupGuid);
        if (DiskGroupInfo == null)
        {
            m_strError = "Disk group information not found. DiskGroupGuid=" + DiskInfo.DiskGroupGuid;
            return -1;
        }

        if (DiskGroupInfo.CDPStarted == false)
        {
            m_strError = "CDP for disk group is not started. DiskGroupGuid=" + DiskInfo.DiskGroupGuid;
            return -1;
        }

        if (DiskGroupInfo.RollbackStarted)
        {
            m_strError = "Rollback for disk group is started. DiskGroupGuid=" + DiskInfo.DiskGroupGuid;
            return -1;
        }

        // IDs are consecutive within a group, starting at 1 after creation or loading; like
        // snapshot IDs, clearing the list in StartCDP does not reset the counter.
        long lLogRecordID = DiskGroupInfo.LastLogRecordID + 1;
        CDPDBG_LOG_RECORD LogRecord = new CDPDBG_LOG_RECORD();
        LogRecord.LogRecordID = lLogRecordID;
        LogRecord.LogTime = LogTime;
        LogRecord.DiskID = DiskInfo.DiskID;
        LogRecord.LogOffset = lLogOffset;
        LogRecord.LogSize = lLogSize;
        DiskGroupInfo.LogRecords.add(LogRecord);
        DiskGroupInfo.LastLogRecordID = lLogRecordID;
        // Bytes logged since the last snapshot; CreateSnapshot copies this into the new snapshot's
        // size and resets it.
        DiskGroupInfo.LastLogSize += lLogSize;

        return lLogRecordID;
    }

    /**
     * Makes a renamed copy of an exported group. It finds the DiskGroupInfo_ file whose path
     * matches, as ImportDiskGroup does, gives the group and each disk a new GUID and the group the
     * new name, and writes it to a new file named after the new GUID. The copy keeps the source's
     * path, DiskIDs, disk names and file names, and is not added to the registry.
     */
    public static boolean ReplicateDiskGroup(
        String strDiskGroupPath, 
        String strDiskGroupName)
    {
        File ImportPath = new File(DebugUtility.AppPath);
        File[] ImportFiles = ImportPath.listFiles();
        CDPDBG_DISK_GROUP_INFO DiskGroupInfo = null;
        for (int i=0; i<ImportFiles.length; i++)
        {
            File ImportFile = ImportFiles[i];
            if (ImportFile.isFile())
            {
                int nIndex = ImportFile.getName().indexOf("DiskGroupInfo_");
                if (nIndex != -1)
                {
                    CDPDBG_DISK_GROUP_INFO TmpDiskGroupInfo = ReadDiskGroupInfo(ImportFile.getPath());
                    if (TmpDiskGroupInfo != null)
                    {
                        if (TmpDiskGroupInfo.DiskGroupPath.equals(strDiskGroupPath))
                        {
                            DiskGroupInfo = TmpDiskGroupInfo;
                            break;
                        }
                    }
                }
            }
        }

        if (DiskGroupInfo == null)
        {
            m_strError = "Disk group information not found. DiskGroupPath=" + strDiskGroupPath;
            return false;
        }

        // Only the stored name of the source file is compared; a clash with a registered group's
        // name is caught later, when ImportDiskGroup loads the copy.
        if (DiskGroupInfo.DiskGroupName.equals(strDiskGroupName))
        {
            m_strError = "Disk group name is the same. DiskGroupName=" + DiskGroupInfo.DiskGroupName;
            return false;
        }

        // The group GUID is replaced first so each disk's back-reference can take the new value in
        // the loop below.
        DiskGroupInfo.DiskGroupGuid = DebugUtility.CreateGuid();
        DiskGroupInfo.DiskGroupName = strDiskGroupName;
        for (int i=0; i<DiskGroupInfo.DiskInfos.size(); i++)
        {
            CDPDBG_DISK_INFO DiskInfo = DiskGroupInfo.DiskInfos.get(i);
            DiskInfo.DiskGuid = DebugUtility.CreateGuid();
            DiskInfo.DiskGroupGuid = DiskGroupInfo.DiskGroupGuid;
        }

        if (SaveDiskGroupInfo(DiskGroupInfo) == false)
        {
            return false;
        }
        return true;
    }

    /**
     * Renames one disk inside an exported group file located by path, then rewrites that same
     * file, since its GUID and hence its file name are unchanged; the registry is not touched.
     * Example with disks "d1" and "d2": renaming "d1" to "d2" fails with "Disk name already
     * exist", "d1" to "d3" succeeds, and "d1" to "d1" also fails because the new name is checked
     * first.
     */
    public static boolean ReplicateDisk(
        String strDiskGroupPath, 
        String strOldDiskName, 
        String strNewDiskName)
    {
        File ImportPath = new File(DebugUtility.AppPath);
        File[] ImportFiles = ImportPath.listFiles();
        CDPDBG_DISK_GROUP_INFO DiskGroupInfo = null;
        for (int i=0; i<ImportFiles.length; i++)
        {
            File ImportFile = ImportFiles[i];
            if (ImportFile.isFile())
            {
                int nIndex = ImportFile.getName().indexOf("DiskGroupInfo_");
                if (nIndex != -1)
                {
                    CDPDBG_DISK_GROUP_INFO TmpDiskGroupInfo = ReadDiskGroupInfo(ImportFile.getPath());
                    if (TmpDiskGroupInfo != null)
                    {
                        if (TmpDiskGroupInfo.DiskGroupPath.equals(strDiskGroupPath))
                        {
                            DiskGroupInfo = TmpDiskGroupInfo;
                            break;
                        }
                    }
                }
            }
        }

        if (DiskGroupInfo == null)
        {
            m_strError = "Disk group information not found. DiskGroupPath=" + strDiskGroupPath;
            return false;
        }

        // Checked over all disks before renaming, so a failure leaves the loaded copy unchanged;
        // only the first disk with the old name is renamed.
        for (int i=0; i<DiskGroupInfo.DiskInfos.size(); i++)
        {
            CDPDBG_DISK_INFO DiskInfo = DiskGroupInfo.DiskInfos.get(i);
            if (DiskInfo.DiskName.equals(strNewDiskName))
            {
                m_strError = "Disk name already exist. DiskName=" + strNewDiskName;
                return false;
            }
        }

        boolean bFoundDisk = false;
        for (int i=0; i<DiskGroupInfo.DiskInfos.size(); i++)
        {
            CDPDBG_DISK_INFO DiskInfo = DiskGroupInfo.DiskInfos.get(i);
            if (DiskInfo.DiskName.equals(strOldDiskName))
            {
                DiskInfo.DiskName = strNewDiskName;
                bFoundDisk = true;
                break;
            }
        }

        if (bFoundDisk == false)
        {
            m_strError = "Disk naem not found. DiskName=" + strOldDiskName;
            return false;
        }

        if (SaveDiskGroupInfo(DiskGroupInfo) == false)
        {
            return false;
        }
        return true;
    }

    /**
     * Starts continuous protection on an idle group with at least one disk. With bKeepLog false,
     * earlier snapshots and log records are discarded while the ID counters keep counting. One
     * WriteLogTask over the group's disks and one MakeSnapshotTask for the group are started and
     * recorded in the task maps under the group GUID.
     */
    public static boolean StartCDP(
        String strDiskGroupGuid, 
        boolean bKeepLog)
    {
        CDPDBG_DISK_GROUP_INFO DiskGroupInfo = GetDiskGroupInfo(strDiskGroupGuid);
        if (DiskGroupInfo == null)
        {
            m_strError = "Disk group information not found. DiskGroupGuid=" + strDiskGroupGuid;
            return false;
        }

        if (DiskGroupInfo.DiskInfos.size() == 0)
        {
            m_strError = "No Disk in the disk group. DiskGroupGuid=" + strDiskGroupGuid;
            return false;
        }

        if (DiskGroupInfo.CDPStarted)
        {
            m_strError = "CDP for disk group is started. DiskGroupGuid=" + strDiskGroupGuid;
            return false;
        }

        if (DiskGroupInfo.RollbackStarted)
        {
            m_strError = "Rollback for disk group is started. DiskGroupGuid=" + strDiskGroupGuid;
            return false;
        }

        // The map checks refuse a second start while a write-log or make-snapshot task is still
        // registered for this GUID.
        if (m_WriteLogTaskMap.containsKey(DiskGroupInfo.DiskGroupGuid))
        {
            m_strError = "Write log task already started. DiskGroupGuid=" + strDiskGroupGuid;
            return false;
        }

        if (m_MakeSnapshotTaskMap.containsKey(DiskGroupInfo.DiskGroupGuid))
        {
            m_strError = "Make snapshot task already started. DiskGroupGuid=" + strDiskGroupGuid;
            return false;
        }

        if (bKeepLog == false)
        {
            DiskGroupInfo.SnapshotInfos.clear();
            DiskGroupInfo.LogRecords.clear();
        }
        // Set before the tasks start, so CreateLogRecord and CreateSnapshot already accept calls
        // for this group when the tasks begin.
        DiskGroupInfo.CDPStarted = true;

        // The GUID array is taken from the disk list at start time; CreateDisk and DeleteDisk
        // refuse to change the list while CDP runs, so it stays in step with the group.
        String[] DiskGuids = new String[DiskGroupInfo.DiskInfos.size()];
        for (int i=0; i<DiskGroupInfo.DiskInfos.size(); i++)
        {
            CDPDBG_DISK_INFO DiskInfo = DiskGroupInfo.DiskInfos.get(i);
            DiskGuids[i] = DiskInfo.DiskGuid;
        }

        WriteLogTask tskWriteLog = new WriteLogTask(DiskGuids);
        tskWriteLog.StartWriteLog();
        m_WriteLogTaskMap.put(DiskGroupInfo.DiskGroupGuid, tskWriteLog);

        MakeSnapshotTask tskMakeSnapshot = new MakeSnapshotTask(DiskGroupInfo.DiskGroupGuid);
        tskMakeSnapshot.StartMakeSanpshot();
        m_MakeSnapshotTaskMap.put(DiskGroupInfo.DiskGroupGuid, tskMakeSnapshot);

        return true;
    }

    /**
     * Stops a running group. CDPStarted is cleared before the tasks are stopped, so
     * CreateLogRecord and CreateSnapshot refuse further calls for the group from that point.
     * Snapshots and log records stay in memory for queries and rollback.
     */
    public static boolean StopCDP(String strDiskGroupGuid)
    {
        CDPDBG_DISK_GROUP_INFO DiskGroupInfo = GetDiskGroupInfo(strDiskGroupGuid);
        if (DiskGroupInfo == null)
        {
            m_strError = "Disk group information not found. DiskGroupGuid=" + strDiskGroupGuid;
            return false;
        }

        if (DiskGroupInfo.CDPStarted == false)
        {
            m_strError = "CDP for disk group is not started. DiskGroupGuid=" + strDiskGroupGuid;
            return false;
        }

        if (DiskGroupInfo.RollbackStarted)
        {
            m_strError = "Rollback for disk group is started. DiskGroupGuid=" + strDiskGroupGuid;
            return false;
        }

        if (m_WriteLogTaskMap.containsKey(DiskGroupInfo.DiskGroupGuid) == false)
        {
            m_strError = "Write log task not started. DiskGroupGuid=" + strDiskGroupGuid;
            return false;
        }

        if (m_MakeSnapshotTaskMap.containsKey(DiskGroupInfo.DiskGroupGuid) == false)
        {
            m_strError = "Make snapshot task not started. DiskGroupGuid=" + strDiskGroupGuid;
            return false;
        }

        DiskGroupInfo.CDPStarted = false;

        // The casts match the types StartCDP put into the maps.
        WriteLogTask tskWriteLog = (WriteLogTask)m_WriteLogTaskMap.get(DiskGroupInfo.DiskGroupGuid);
        tskWriteLog.StopWriteLog();
        m_WriteLogTaskMap.remove(DiskGroupInfo.DiskGroupGuid);

        MakeSnapshotTask taskMakeSnapshot = (MakeSnapshotTask)m_MakeSnapshotTaskMap.get(DiskGroupInfo.DiskGroupGuid);
        taskMakeSnapshot.StopMakeSanpshot();
        m_MakeSnapshotTaskMap.remove(DiskGroupInfo.DiskGroupGuid);

        return true;
    }

    /**
     * Opens a paging cursor over a group's snapshots, starting at the snapshot with the given ID
     * or, for -1, at the newest one. A group with no snapshots still gets a valid handle whose
     * query is marked Empty. The cursor stores a list index, not an ID, and stays in
     * m_SnapshotQueryArray until CloseSnapshotQuery.
     */
    public static int OpenSnapshotQuery(
        String strDiskGroupGuid, 
        long lSnapshotID)
    {
        CDPDBG_DISK_GROUP_INFO DiskGroupInfo = GetDiskGroupInfo(strDiskGroupGuid);
        if (DiskGroupInfo == null)
        {
            m_strError = "Disk group information not found. DiskGroupGuid=" + strDiskGroupGuid;
            return -1;
        }

        // Empty is fixed when the query opens; snapshots added later do not appear through this
        // handle, which must be closed and opened again.
        if (DiskGroupInfo.SnapshotInfos.size() == 0)
        {
            CDPDBG_QUERY_INFO QueryInfo = new CDPDBG_QUERY_INFO();
            QueryInfo.QueryHandle = DebugUtility.CreateQueryHandle();
            QueryInfo.DiskGroupGuid = strDiskGroupGuid;
            QueryInfo.CurIndex = -1;
            QueryInfo.SearchDirection = SEARCH_DIRECTION_NONE;
            QueryInfo.Empty = true;
            m_SnapshotQueryArray.add(QueryInfo);
            return QueryInfo.QueryHandle;
        }

        int nIndex = -1;
        if (lSnapshotID != -1)
        {
            for (int i=0; i<DiskGroupInfo.SnapshotInfos.size(); i++)
            {
                CDPDBG_SNAPSHOT_INFO SnapshotInfo = DiskGroupInfo.SnapshotInfos.get(i);
                if (SnapshotInfo.SnapshotID == lSnapshotID)
                {
                    nIndex = i;
                    break;
                }
            }
        }
        else
        {
            nIndex = DiskGroupInfo.SnapshotInfos.size() - 1;
        }
        // A requested ID absent from the list gives -1 and no handle.
        if (nIndex == -1)
        {
            m_strError = "Snapshot ID not found. SnapshotID=" + lSnapshotID;
            return -1;
        }

        CDPDBG_QUERY_INFO QueryInfo = new CDPDBG_QUERY_INFO();
        QueryInfo.QueryHandle = DebugUtility.CreateQueryHandle();
        QueryInfo.DiskGroupGuid = strDiskGroupGuid;
        QueryInfo.CurIndex = nIndex;
        QueryInfo.SearchDirection = SEARCH_DIRECTION_NONE;
        QueryInfo.Empty = false;
        m_SnapshotQueryArray.add(QueryInfo);

        return QueryInfo.QueryHandle;
    }

    /**
     * Returns the next page of up to nQueryCount snapshots from the cursor. bForwardSearch true
     * walks toward index 0, the earlier-added snapshots, and false walks toward the end of the
     * list. A first page includes the cursor's element; continuing in the same direction starts
     * one past the last element returned; turning round starts on the last element returned, so it
     * appears again. Elements are the group's own objects.
     */
    public static CDPDBG_SNAPSHOT_INFO[] QuerySnapshotInfos(
        int nQueryHandle, 
        int nQueryCount, 
        boolean bForwardSearch)
    {
        CDPDBG_QUERY_INFO QueryInfo = GetSnapshotQueryInfo(nQueryHandle);
        if (QueryInfo == null)
        {
            m_strError = "Snapshot query information not found. QueryHandle=" + nQueryHandle;
            return null;
        }

        // The group is looked up again on each page, so a group deleted or exported after the
        // query opened yields null.
        CDPDBG_DISK_GROUP_INFO DiskGroupInfo = GetDiskGroupInfo(QueryInfo.DiskGroupGuid);
        if (DiskGroupInfo == null)
        {
            m_strError = "Disk group information not found. DiskGroupGuid=" + QueryInfo.DiskGroupGuid;
            return null;
        }

        // An Empty query gives a zero-length array, which callers can tell apart from the null
        // returned on errors.
        if (QueryInfo.Empty)
        {
            CDPDBG_SNAPSHOT_INFO[] SnapshotInfos = new CDPDBG_SNAPSHOT_INFO[0];
            return SnapshotInfos;
        }
        
        // Example with five snapshots at indices 0 to 4 opened with -1, so the cursor is 4: (2,
        // true) returns 4 and 3; (2, true) again returns 2 and 1; then (2, false) starts on 1 and
        // returns 1 and 2. The index can fall outside the list if StartCDP cleared it after
        // opening, which yields null.
        if ((QueryInfo.CurIndex >= 0) && (QueryInfo.CurIndex < DiskGroupInfo.SnapshotInfos.size()))
        {
            ArrayList<CDPDBG_SNAPSHOT_INFO> SnapshotInfoArray = new ArrayList<CDPDBG_SNAPSHOT_INFO>();
            int nCurIndex = QueryInfo.CurIndex;
            if (bForwardSearch == true)
            {
                int nStartIndex;
                if ((QueryInfo.SearchDirection == SEARCH_DIRECTION_NONE) || 
                    (QueryInfo.SearchDirection == SEARCH_DIRECTION_BACKWARD))
                {
                    nStartIndex = QueryInfo.CurIndex;
                }
                else
                {
                    nStartIndex = QueryInfo.CurIndex - 1;
                }
                for (int i=nStartIndex; i>=0; i--)
                {
                    CDPDBG_SNAPSHOT_INFO SnapshotInfo = DiskGroupInfo.SnapshotInfos.get(i);
                    SnapshotInfoArray.add(SnapshotInfo);
                    nCurIndex = i;

                    // The count is tested after adding, so an nQueryCount of 0 or less still
                    // returns one element when any remain.
                    if (SnapshotInfoArray.size() >= nQueryCount)
                    {
                        break;
                    }
                }
            }
            else
            {
                int nStartIndex;
                if ((QueryInfo.SearchDirection == SEARCH_DIRECTION_NONE) || 
                    (QueryInfo.SearchDirection == SEARCH_DIRECTION_FORWARD))
                {
                    nStartIndex = QueryInfo.CurIndex;
                }
                else
                {
                    nStartIndex = QueryInfo.CurIndex + 1;
                }
                for (int i=nStartIndex; i<DiskGroupInfo.SnapshotInfos.size(); i++)
                {
                    CDPDBG_SNAPSHOT_INFO SnapshotInfo = DiskGroupInfo.SnapshotInfos.get(i);
                    SnapshotInfoArray.add(SnapshotInfo);
                    nCurIndex = i;
                    if (SnapshotInfoArray.size() >= nQueryCount)
                    {
                        break;
                    }
                }
            }

            CDPDBG_SNAPSHOT_INFO[] SnapshotInfos = new CDPDBG_SNAPSHOT_INFO[SnapshotInfoArray.size()];
            for (int i=0; i<SnapshotInfos.length; i++)
            {
                SnapshotInfos[i] = SnapshotInfoArray.get(i);
            }

            // The cursor moves to the last index returned, or stays put when the page was empty,
            // as at either end of the list; the direction is updated either way.
            QueryInfo.CurIndex = nCurIndex;
            if (bForwardSearch)
            {
                QueryInfo.SearchDirection = SEARCH_DIRECTION_FORWARD;
            }
            else
            {
                QueryInfo.SearchDirection = SEARCH_DIRECTION_BACKWARD;
            }

            return SnapshotInfos;
        }

        m_strError = "Invalid index for snapshot information array. Index=" + QueryInfo.CurIndex;
        return null;
    }

    /**
     * Removes the first cursor with this handle from the snapshot list only; a log record query
     * handle is not found here.
     */
    public static boolean CloseSnapshotQuery(int nQueryHandle)
    {
        for (int i=0; i<m_SnapshotQueryArray.size(); i++)
        {
            CDPDBG_QUERY_INFO QueryInfo = m_SnapshotQueryArray.get(i);
            if (QueryInfo.QueryHandle == nQueryHandle)
            {
                m_SnapshotQueryArray.remove(i);
                return true;
            }
        }

        m_strError = "Query handle not found. QueryHandle=" + nQueryHandle;
        return false;
    }

    /**
     * Returns the ID of the newest snapshot whose time is at or before the given time, scanning
     * from the end of the list; null means ten years ahead, so the newest snapshot is chosen.
     * Example: snapshot 1 at 10:00 and 2 at 10:05; 10:03 gives 1, 10:05 gives 2, and 09:59 gives
     * -1 with a message.
     */
    public static long GetSnapshotID(
        String strDiskGroupGuid, 
        Date SnapshotTime)
    {
        CDPDBG_DISK_GROUP_INFO DiskGroupInfo = GetDiskGroupInfo(strDiskGroupGuid);
        if (DiskGroupInfo == null)
        {
            m_strError = "Disk group information not found. DiskGroupGuid=" + strDiskGroupGuid;
            return -1;
        }

        Date CurTime = new Date();
        Date RealSnapshotTime = SnapshotTime;
        if (RealSnapshotTime == null)
        {
            RealSnapshotTime = new Date();
            RealSnapshotTime.setTime(CurTime.getTime() + (SECONDS_OF_YEAR*1000*10));
        }

        long lSnapshotID = -1;
        for (int i=DiskGroupInfo.SnapshotInfos.size()-1; i>=0; i--)
        {
            CDPDBG_SNAPSHOT_INFO SnapshotInfo = DiskGroupInfo.SnapshotInfos.get(i);
            if (SnapshotInfo.SnapshotTime.getTime() <= RealSnapshotTime.getTime())
            {
                lSnapshotID = SnapshotInfo.SnapshotID;
                break;
            }
        }
        if (lSnapshotID == -1)
        {
            m_strError = "Snapshot ID not found. DiskGroupGuid=" + strDiskGroupGuid;
            return -1;
        }

        return lSnapshotID;
    }

    /**
     * The first list entry, which is the earliest-added snapshot still held; -1 when the group has
     * none.
     */
    public static long GetFirstSnapshotID(String strDiskGroupGuid)
    {
        CDPDBG_DISK_GROUP_INFO DiskGroupInfo = GetDiskGroupInfo(strDiskGroupGuid);
        if (DiskGroupInfo == null)
        {
            m_strError = "Disk group information not found. DiskGroupGuid=" + strDiskGroupGuid;
            return -1;
        }

        if (DiskGroupInfo.SnapshotInfos.size() == 0)
        {
            m_strError = "Disk group have no snapshots.";
            return -1;
        }

        CDPDBG_SNAPSHOT_INFO SnapshotInfo = DiskGroupInfo.SnapshotInfos.get(0);
        long lSnapshotID = SnapshotInfo.SnapshotID;
        return lSnapshotID;
    }

    /**
     * Walks from the newest snapshot toward older ones, remembering the ID of each ZFS snapshot it
     * passes, and stops after the first snapshot at or before the given time; the result is the
     * oldest ZFS snapshot from that stopping point onward. Example: 1 at 10:00 ZFS, 2 at 10:05, 3
     * at 10:10 ZFS, 4 at 10:15; 10:07 gives 3, 10:00 gives 1, 10:12 gives 3.
     */
    public static long GetZFSSnapshotID(
        String strDiskGroupGuid, 
        Date SnapshotTime)
    {
        CDPDBG_DISK_GROUP_INFO DiskGroupInfo = GetDiskGroupInfo(strDiskGroupGuid);
        if (DiskGroupInfo == null)
        {
            m_strError = "Disk group information not found. DiskGroupGuid=" + strDiskGroupGuid;
            return -1;
        }

        Date CurTime = new Date();
        Date RealSnapshotTime = SnapshotTime;
        // With a null time the newest snapshot lies before the ten-year target unless it is
        // further ahead, so only that one is examined; in the example above null gives -1 because
        // snapshot 4 has no ZFS snapshot.
        if (RealSnapshotTime == null)
        {
            RealSnapshotTime = new Date();
            RealSnapshotTime.setTime(CurTime.getTime() + (SECONDS_OF_YEAR*1000*10));
        }

        long lSnapshotID = -1;
        for (int i=DiskGroupInfo.SnapshotInfos.size()-1; i>=0; i--)
        {
            CDPDBG_SNAPSHOT_INFO SnapshotInfo = DiskGroupInfo.SnapshotInfos.get(i);
            if (SnapshotInfo.HasZFSSnapshot)
            {
                lSnapshotID = SnapshotInfo.SnapshotID;
            }
            if (SnapshotInfo.SnapshotTime.getTime() <= RealSnapshotTime.getTime())
            {
                break;
            }
        }
        if (lSnapshotID == -1)
        {
            m_strError = "ZFS Snapshot ID not found. DiskGroupGuid=" + strDiskGroupGuid;
            return -1;
        }

        return lSnapshotID;
    }

    /**
     * Counts snapshots whose time lies within the range, both ends included; a null start means
     * ten years ago and a null end ten years ahead. Returns -1 only for an unknown group; 0 is a
     * valid count, also when the start is after the end.
     */
    public static int GetSnapshotCount(
        String strDiskGroupGuid, 
        Date StartTime, 
        Date EndTime)
    {
        CDPDBG_DISK_GROUP_INFO DiskGroupInfo = GetDiskGroupInfo(strDiskGroupGuid);
        if (DiskGroupInfo == null)
        {
            m_strError = "Disk group information not found. DiskGroupGuid=" + strDiskGroupGuid;
            return -1;
        }

        Date CurTime = new Date();
        Date RealStartTime = StartTime;
        if (RealStartTime == null)
        {
            RealStartTime = new Date();
            RealStartTime.setTime(CurTime.getTime() - (SECONDS_OF_YEAR*1000*10));
        }
        Date RealEndTime = EndTime;
        if (RealEndTime == null)
        {
            RealEndTime = new Date();
            RealEndTime.setTime(CurTime.getTime() + (SECONDS_OF_YEAR*1000*10));
        }

        int nSnapshotCnt = 0;
        for (int i=0; i<DiskGroupInfo.SnapshotInfos.size(); i++)
        {
            CDPDBG_SNAPSHOT_INFO SnapshotInfo = DiskGroupInfo.SnapshotInfos.get(i);
            // before()==false and after()==false together mean start <= time <= end, so a snapshot
            // exactly at either bound is counted.
            if ((SnapshotInfo.SnapshotTime.before(RealStartTime) == false) && 
                (SnapshotInfo.SnapshotTime.after(RealEndTime) == false))
            {
                nSnapshotCnt++; 
            }
        }
        return nSnapshotCnt;
    }

    /**
     * Same filter as GetSnapshotCount, returning matches in list order. An empty array means no
     * match; null means the group was not found.
     */
    public static CDPDBG_SNAPSHOT_INFO[] GetSnapshotInfos(
        String strDiskGroupGuid, 
        Date StartTime, 
        Date EndTime)
    {
        CDPDBG_DISK_GROUP_INFO DiskGroupInfo = GetDiskGroupInfo(strDiskGroupGuid);
        if (DiskGroupInfo == null)
        {
            m_strError = "Disk group information not found. DiskGroupGuid=" + strDiskGroupGuid;
            return null;
        }

        Date CurTime = new Date();
        Date RealStartTime = StartTime;
        if (RealStartTime == null)
        {
            RealStartTime = new Date();
            RealStartTime.setTime(CurTime.getTime() - (SECONDS_OF_YEAR*1000*10));
        }
        Date RealEndTime = EndTime;
        if (RealEndTime == null)
        {
            RealEndTime = new Date();
            RealEndTime.setTime(CurTime.getTime() + (SECONDS_OF_YEAR*1000*10));
        }

        ArrayList<CDPDBG_SNAPSHOT_INFO> SnapshotInfoArray = new ArrayList<CDPDBG_SNAPSHOT_INFO>();
        for (int i=0; i<DiskGroupInfo.SnapshotInfos.size(); i++)
        {
            CDPDBG_SNAPSHOT_INFO SnapshotInfo = DiskGroupInfo.SnapshotInfos.get(i);
            if ((SnapshotInfo.SnapshotTime.before(RealStartTime) == false) && 
                (SnapshotInfo.SnapshotTime.after(RealEndTime) == false))
            {
                SnapshotInfoArray.add(SnapshotInfo);
            }
        }

        CDPDBG_SNAPSHOT_INFO[] SnapshotInfos = new CDPDBG_SNAPSHOT_INFO[SnapshotInfoArray.size()];
        for (int i=0; i<SnapshotInfos.length; i++)
        {
            SnapshotInfos[i] = SnapshotInfoArray.get(i);
        }
        return SnapshotInfos;
    }

    /**
     * Opens a cursor over a group's log records, positioned on the record named by a snapshot's
     * LogRecordID; lSnapshotID -1 uses the newest snapshot. Paging then follows the same rules as
     * snapshot queries through QueryLogRecords.
     */
    public static int OpenLogRecordQuery(
        String strDiskGroupGuid, 
        long lSnapshotID)
    {
        CDPDBG_DISK_GROUP_INFO DiskGroupInfo = GetDiskGroupInfo(strDiskGroupGuid);
        if (DiskGroupInfo == null)
        {
            m_strError = "Disk group information not found. DiskGroupGuid=" + strDiskGroupGuid;
            return -1;
        }

        // The query is empty if either list is empty, since the cursor is placed through a
        // snapshot onto a log record.
        if ((DiskGroupInfo.SnapshotInfos.size() == 0) || 
            (DiskGroupInfo.LogRecords.size() == 0))
        {
            CDPDBG_QUERY_INFO QueryInfo = new CDPDBG_QUERY_INFO();
            QueryInfo.QueryHandle = DebugUtility.CreateQueryHandle();
            QueryInfo.DiskGroupGuid = strDiskGroupGuid;
            QueryInfo.CurIndex = -1;
            QueryInfo.SearchDirection = SEARCH_DIRECTION_NONE;
            QueryInfo.Empty = true;
            m_LogRecordQueryArray.add(QueryInfo);
            return QueryInfo.QueryHandle;
        }

        int nIndex = -1;
        if (lSnapshotID != -1)
        {
            for (int i=0; i<DiskGroupInfo.SnapshotInfos.size(); i++)
            {
                CDPDBG_SNAPSHOT_INFO SnapshotInfo = DiskGroupInfo.SnapshotInfos.get(i);
                if (SnapshotInfo.SnapshotID == lSnapshotID)
                {
                    nIndex = i;
                    break;
                }
            }
        }
        else
        {
            nIndex = DiskGroupInfo.SnapshotInfos.size() - 1;
        }
        if (nIndex == -1)
        {
            m_strError = "Snapshot ID not found. SnapshotID=" + lSnapshotID;
            return -1;
        }

        CDPDBG_SNAPSHOT_INFO SnapshotInfo = DiskGroupInfo.SnapshotInfos.get(nIndex);
        long lLogRecordID = SnapshotInfo.LogRecordID;
    
        // nIndex is reused for the position of that log record; a snapshot whose record is missing
        // from the list gives -1 and no handle.
        nIndex = -1;
        for (int i=0; i<DiskGroupInfo.LogRecords.size(); i++)
        {
            CDPDBG_LOG_RECORD LogRecord = DiskGroupInfo.LogRecords.get(i);
            if (LogRecord.LogRecordID == lLogRecordID)
            {
                nIndex = i;
                break;
            }
        }
        if (nIndex == -1)
        {
            m_strError = "Log record ID not found. lLogRecordID=" + lLogRecordID;
            return -1;
        }

        CDPDBG_QUERY_INFO QueryInfo = new CDPDBG_QUERY_INFO();
        QueryInfo.QueryHandle = DebugUtility.CreateQueryHandle();
        QueryInfo.DiskGroupGuid = strDiskGroupGuid;
        QueryInfo.CurIndex = nIndex;
        QueryInfo.SearchDirection = SEARCH_DIRECTION_NONE;
        QueryInfo.Empty = false;
        m_LogRecordQueryArray.add(QueryInfo);

        return QueryInfo.QueryHandle;
    }

    /**
     * Pages through log records with the same rules as QuerySnapshotInfos: true walks toward index
     * 0, false toward the end, a new or turned-round page repeats the cursor record, and a
     * continuing page starts one past it. Example: a cursor opened on index 7 gives 7, 6, 5 for
     * (3, true), then 4, 3, 2 for the next (3, true).
     */
    public static CDPDBG_LOG_RECORD[] QueryLogRecords(
        int nQueryHandle, 
        int nQueryCount, 
        boolean bForwardSearch)
    {
        CDPDBG_QUERY_INFO QueryInfo = GetLogRecordQueryInfo(nQueryHandle);
        if (QueryInfo == null)
        {
            m_strError = "Log record query information not found. QueryHandle=" + nQueryHandle;
            return null;
        }

        CDPDBG_DISK_GROUP_INFO DiskGroupInfo = GetDiskGroupInfo(QueryInfo.DiskGroupGuid);
        if (DiskGroupInfo == null)
        {
            m_strError = "Disk group information not found. DiskGroupGuid=" + QueryInfo.DiskGroupGuid;
            return null;
        }

        if (QueryInfo.Empty)
        {
            CDPDBG_LOG_RECORD[] LogRecords = new CDPDBG_LOG_RECORD[0];
            return LogRecords;
        }

        // The index can leave the list's range if StartCDP cleared the records after the query
        // opened; that case returns null with a message.
        if ((QueryInfo.CurIndex >= 0) && (QueryInfo.CurIndex < DiskGroupInfo.LogRecords.size()))
        {
            ArrayList<CDPDBG_LOG_RECORD> LogRecordArray = new ArrayList<CDPDBG_LOG_RECORD>();
            int nCurIndex = QueryInfo.CurIndex;
            if (bForwardSearch == true)
            {
                int nStartIndex;
                if ((QueryInfo.SearchDirection == SEARCH_DIRECTION_NONE) || 
                    (QueryInfo.SearchDirection == SEARCH_DIRECTION_BACKWARD))
                {
                    nStartIndex = QueryInfo.CurIndex;
                }
                else
                {
                    nStartIndex = QueryInfo.CurIndex - 1;
                }
                for (int i=nStartIndex; i>=0; i--)
                {
                    CDPDBG_LOG_RECORD LogRecord = DiskGroupInfo.LogRecords.get(i);
                    LogRecordArray.add(LogRecord);
                    nCurIndex = i;

                    if (LogRecordArray.size() >= nQueryCount)
                    {
                        break;
                    }
                }
            }
            else
            {
                int nStartIndex;
                if ((QueryInfo.SearchDirection == SEARCH_DIRECTION_NONE) || 
                    (QueryInfo.SearchDirection == SEARCH_DIRECTION_FORWARD))
                {
                    nStartIndex = QueryInfo.CurIndex;
                }
                else
                {
                    nStartIndex = QueryInfo.CurIndex + 1;
                }
                for (int i=nStartIndex; i<DiskGroupInfo.LogRecords.size(); i++)
                {
                    CDPDBG_LOG_RECORD LogRecord = DiskGroupInfo.LogRecords.get(i);
                    LogRecordArray.add(LogRecord);
                    nCurIndex = i;
                    if (LogRecordArray.size() >= nQueryCount)
                    {
                        break;
                    }
                }
            }

            CDPDBG_LOG_RECORD[] LogRecords = new CDPDBG_LOG_RECORD[LogRecordArray.size()];
            for (int i=0; i<LogRecords.length; i++)
            {
                LogRecords[i] = LogRecordArray.get(i);
            }

            QueryInfo.CurIndex = nCurIndex;
            if (bForwardSearch)
            {
                QueryInfo.SearchDirection = SEARCH_DIRECTION_FORWARD;
            }
            else
            {
                QueryInfo.SearchDirection = SEARCH_DIRECTION_BACKWARD;
            }

            return LogRecords;
        }

        m_strError = "Invalid index for log record array. Index=" + QueryInfo.CurIndex;
        return null;
    }

    /**
     * Removes the first log record cursor with this handle; snapshot query handles are not
     * searched.
     */
    public static boolean CloseLogRecordQuery(int nQueryHandle)
    {
        for (int i=0; i<m_LogRecordQueryArray.size(); i++)
        {
            CDPDBG_QUERY_INFO QueryInfo = m_LogRecordQueryArray.get(i);
            if (QueryInfo.QueryHandle == nQueryHandle)
            {
                m_LogRecordQueryArray.remove(i);
                return true;
            }
        }

        m_strError = "Query handle not found. QueryHandle=" + nQueryHandle;
        return false;
    }

    /**
     * Starts a rollback of a stopped group to a time that must match some log record's time to the
     * whole second. The task record, with DEFAULT_ROLLBACK_SIZE as its total size and the order
     * value stored unchecked, goes into m_RollbackTaskArray, and a RollbackTask built from that
     * same object is started and registered by TaskID. The group then holds RollbackStarted and
     * the task ID until CancelRollbackTask or SetRollbackTaskFinished.
     */
    public static long CreateRollbackTask(
        String strDiskGroupGuid, 
        Date RollbackTime, 
        int nRollbackTimeOrder)
    {
        CDPDBG_DISK_GROUP_INFO DiskGroupInfo = GetDiskGroupInfo(strDiskGroupGuid);
        if (DiskGroupInfo == null)
        {
            m_strError = "Disk group information not found. DiskGroupGuid=" + strDiskGroupGuid;
            return -1;
        }

        if (DiskGroupInfo.CDPStarted)
        {
            m_strError = "CDP for disk group is started. DiskGroupGuid=" + strDiskGroupGuid;
            return -1;
        }

        if (DiskGroupInfo.RollbackStarted)
        {
            m_strError = "Rollback for disk group is started. DiskGroupGuid=" + strDiskGroupGuid;
            return -1;
        }

        // As in CheckRollbackTime, a request at 12:00:05.999 matches a record at 12:00:05.300, but
        // 12:00:06.000 does not. The stored RollbackTime stays the requested value, not the
        // record's exact time.
        if (CheckRollbackTime(DiskGroupInfo, RollbackTime) == false)
        {
            m_strError = "Rollback time for disk group is not valid. DiskGroupGuid=" + strDiskGroupGuid;
            return -1;
        }

        CDPDBG_ROLLBACK_TASK_INFO RollbackTaskInfo = new CDPDBG_ROLLBACK_TASK_INFO();
        RollbackTaskInfo.TaskID = DebugUtility.CreateRollbackTaskID();
        RollbackTaskInfo.DiskGroupGuid = strDiskGroupGuid;
        RollbackTaskInfo.RollbackTime = RollbackTime;
        RollbackTaskInfo.RollbackTimeOrder = nRollbackTimeOrder;
        RollbackTaskInfo.TotalRollbackSize = DEFAULT_ROLLBACK_SIZE;
        m_RollbackTaskArray.add(RollbackTaskInfo);

        RollbackTask tskRollback = new RollbackTask(RollbackTaskInfo);
        tskRollback.StartRollback();
        m_RollbackTaskMap.put(RollbackTaskInfo.TaskID, tskRollback);

        // The group's flag and task ID are set only after the task has started and been
        // registered.
        DiskGroupInfo.RollbackStarted = true;
        DiskGroupInfo.RollbackTaskID = RollbackTaskInfo.TaskID;

        return RollbackTaskInfo.TaskID;
    }

    /**
     * Stops the group's running rollback. The flag is cleared before RollbackTask.StopRollback
     * runs, the task leaves m_RollbackTaskMap, and its record stays in m_RollbackTaskArray.
     */
    public static boolean CancelRollbackTask(String strDiskGroupGuid)
    {
        CDPDBG_DISK_GROUP_INFO DiskGroupInfo = GetDiskGroupInfo(strDiskGroupGuid);
        if (DiskGroupInfo == null)
        {
            m_strError = "Disk group information not found. DiskGroupGuid=" + strDiskGroupGuid;
            return false;
        }

        if (DiskGroupInfo.CDPStarted)
        {
            m_strError = "CDP for disk group is started. DiskGroupGuid=" + strDiskGroupGuid;
            return false;
        }

        if (DiskGroupInfo.RollbackStarted == false)
        {
            m_strError = "Rollback for disk group is not started. DiskGroupGuid=" + strDiskGroupGuid;
            return false;
        }

        // A group that never rolled back has RollbackTaskID 0 from creation or loading, not -1; it
        // is turned away by the RollbackStarted check above instead.
        if (DiskGroupInfo.RollbackTaskID == -1)
        {
            m_strError = "No rollbask task in the disk group. DiskGroupGuid=" + strDiskGroupGuid;
            return false;
        }

        CDPDBG_ROLLBACK_TASK_INFO RollbackTaskInfo = GetRollbackTaskInfo(DiskGroupInfo.RollbackTaskID);
        if (RollbackTaskInfo == null)
        {
            m_strError = "Rollback task information not found. DiskGroupGuid=" + strDiskGroupGuid;
            return false;
        }

        if (m_RollbackTaskMap.containsKey(DiskGroupInfo.RollbackTaskID) == false)
        {
            m_strError = "Rollback task not started. DiskGroupGuid=" + strDiskGroupGuid;
            return false;
        }

        DiskGroupInfo.RollbackStarted = false;

        RollbackTask tskRollback = (RollbackTask)m_RollbackTaskMap.get(DiskGroupInfo.RollbackTaskID);
        tskRollback.StopRollback();
        m_RollbackTaskMap.remove(DiskGroupInfo.RollbackTaskID);

        return true;
    }

    /**
     * Public overload by group GUID: resolves the group's latest rollback task ID to its record in
     * m_RollbackTaskArray. Because records are kept after cancel and finish, this still returns
     * the last task afterwards; it gives null with a message when the group or the record is not
     * found.
     */
    public static CDPDBG_ROLLBACK_TASK_INFO GetRollbackTaskInfo(String strDiskGroupGuid)
    {
        CDPDBG_DISK_GROUP_INFO DiskGroupInfo = GetDiskGroupInfo(strDiskGroupGuid);
        if (DiskGroupInfo == null)
        {
            m_strError = "Disk group information not found. DiskGroupGuid=" + strDiskGroupGuid;
            return null;
        }

        if (DiskGroupInfo.RollbackTaskID == -1)
        {
            m_strError = "No rollbask task in the disk group. DiskGroupGuid=" + strDiskGroupGuid;
            return null;
        }

        CDPDBG_ROLLBACK_TASK_INFO RollbackTaskInfo = GetRollbackTaskInfo(DiskGroupInfo.RollbackTaskID);
        if (RollbackTaskInfo == null)
        {
            m_strError = "Rollback task information not found. DiskGroupGuid=" + strDiskGroupGuid;
            return null;
        }

        return RollbackTaskInfo;
    }

    /**
     * Marks the group's rollback as over by clearing RollbackStarted only; the task stays in
     * m_RollbackTaskMap and its record in m_RollbackTaskArray, and a later CancelRollbackTask
     * refuses because the flag is already false.
     */
    public static boolean SetRollbackTaskFinished(String strDiskGroupGuid)
    {
        CDPDBG_DISK_GROUP_INFO DiskGroupInfo = GetDiskGroupInfo(strDiskGroupGuid);
        if (DiskGroupInfo == null)
        {
            m_strError = "Disk group information not found. DiskGroupGuid=" + strDiskGroupGuid;
            return false;
        }

        if (DiskGroupInfo.CDPStarted)
        {
            m_strError = "CDP for disk group is started. DiskGroupGuid=" + strDiskGroupGuid;
            return false;
        }

        if (DiskGroupInfo.RollbackStarted == false)
        {
            m_strError = "Rollback for disk group is not started. DiskGroupGuid=" + strDiskGroupGuid;
            return false;
        }

        DiskGroupInfo.RollbackStarted = false;
        return true;
    }

    /**
     * Public GUID lookup without an error message: exact String.equals, first match wins, and null
     * means not found.
     */
    public static CDPDBG_DISK_GROUP_INFO GetDiskGroupInfo(
        String strDiskGroupGuid)
    {
        for (int i=0; i<m_DiskGroupArray.size(); i++)
        {
            CDPDBG_DISK_GROUP_INFO DiskGroupInfo = m_DiskGroupArray.get(i);
            if (DiskGroupInfo.DiskGroupGuid.equals(strDiskGroupGuid))
            {
                return DiskGroupInfo;
            }
        }
        return null;
    }

    /**
     * Searches every group's disks in list order and returns the first with this GUID.
     */
    private static CDPDBG_DISK_INFO GetDiskInfo(String strDiskGuid)
    {
        for (int i=0; i<m_DiskGroupArray.size(); i++)
        {
            CDPDBG_DISK_GROUP_INFO DiskGroupInfo = m_DiskGroupArray.get(i);
            for (int j=0; j<DiskGroupInfo.DiskInfos.size(); j++)
            {
                CDPDBG_DISK_INFO DiskInfo = DiskGroupInfo.DiskInfos.get(j);
                if (DiskInfo.DiskGuid.equals(strDiskGuid))
                {
                    return DiskInfo;
                }
            }
        }
        return null;
    }

    /**
     * Linear search of the open snapshot cursors by handle; null when closed or never opened.
     */
    private static CDPDBG_QUERY_INFO GetSnapshotQueryInfo(int nQueryHandle)
    {
        for (int i=0; i<m_SnapshotQueryArray.size(); i++)
        {
            CDPDBG_QUERY_INFO QueryInfo = m_SnapshotQueryArray.get(i);
            if (QueryInfo.QueryHandle == nQueryHandle)
            {
                return QueryInfo;
            }
        }
        return null;
    }

    private static CDPDBG_QUERY_INFO GetLogRecordQueryInfo(int nQueryHandle)
    {
        for (int i=0; i<m_LogRecordQueryArray.size(); i++)
        {
            CDPDBG_QUERY_INFO QueryInfo = m_LogRecordQueryArray.get(i);
            if (QueryInfo.QueryHandle == nQueryHandle)
            {
                return QueryInfo;
            }
        }
        return null;
    }

    /**
     * Linear search of rollback task records by ID; nothing in this class removes records from
     * m_RollbackTaskArray.
     */
    private static CDPDBG_ROLLBACK_TASK_INFO GetRollbackTaskInfo(long lTaskID)
    {
        for (int i=0; i<m_RollbackTaskArray.size(); i++)
        {
            CDPDBG_ROLLBACK_TASK_INFO RollbackTaskInfo = m_RollbackTaskArray.get(i);
            if (RollbackTaskInfo.TaskID == lTaskID)
            {
                return RollbackTaskInfo;
            }
        }
        return null;
    }

    private static CDPDBG_LOG_RECORD SearchLogRecord(
        CDPDBG_DISK_GROUP_INFO DiskGroupInfo, 
        Date SnapshotTime)
    {
        // returns the log record whose time is nearest to SnapshotTime
        CDPDBG_LOG_RECORD LastLogRecord = null;
        // Walks from the newest record, keeping in LastLogRecord the record just after the current
        // one. At the first record strictly before SnapshotTime it compares that gap with the gap
        // to the later neighbour, and a tie goes to the earlier record. Example: records at
        // 10:00:00 and 10:00:10; 10:00:04 gives 10:00:00 (4 s against 6 s), 10:00:06 gives
        // 10:00:10.
        for (int i=DiskGroupInfo.LogRecords.size()-1; i>=0; i--)
        {
            CDPDBG_LOG_RECORD LogRecord = DiskGroupInfo.LogRecords.get(i);
            // after() is strict, so a record exactly at SnapshotTime counts as the later
            // neighbour, whose gap of 0 wins. If no record lies strictly before the time, the
            // result is null even when a record sits on it; a single record at 10:00:00 with a
            // target of 10:00:00 gives null.
            if (SnapshotTime.after(LogRecord.LogTime))
            {
                if (LastLogRecord == null)
                {
                    // The newest record is already before the time, so there is no later neighbour
                    // to compare with.
                    return LogRecord;
                }

                long lTimeGap1 = SnapshotTime.getTime() - LogRecord.LogTime.getTime();
                long lTimeGap2 = LastLogRecord.LogTime.getTime() - SnapshotTime.getTime();
                if (lTimeGap1 <= lTimeGap2)
                {
                    return LogRecord;
                }
                else
                {
                    return LastLogRecord;
                }
            }
            LastLogRecord = LogRecord;
        }
        return null;
    }

    private static boolean CheckRollbackTime(
        CDPDBG_DISK_GROUP_INFO DiskGroupInfo, 
        Date RollbackTime)
    {
        for (int i=DiskGroupInfo.LogRecords.size()-1; i>=0; i--)
        {
            CDPDBG_LOG_RECORD LogRecord = DiskGroupInfo.LogRecords.get(i);
            // Whole seconds are compared by dividing both millisecond values by 1000; for example
            // 5,300 ms and 5,999 ms both give 5 and match, while 6,000 gives 6. An empty list
            // gives false.
            if (RollbackTime.getTime()/1000 == LogRecord.LogTime.getTime()/1000)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Exact, case-sensitive match against every loaded group; "Data" and "data" count as different
     * names.
     */
    private static boolean IsDiskGroupNameExist(String strDiskGroupName)
    {
        for (int i=0; i<m_DiskGroupArray.size(); i++)
        {
            CDPDBG_DISK_GROUP_INFO DiskGroupInfo = m_DiskGroupArray.get(i);
            if (DiskGroupInfo.DiskGroupName.equals(strDiskGroupName))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Exact string match, so "/a/b" and "/a/b/" count as different paths.
     */
    private static boolean IsDiskGroupPathExist(String strDiskGroupPath)
    {
        for (int i=0; i<m_DiskGroupArray.size(); i++)
        {
            CDPDBG_DISK_GROUP_INFO DiskGroupInfo = m_DiskGroupArray.get(i);
            if (DiskGroupInfo.DiskGroupPath.equals(strDiskGroupPath))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Looks only inside the group with this GUID; an unknown GUID gives false.
     */
    private static boolean IsDiskNameExist(
        String strDiskGroupGuid, 
        String strDiskName)
    {
        for (int i=0; i<m_DiskGroupArray.size(); i++)
        {
            CDPDBG_DISK_GROUP_INFO DiskGroupInfo = m_DiskGroupArray.get(i);
            if (DiskGroupInfo.DiskGroupGuid.equals(strDiskGroupGuid))
            {
                for (int j=0; j<DiskGroupInfo.DiskInfos.size(); j++)
                {
                    CDPDBG_DISK_INFO DiskInfo = DiskGroupInfo.DiskInfos.get(j);
                    if (DiskInfo.DiskName.equals(strDiskName))
                    {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Same rule as IsDiskNameExist, applied to DiskFileName.
     */
    private static boolean IsDiskFileNameExist(
        String strDiskGroupGuid, 
        String strDiskFileName)
    {
        for (int i=0; i<m_DiskGroupArray.size(); i++)
        {
            CDPDBG_DISK_GROUP_INFO DiskGroupInfo = m_DiskGroupArray.get(i);
            if (DiskGroupInfo.DiskGroupGuid.equals(strDiskGroupGuid))
            {
                for (int j=0; j<DiskGroupInfo.DiskInfos.size(); j++)
                {
                    CDPDBG_DISK_INFO DiskInfo = DiskGroupInfo.DiskInfos.get(j);
                    if (DiskInfo.DiskFileName.equals(strDiskFileName))
                    {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Writes one group to DiskGroupInfo_<GUID>.xml in AppPath, replacing any earlier file, with
     * the same element layout as one DiskGroup in MarsCDPServer.xml so ReadDiskGroupInfo can parse
     * it. Only configuration is written: GUIDs, names, path, log policy and disks; snapshots, log
     * records, counters and flags are not. Names and paths pass through EscapeXmlText, while GUIDs
     * and numbers are written as they are.
     */
    private static boolean SaveDiskGroupInfo(CDPDBG_DISK_GROUP_INFO DiskGroupInfo)
    {
        String strXml = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\" ?>\n"+"<MarsCDP>\n";

        strXml = strXml + "  <DiskGroup>\n"+"    <DiskGroupGuid>" + DiskGroupInfo.DiskGroupGuid + "</DiskGroupGuid>\n"+
                          "    <DiskGroupName>" + EscapeXmlText(DiskGroupInfo.DiskGroupName) + "</DiskGroupName>\n"+
                          "    <DiskGroupPath>" + EscapeXmlText(DiskGroupInfo.DiskGroupPath) + "</DiskGroupPath>\n"+
                          "    <LogSize>" + DiskGroupInfo.LogPolicy.LogSize + "</LogSize>\n"+
                          "    <LogKeepTime>" + DiskGroupInfo.LogPolicy.LogKeepTime + "</LogKeepTime>\n"+
                          "    <LogFullOption>" + DiskGroupInfo.LogPolicy.LogFullOption + "</LogFullOption>\n";

        for (int j=0; j<DiskGroupInfo.DiskInfos.size(); j++)
        {
            CDPDBG_DISK_INFO DiskInfo = DiskGroupInfo.DiskInfos.get(j);
            strXml = strXml + "    <Disk>\n"+"      <DiskGuid>" + DiskInfo.DiskGuid + "</DiskGuid>\n"+
                              "      <DiskID>" + DiskInfo.DiskID + "</DiskID>\n"+
                              "      <DiskName>" + EscapeXmlText(DiskInfo.DiskName) + "</DiskName>\n"+
                              "      <DiskFileName>" + EscapeXmlText(DiskInfo.DiskFileName) + "</DiskFileName>\n"+
                              "      <DiskSize>" + DiskInfo.DiskSize + "</DiskSize>\n"+
                              "    </Disk>\n";
        }

        strXml = strXml + "  </DiskGroup>\n";
        strXml = strXml + "</MarsCDP>\n";

        // Named after the GUID, so ReplicateDiskGroup's copy with a new GUID gets its own file,
        // while ReplicateDisk keeps the GUID and overwrites the file it read.
        String strFName = DebugUtility.AppPath + "/DiskGroupInfo_" + DiskGroupInfo.DiskGroupGuid + ".xml";
        // The catch covers opening the file. PrintWriter does not throw from println or close; it
        // only records errors for checkError.
        try
        {
            PrintWriter out = new PrintWriter(new FileWriter(strFName, false));
            out.println(strXml);
            out.close();
            // checkError flushes and reports any error the writer recorded, including one from
            // close, so a failed write returns false here.
            if (out.checkError())
            {
                m_strError = "Save disk group information failed. Write error. File=" + strFName;
                return false;
            }
            return true;
        }
        catch (Exception e)
        {
            m_strError = "Save disk group information failed. " + e.getMessage();
            return false;
        }
    }

    /**
     * Parses one exported group file. Exactly one DiskGroup element is required, every field
     * element must be present, and numbers must parse; any exception becomes null with a message.
     * Runtime fields are reset as for a new group, so an imported group starts stopped with
     * counters at 0 and no snapshots or log records.
     */
    private static CDPDBG_DISK_GROUP_INFO ReadDiskGroupInfo(String strImportFileName)
    {
        try
        {
            XmlConfig xml = new XmlConfig(strImportFileName);
            Element rootNode = xml.getRootNode();
            if (rootNode == null)
            {
                m_strError = "Read disk group information failed. " + xml.getError();
                return null;
            }

            NodeList DiskGroupNodes = xml.GetXmlNodeList(rootNode, "DiskGroup");
            if (DiskGroupNodes == null)
            {
                m_strError = "Read disk group information failed. Node 'DiskGroup' not found.";
                return null;
            }
            // Both zero and several DiskGroup elements are rejected, as a group file holds exactly
            // one group.
            if (DiskGroupNodes.getLength() != 1)
            {
                m_strError = "Read disk group information failed. Node 'DiskGroup' too much.";
                return null;
            }

            Element DiskGroupNode = (Element)DiskGroupNodes.item(0);
            CDPDBG_DISK_GROUP_INFO DiskGroupInfo = new CDPDBG_DISK_GROUP_INFO();
        
            String strText = xml.getXmlNodeString(DiskGroupNode, "DiskGroupGuid");
            if (strText == null)
            {
                m_strError = "Read disk group information failed. Node 'DiskGroupGuid' not found.";
                return null;
            }
            DiskGroupInfo.DiskGroupGuid = strText;

            strText = xml.getXmlNodeString(DiskGroupNode, "DiskGroupName");
            if (strText == null)
            {
                m_strError = "Read disk group information failed. Node 'DiskGroupName' not found.";
                return null;
            }
            DiskGroupInfo.DiskGroupName = strText;

            strText = xml.getXmlNodeString(DiskGroupNode, "DiskGroupPath");
            if (strText == null)
            {
                m_strError = "Read disk group information failed. Node 'DiskGroupPath' not found.";
                return null;
            }
            DiskGroupInfo.DiskGroupPath = strText;

            DiskGroupInfo.TotalDiskSize = 0;
            NodeList DiskNodes = xml.GetXmlNodeList(DiskGroupNode, "Disk");
            if (DiskNodes == null)
            {
                m_strError = "Read disk group information failed. Node 'Disk' not found.";
                return null;
            }
            int nDiskCnt = DiskNodes.getLength();
            for (int j=0; j<nDiskCnt; j++)
            {
                Element DiskNode = (Element)DiskNodes.item(j);
                CDPDBG_DISK_INFO DiskInfo = new CDPDBG_DISK_INFO();
            
                strText = xml.getXmlNodeString(DiskNode, "DiskGuid");
                if (strText == null)
                {
                    m_strError = "Read disk information failed. Node 'DiskGuid' not found.";
                    return null;
                }
                DiskInfo.DiskGuid = strText;

                strText = xml.getXmlNodeString(DiskNode, "DiskID");
                if (strText == null)
                {
                    m_strError = "Read disk information failed. Node 'DiskID' not found.";
                    return null;
                }
                // Long.parseLong throws NumberFormatException for text such as "12a" or an empty
                // value; the catch below turns it into a null return.
                DiskInfo.DiskID = Long.parseLong(strText);

                strText = xml.getXmlNodeString(DiskNode, "DiskName");
                if (strText == null)
                {
                    m_strError = "Read disk information failed. Node 'DiskName' not found.";
                    return null;
                }
                DiskInfo.DiskName = strText;

                strText = xml.getXmlNodeString(DiskNode, "DiskFileName");
                if (strText == null)
                {
                    m_strError = "Read disk information failed. Node 'DiskFileName' not found.";
                    return null;
                }
                DiskInfo.DiskFileName = strText;

                strText = xml.getXmlNodeString(DiskNode, "DiskSize");
                if (strText == null)
                {
                    m_strError = "Read disk information failed. Node 'DiskSize' not found.";
                    return null;
                }
                DiskInfo.DiskSize = Long.parseLong(strText);

                // The file stores no group GUID per disk, so each disk takes it from the enclosing
                // group.
                DiskInfo.DiskGroupGuid = DiskGroupInfo.DiskGroupGuid;
                DiskGroupInfo.DiskInfos.add(DiskInfo);

                // Summed from the stored sizes; two disks of DEFAULT_DISK_SIZE give
                // 107,374,182,400.
                DiskGroupInfo.TotalDiskSize += DiskInfo.DiskSize;
            }

            // A fresh policy object receives the three values read next.
            DiskGroupInfo.LogPolicy = new CDPDBG_LOG_POLICY();

            strText = xml.getXmlNodeString(DiskGroupNode, "LogSize");
            if (strText == null)
            {
                m_strError = "Read disk group information failed. Node 'LogSize' not found.";
                return null;
            }
            DiskGroupInfo.LogPolicy.LogSize = Long.parseLong(strText);

            strText = xml.getXmlNodeString(DiskGroupNode, "LogKeepTime");
            if (strText == null)
            {
                m_strError = "Read disk group information failed. Node 'LogKeepTime' not found.";
                return null;
            }
            DiskGroupInfo.LogPolicy.LogKeepTime = Integer.parseInt(strText);

            strText = xml.getXmlNodeString(DiskGroupNode, "LogFullOption");
            if (strText == null)
            {
                m_strError = "Read disk group information failed. Node 'LogFullOption' not found.";
                return null;
            }
            DiskGroupInfo.LogPolicy.LogFullOption = Integer.parseInt(strText);

            // Runtime state is not in the file, so the group starts stopped, with counters at 0
            // and LastSnapshotTime at load time.
            DiskGroupInfo.CDPStarted = false;
            DiskGroupInfo.LastSnapshotID = 0;
            DiskGroupInfo.LastLogRecordID = 0;
            DiskGroupInfo.LastSnapshotTime = new Date();
            DiskGroupInfo.LastLogSize = 0;
            DiskGroupInfo.RollbackStarted = false;
            DiskGroupInfo.RollbackTaskID = 0;
            DiskGroupInfo.LogFull = false;

            return DiskGroupInfo;
        }
        catch (Exception e)
        {
            m_strError = "Read disk group information failed. Error=" + e.getMessage();
            return null;
        }
    }

    /**
     * Escapes the characters that would break element text in the XML built by the Save methods.
     */
    private static String EscapeXmlText(String strText)
    {
        // String.valueOf turns null into the text "null" instead of throwing. The ampersand is
        // replaced first; otherwise the & inside &lt; and &gt; would be escaped again. Example:
        // "a<b&c" becomes "a&lt;b&amp;c". Quotes are left as they are, which element text allows.
        return String.valueOf(strText).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * Rewrites MarsCDPServer.xml in full from m_DiskGroupArray, one DiskGroup element per group in
     * list order, after each configuration change. Callers that add to the list first and remove
     * on failure depend on this reading the list as it stands. The per-group layout matches
     * SaveDiskGroupInfo, and only configuration fields are written.
     */
    private static boolean SaveDiskGroupArray()
    {
        String strXml = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\" ?>\n"+"<MarsCDP>\n";

        for (int i=0; i<m_DiskGroupArray.size(); i++)
        {
            CDPDBG_DISK_GROUP_INFO DiskGroupInfo = m_DiskGroupArray.get(i);
            strXml = strXml + "  <DiskGroup>\n"+"    <DiskGroupGuid>" + DiskGroupInfo.DiskGroupGuid + "</DiskGroupGuid>\n"+
                              "    <DiskGroupName>" + EscapeXmlText(DiskGroupInfo.DiskGroupName) + "</DiskGroupName>\n"+
                              "    <DiskGroupPath>" + EscapeXmlText(DiskGroupInfo.DiskGroupPath) + "</DiskGroupPath>\n"+
                              "    <LogSize>" + DiskGroupInfo.LogPolicy.LogSize + "</LogSize>\n"+
                              "    <LogKeepTime>" + DiskGroupInfo.LogPolicy.LogKeepTime + "</LogKeepTime>\n"+
                              "    <LogFullOption>" + DiskGroupInfo.LogPolicy.LogFullOption + "</LogFullOption>\n";

            for (int j=0; j<DiskGroupInfo.DiskInfos.size(); j++)
            {
                CDPDBG_DISK_INFO DiskInfo = DiskGroupInfo.DiskInfos.get(j);
                strXml = strXml + "    <Disk>\n"+"      <DiskGuid>" + DiskInfo.DiskGuid + "</DiskGuid>\n"+
                                  "      <DiskID>" + DiskInfo.DiskID + "</DiskID>\n"+
                                  "      <DiskName>" + EscapeXmlText(DiskInfo.DiskName) + "</DiskName>\n"+
                                  "      <DiskFileName>" + EscapeXmlText(DiskInfo.DiskFileName) + "</DiskFileName>\n"+
                                  "      <DiskSize>" + DiskInfo.DiskSize + "</DiskSize>\n"+
                                  "    </Disk>\n";
            }

            strXml = strXml + "  </DiskGroup>\n";
        }
        strXml = strXml + "</MarsCDP>\n";

        String strFName = DebugUtility.AppPath + "/MarsCDPServer.xml";
        try
        {
            PrintWriter out = new PrintWriter(new FileWriter(strFName, false));
            out.println(strXml);
            out.close();
            // Same checkError test as in SaveDiskGroupInfo, turning a recorded write or close
            // error into a false return.
            if (out.checkError())
            {
                m_strError = "Save disk group array failed. Write error. File=" + strFName;
                return false;
            }
            return true;
        }
        catch (Exception e)
        {
            m_strError = "Save disk group array failed. " + e.getMessage();
            return false;
        }
    }

    /**
     * Loads MarsCDPServer.xml at startup, appending each parsed group to m_DiskGroupArray. Groups
     * are not checked for duplicate GUIDs, names or paths. The first missing element or unparsable
     * number ends the load with false, and groups read before it stay in the list.
     */
    private static boolean ReadDiskGroupArray()
    {
        String strFName = DebugUtility.AppPath + "/MarsCDPServer.xml";
        try
        {
            XmlConfig xml = new XmlConfig(strFName);
            Element rootNode = xml.getRootNode();
            if (rootNode == null)
            {
                m_strError = "Read disk group array failed. " + xml.getError();
                return false;
            }

            NodeList DiskGroupNodes = xml.GetXmlNodeList(rootNode, "DiskGroup");
            if (DiskGroupNodes == null)
            {
                m_strError = "Read disk group array failed. Node 'DiskGroup' not found.";
                return false;
            }
            int nDiskGroupCnt = DiskGroupNodes.getLength();
            for (int i=0; i<nDiskGroupCnt; i++)
            {
                Element DiskGroupNode = (Element)DiskGroupNodes.item(i);
                CDPDBG_DISK_GROUP_INFO DiskGroupInfo = new CDPDBG_DISK_GROUP_INFO();
            
                String strText = xml.getXmlNodeString(DiskGroupNode, "DiskGroupGuid");
                if (strText == null)
                {
                    m_strError = "Read disk group array failed. Node 'DiskGroupGuid' not found.";
                    return false;
                }
                DiskGroupInfo.DiskGroupGuid = strText;

                strText = xml.getXmlNodeString(DiskGroupNode, "DiskGroupName");
                if (strText == null)
                {
                    m_strError = "Read disk group array failed. Node 'DiskGroupName' not found.";
                    return false;
                }
                DiskGroupInfo.DiskGroupName = strText;

                strText = xml.getXmlNodeString(DiskGroupNode, "DiskGroupPath");
                if (strText == null)
                {
                    m_strError = "Read disk group array failed. Node 'DiskGroupPath' not found.";
                    return false;
                }
                DiskGroupInfo.DiskGroupPath = strText;

                // TotalDiskSize is rebuilt from the disk sizes below, as the file does not store
                // it.
                DiskGroupInfo.TotalDiskSize = 0;
                NodeList DiskNodes = xml.GetXmlNodeList(DiskGroupNode, "Disk");
                if (DiskNodes == null)
                {
                    m_strError = "Read disk group array failed. Node 'Disk' not found.";
                    return false;
                }
                int nDiskCnt = DiskNodes.getLength();
                for (int j=0; j<nDiskCnt; j++)
                {
                    Element DiskNode = (Element)DiskNodes.item(j);
                    CDPDBG_DISK_INFO DiskInfo = new CDPDBG_DISK_INFO();
                
                    strText = xml.getXmlNodeString(DiskNode, "DiskGuid");
                    if (strText == null)
                    {
                        m_strError = "Read disk group array failed. Node 'DiskGuid' not found.";
                        return false;
                    }
                    DiskInfo.DiskGuid = strText;

                    strText = xml.getXmlNodeString(DiskNode, "DiskID");
                    if (strText == null)
                    {
                        m_strError = "Read disk group array failed. Node 'DiskID' not found.";
                        return false;
                    }
                    DiskInfo.DiskID = Long.parseLong(strText);

                    strText = xml.getXmlNodeString(DiskNode, "DiskName");
                    if (strText == null)
                    {
                        m_strError = "Read disk group array failed. Node 'DiskName' not found.";
                        return false;
                    }
                    DiskInfo.DiskName = strText;

                    strText = xml.getXmlNodeString(DiskNode, "DiskFileName");
                    if (strText == null)
                    {
                        m_strError = "Read disk group array failed. Node 'DiskFileName' not found.";
                        return false;
                    }
                    DiskInfo.DiskFileName = strText;

                    strText = xml.getXmlNodeString(DiskNode, "DiskSize");
                    if (strText == null)
                    {
                        m_strError = "Read disk group array failed. Node 'DiskSize' not found.";
                        return false;
                    }
                    DiskInfo.DiskSize = Long.parseLong(strText);

                    DiskInfo.DiskGroupGuid = DiskGroupInfo.DiskGroupGuid;
                    DiskGroupInfo.DiskInfos.add(DiskInfo);

                    DiskGroupInfo.TotalDiskSize += DiskInfo.DiskSize;
                }

                DiskGroupInfo.LogPolicy = new CDPDBG_LOG_POLICY();

                strText = xml.getXmlNodeString(DiskGroupNode, "LogSize");
                if (strText == null)
                {
                    m_strError = "Read disk group array failed. Node 'LogSize' not found.";
                    return false;
                }
                DiskGroupInfo.LogPolicy.LogSize = Long.parseLong(strText);

                strText = xml.getXmlNodeString(DiskGroupNode, "LogKeepTime");
                if (strText == null)
                {
                    m_strError = "Read disk group array failed. Node 'LogKeepTime' not found.";
                    return false;
                }
                DiskGroupInfo.LogPolicy.LogKeepTime = Integer.parseInt(strText);

                strText = xml.getXmlNodeString(DiskGroupNode, "LogFullOption");
                if (strText == null)
                {
                    m_strError = "Read disk group array failed. Node 'LogFullOption' not found.";
                    return false;
                }
                DiskGroupInfo.LogPolicy.LogFullOption = Integer.parseInt(strText);

                // Runtime state is not in the file, so every group starts stopped with counters at
                // 0 and LastSnapshotTime at load time.
                DiskGroupInfo.CDPStarted = false;
                DiskGroupInfo.LastSnapshotID = 0;
                DiskGroupInfo.LastLogRecordID = 0;
                DiskGroupInfo.LastSnapshotTime = new Date();
                DiskGroupInfo.LastLogSize = 0;
                DiskGroupInfo.RollbackStarted = false;
                DiskGroupInfo.RollbackTaskID = 0;
                DiskGroupInfo.LogFull = false;

                // Added only after all its fields parsed, so a failing group never reaches the
                // list.
                m_DiskGroupArray.add(DiskGroupInfo);
            }
            return true;
        }
        catch (Exception e)
        {
            m_strError = "Read disk group array failed. Error=" + e.getMessage();
            return false;
        }
    }

}
