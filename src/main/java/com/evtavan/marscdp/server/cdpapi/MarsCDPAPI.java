/*
 * Exposes a native CDP library to Java as static methods: the static initializer loads the shared
 * library for the platform, and every IOCTL_ method is declared native. Snapshot objects and
 * partitions are created to get a GUID string, then opened by that GUID to get an int handle. The
 * log, snapshot, rollback and event calls take that handle. Snapshot and index listings work as
 * cursors: open a query at a snapshot ID, fetch batches with a count and a direction, then close
 * the query handle.
 */
package com.evtavan.marscdp.server.cdpapi;

import com.evtavan.marscdp.server.cdpapi.def.CDPAPI_LOG_INDEX_INFO;
import com.evtavan.marscdp.server.cdpapi.def.CDPAPI_LOG_POLICY_INFO;
import com.evtavan.marscdp.server.cdpapi.def.CDPAPI_PARTITION_INFO;
import com.evtavan.marscdp.server.cdpapi.def.CDPAPI_ROLLBACK_TASK_INFO;
import com.evtavan.marscdp.server.cdpapi.def.CDPAPI_SNAPSHOT_INFO;
import com.evtavan.marscdp.server.cdpapi.def.CDPAPI_SNAPSHOT_OBJECT_INFO;

public class MarsCDPAPI {
   /**
    * Read back through GetErrorString; no Java code in this class assigns it.
    */
   public static String m_strError;

   static {
       // The Windows branch only prints and loads no library; elsewhere the JVM data model picks
       // the 64-bit or the default path. Runtime.load needs an absolute path and throws
       // UnsatisfiedLinkError if the file can't be loaded, which fails class initialization so
       // later uses of the class fail too.
       if(System.getProperty("os.name").contains("Windows")) {
    	   System.out.println("init 1");
           System.out.println("this is Windows");
       }else if (System.getProperty("sun.arch.data.model").equals("64")) {
    	   System.out.println("init 222");
    	  Runtime.getRuntime().load("/usr/msa/amd64/libMarsCDPAPI.so");
       } else {
    	   System.out.println("init 3");
    	  Runtime.getRuntime().load("/usr/msa/libMarsCDPAPI.so");
       }
   }

   public static String GetErrorString() {
        return m_strError;
   }

   public static native void IOCTL_SetDriverName(String strDriverName);
   public static native void IOCTL_SetServerParams(String strTFTPServerAddress, int dwTFTPServerPort);
   /**
    * Returns the GUID string that IOCTL_OpenSnapshotObject and IOCTL_CreatePartition take.
    */
   public static native String IOCTL_CreateSnapshotObject(String strObjectName, String strObjectPath);
   /**
    * Turns a snapshot object GUID into the int handle that every dwSnapshotObject parameter
    * expects.
    */
   public static native int IOCTL_OpenSnapshotObject(String strSnapshotObjectGuid);
   public static native boolean IOCTL_DeleteSnapshotObject(int dwSnapshotObject);
   public static native boolean IOCTL_SetupLogPolicy(int dwSnapshotObject, CDPAPI_LOG_POLICY_INFO LogPolicy);
   public static native String IOCTL_ImportSnapshotObject(String strFilename);
   public static native boolean IOCTL_ExportSnapshotObject(int dwSnapshotObject);
   public static native CDPAPI_SNAPSHOT_OBJECT_INFO[] IOCTL_GetSnapshotObject();

   /**
    * Creates a partition under the snapshot object named by its GUID and returns the new
    * partition's GUID for IOCTL_OpenPartition.
    */
   public static native String IOCTL_CreatePartition(String strSnapshotObjectGuid, String strPartitionName, String strPartitionPath);
   /**
    * Turns a partition GUID into the int handle used by the delete and restore calls.
    */
   public static native int IOCTL_OpenPartition(String strPartitionGuid);
   public static native boolean IOCTL_DeletePartition(int dwPartitionObject);
   public static native boolean IOCTL_RestorePartitionSign(int dwPartitionObject);
   public static native CDPAPI_PARTITION_INFO[] IOCTL_GetPartitionInfo();

