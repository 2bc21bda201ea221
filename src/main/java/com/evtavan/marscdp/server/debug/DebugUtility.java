package com.evtavan.marscdp.server.debug;

import com.evtavan.marscdp.server.debug.def.CDPDBG_DISK_GROUP_INFO;
import com.evtavan.marscdp.server.debug.def.CDPDBG_DISK_INFO;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

/**
 * Helpers of the debug backend: the folder that holds MarsCDPServer.xml, and new GUIDs, disk IDs,
 * query handles and rollback task IDs.
 */
public class DebugUtility
{
    /**
     * Folder of MarsCDPServer.xml and the DiskGroupInfo_ files. Set by GetAppPath.
     */
    public static String AppPath = "";

    private static long m_lLastDiskID = 0;
    private static int m_nLastQueryHandle = 0;
    private static long m_lLastRollbackTaskID = 0;

    /**
     * Sets AppPath to the folder that the object's class was loaded from: the classes folder, or
     * the folder that holds the jar.
     */
    public static void GetAppPath(Object obj)
    {
        try
        {
            File AppFile = new File(obj.getClass().getProtectionDomain().getCodeSource().getLocation().toURI());
            if (AppFile.isFile())
            {
                AppFile = AppFile.getParentFile();
            }
            AppPath = AppFile.getPath();
        }
        catch (Exception e)
        {
            System.out.println("Get application path failed. " + e.getMessage());
        }
    }

    public static String CreateGuid()
    {
        return UUID.randomUUID().toString().toUpperCase();
    }

    /**
     * Rises above every DiskID of the loaded disks, so IDs read back from MarsCDPServer.xml are
     * never given again.
     */
    public static synchronized long CreateDiskID()
    {
        for (CDPDBG_DISK_GROUP_INFO DiskGroupInfo : DebugManager.GetDiskGroupArray())
        {
            for (CDPDBG_DISK_INFO DiskInfo : DiskGroupInfo.DiskInfos)
            {
                m_lLastDiskID = Math.max(m_lLastDiskID, DiskInfo.DiskID);
            }
        }
        m_lLastDiskID++;
        return m_lLastDiskID;
    }

    /**
     * Starts at 1, since -1 marks a failed open.
     */
    public static synchronized int CreateQueryHandle()
    {
        m_nLastQueryHandle++;
        return m_nLastQueryHandle;
    }

    /**
     * Starts at 1: -1 marks a failure and 0 a group that never had a task.
     */
    public static synchronized long CreateRollbackTaskID()
    {
        m_lLastRollbackTaskID++;
        return m_lLastRollbackTaskID;
    }

    public static String GetLogTimeString(Date LogTime)
    {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        return df.format(LogTime);
    }
}