   public static native boolean IOCTL_ReplicateSnapshotObject(String strObjectPath, String strObjectName);
   public static native boolean IOCTL_ReplicatePartition(String strObjectPath, String strOldPartitionName, String strNewPartitionName);
   public static native boolean IOCTL_ChangeVolumeGroup(String strObjectPath, String strVolumeGroupName);

   public static native boolean IOCTL_StartLog(int dwSnapshotObject, boolean bResume, boolean bStartLog);
   public static native boolean IOCTL_StopLog(int dwSnapshotObject);

   /**
    * On failure callers compare the returned ID with -1, as the debug snapshot task does.
    */
   public static native long IOCTL_CreateSnapshot(int dwSnapshotObject, String strSnapshotName, boolean bSnapshotZFS, long llLogTime, String strAgentHost, long llAgentID, boolean bAutoSnapshot);
   
   public static native long IOCTL_GetSnapshotID(int dwSnapshotObject, long llLogTime);
   public static native long IOCTL_GetFirstSnapshotID(int dwSnapshotObject);
   public static native long IOCTL_GetZFSSnapshotID(int dwSnapshotObject, long llLogTime);
   /**
    * Takes the same start and end log-time range as IOCTL_GetSnapshotInfos.
    */
   public static native int IOCTL_GetSnapshotCount(int dwSnapshotObject, long llStartLogTime, long llEndLogTime);
   public static native CDPAPI_SNAPSHOT_INFO[] IOCTL_GetSnapshotInfos(int dwSnapshotObject, long llStartLogTime, long llEndLogTime);
   /**
    * Returns a query handle positioned at llSnapshotID; it must be closed with
    * IOCTL_CloseSnapshotQuery.
    */
   public static native int IOCTL_OpenSnapshotQuery(int dwSnapshotObject, long llSnapshotID);
   public static native boolean IOCTL_CloseSnapshotQuery(int dwQueryHandle);
   /**
    * Each call asks for dwQueryCount records, reading forward or backward as bQueryForward
    * chooses.
    */
   public static native CDPAPI_SNAPSHOT_INFO[] IOCTL_QuerySnapshotInfo(int dwQueryHandle, int dwQueryCount, boolean bQueryForward);

   /**
    * Same cursor pattern as the snapshot query, but it returns log index records and is closed
    * with IOCTL_CloseIndexQuery.
    */
   public static native int IOCTL_OpenIndexQuery(int dwSnapshotObject, long llSnapshotID);
   public static native boolean IOCTL_CloseIndexQuery(int dwQueryHandle);
   public static native CDPAPI_LOG_INDEX_INFO[] IOCTL_QueryIndexInfo(int dwQueryHandle, int dwQueryCount, boolean bQueryForward);

   /**
    * llRollbackTime and dwRollbackTimeOrder follow CDPAPI_ROLLBACK_TASK_INFO: epoch milliseconds,
    * then order within that second. The cancel and info calls find the task through the snapshot
    * object.
    */
   public static native long IOCTL_CreateRollbackTask(int dwSnapshotObject, long llRollbackTime, int dwRollbackTimeOrder);
   public static native boolean IOCTL_CancelRollbackTask(int dwSnapshotObject);
   public static native CDPAPI_ROLLBACK_TASK_INFO IOCTL_GetRollbackTaskInfo(int dwSnapshotObject);

   public static native boolean IOCTL_WaitEvent(int dwSnapshotObject, int dwEventType);
   public static native boolean IOCTL_SetEvent(int dwSnapshotObject, int dwEventType);

   public static native int IOCTL_GetTraceLevel();
   public static native boolean IOCTL_SetTraceLevel(int dwTraceLevel);
   public static native boolean IOCTL_OpenTraceFile(String strFilename);
   public static native boolean IOCTL_CloseTraceFile();   
   public static native String IOCTL_GetTraceFile();
  
   /**
    * Progress of initialization can be read back through IOCTL_GetCDPStatus against the
    * CDP_STATUS_ codes.
    */
   public static native boolean IOCTL_InitCDP(boolean bInitNtfs);
   public static native int IOCTL_GetCDPStatus();
   public static native int IOCTL_GetVersion();
   /**
    * Returns an int code, kept apart from the m_strError text.
    */
   public static native int IOCTL_GetLastError();
   
}
