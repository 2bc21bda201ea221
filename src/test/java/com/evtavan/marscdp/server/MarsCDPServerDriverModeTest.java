/*
 * Runs MarsCDPServer with debug mode off. Groups are named group<n> and placed at /path<n> from a
 * static counter, so a test reads the counter to know the path of the group it just made. Disks
 * point at one 4096-byte temporary file, so the expected sizes are multiples of 4096. loggingGroup
 * adds disks and starts CDP, which the snapshot, query and rollback tests need before anything is
 * logged.
 */
package com.evtavan.marscdp.server;

import static org.junit.Assert.*;

import com.evtavan.marscdp.server.def.CDP_DISK_GROUP_INFO;
import com.evtavan.marscdp.server.def.CDP_DISK_INFO;
import com.evtavan.marscdp.server.def.CDP_LOG_RECORD;
import com.evtavan.marscdp.server.def.CDP_ROLLBACK_TASK_INFO;
import com.evtavan.marscdp.server.def.CDP_SNAPSHOT_INFO;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;

import org.junit.BeforeClass;
import org.junit.Test;

/** MarsCDPServer with debug mode off, on the stand-in of the driver's library that stubs/install.sh installs. */
public class MarsCDPServerDriverModeTest {
	/**
	 * Filled with 4096 zero bytes and deleted on exit; every disk created on it reports 4096.
	 */
	private static File diskFile;
	/**
	 * Raised by every call to group(), so names and paths never repeat within a run.
	 */
	private static int groups;

	@BeforeClass
	public static void driverMode() throws Exception {
		MarsCDPServer.SetDebugMode(false);
		diskFile = File.createTempFile("disk", ".img");
		diskFile.deleteOnExit();
		Files.write(diskFile.toPath(), new byte[4096]);
	}

	private static String group() {
		groups++;
		String guid = MarsCDPServer.CreateDiskGroup("group" + groups, "/path" + groups);
		assertNotNull(guid);
		return guid;
	}

	private static String loggingGroup(int nDisks) {
		String guid = group();
		for (int i = 0; i < nDisks; i++) {
			MarsCDPServer.CreateDisk(guid, "disk" + i, diskFile.getPath());
		}
		assertTrue(MarsCDPServer.StartCDP(guid, false));
		return guid;
	}

	@Test
	public void diskGroupsAreCreatedListedAndDeleted() {
		int count = MarsCDPServer.GetDiskGroupCount();
		String guid = group();
		assertEquals(count + 1, MarsCDPServer.GetDiskGroupCount());
		// The new group appears at index count, after the groups that were already there.
		assertEquals(guid, MarsCDPServer.GetDiskGroupInfos()[count].DiskGroupGuid);
		CDP_DISK_GROUP_INFO group = MarsCDPServer.GetDiskGroupInfo(guid);
		assertEquals("group" + groups, group.DiskGroupName);
		assertEquals("/path" + groups, group.DiskGroupPath);
		assertTrue(MarsCDPServer.DeleteDiskGroup(guid));
		assertEquals(count, MarsCDPServer.GetDiskGroupCount());
		assertNull(MarsCDPServer.GetDiskGroupInfo(guid));
		// After deletion the lookup returns null and sets this message.
		assertEquals("Snapshot object guid not found!.", MarsCDPServer.GetErrorString());
	}

	@Test
	public void disksBelongToTheirGroup() {
		String guid = group();
		String other = group();
		String diskGuid = MarsCDPServer.CreateDisk(guid, "disk", diskFile.getPath());
		// A disk on a file that does not exist is still created and counted, with size 0, so the
		// group total stays 4096.
		MarsCDPServer.CreateDisk(guid, "missing", "/no/such/file");
		MarsCDPServer.CreateDisk(other, "elsewhere", diskFile.getPath());
		assertEquals(2, MarsCDPServer.GetDiskCount(guid));
		CDP_DISK_INFO[] disks = MarsCDPServer.GetDiskInfos(guid);
		assertEquals(2, disks.length);
		assertEquals(guid, disks[1].DiskGroupGuid);
		assertEquals(4096, MarsCDPServer.GetDiskInfo(diskGuid).DiskSize);
		assertEquals(0, disks[1].DiskSize);
		assertEquals(4096, MarsCDPServer.GetDiskGroupInfo(guid).TotalDiskSize);
		// An unknown group gives null, not an empty array.
		assertNull(MarsCDPServer.GetDiskInfos("unknown"));

		assertTrue(MarsCDPServer.RestoreDiskSignature(diskGuid));
		assertTrue(MarsCDPServer.DeleteDisk(diskGuid));
		assertEquals(1, MarsCDPServer.GetDiskCount(guid));
		assertNull(MarsCDPServer.GetDiskInfo(diskGuid));
		// Once the disk is deleted, restoring its signature fails.
		assertFalse(MarsCDPServer.RestoreDiskSignature(diskGuid));
	}

	@Test
	public void logPolicySendsMinusOneAsZero() {
		String guid = group();
		// 5L << 30 is 5 GB. Here the -1 keep time comes back as 0 instead of keeping the earlier
		// value.
		assertTrue(MarsCDPServer.SetupLogPolicy(guid, 5L << 30, -1, 2));
		CDP_DISK_GROUP_INFO group = MarsCDPServer.GetDiskGroupInfo(guid);
		assertEquals(5L << 30, group.LogPolicy.LogSize);
		assertEquals(0, group.LogPolicy.LogKeepTime);
		assertEquals(2, group.LogPolicy.LogFullOption);
	}

	@Test
	public void exportedGroupIsReplicatedImportedAndMoved() {
		String guid = group();
		// group() has just raised the counter, so this is the path of the group it made.
		String path = "/path" + groups;
		MarsCDPServer.CreateDisk(guid, "disk", diskFile.getPath());
		assertTrue(MarsCDPServer.ExportDiskGroup(guid));
		assertNull(MarsCDPServer.GetDiskGroupInfo(guid));
		// Both changes go into the exported data before any import. The first import returns the
		// original GUID, the second returns the copy with new GUIDs, and a third returns null.
		assertTrue(MarsCDPServer.ReplicateDisk(path, "disk", "renamed"));
		assertTrue(MarsCDPServer.ReplicateDiskGroup(path, "copy"));

		assertEquals(guid, MarsCDPServer.ImportDiskGroup(path));
		String copyGuid = MarsCDPServer.ImportDiskGroup(path);
		assertNotEquals(guid, copyGuid);
		assertEquals("copy", MarsCDPServer.GetDiskGroupInfo(copyGuid).DiskGroupName);
		CDP_DISK_INFO copiedDisk = MarsCDPServer.GetDiskInfos(copyGuid)[0];
		assertEquals("renamed", copiedDisk.DiskName);
		assertNotEquals(MarsCDPServer.GetDiskInfos(guid)[0].DiskGuid, copiedDisk.DiskGuid);
		assertNull(MarsCDPServer.ImportDiskGroup(path));

		assertTrue(MarsCDPServer.ChangeVolumeGroup(path, "/vg/data"));
		// The test expects the path with its slashes dropped, so /vg/data becomes vgdata.
		assertEquals("vgdata", MarsCDPServer.GetDiskGroupInfo(guid).DiskGroupPath);
	}

	@Test
	public void cdpStartsAndStops() {
		String guid = loggingGroup(1);
		assertTrue(MarsCDPServer.GetDiskGroupInfo(guid).CDPStarted);
		assertTrue(MarsCDPServer.StopCDP(guid));
		assertFalse(MarsCDPServer.GetDiskGroupInfo(guid).CDPStarted);
	}

	@Test
	public void snapshotsAreCreatedAndFound() {
		String guid = loggingGroup(2);
		long first = MarsCDPServer.CreateSnapshot(guid, "auto", true, new Date(1000000), "host", 3, true);
		long second = MarsCDPServer.CreateSnapshot(guid, "manual", false, null, "host", 3, false);
		// Snapshot IDs are consecutive. The given Date(1000000) is used as the first snapshot's
		// time, and a null time gives the current time, within 60 s.
		assertEquals(first + 1, second);
		CDP_SNAPSHOT_INFO[] infos = MarsCDPServer.GetSnapshotInfos(guid, null, null);
		assertEquals(new Date(1000000), infos[0].SnapshotTime);
		assertEquals(1, infos[0].SnapshotMode);
		assertEquals(2, infos[1].SnapshotMode);
		assertTrue(infos[1].SnapshotTime.getTime() > System.currentTimeMillis() - 60000);
		// 2 * 8 * 512 = 8192 for the two disks.
		assertEquals(2 * 8 * 512, infos[1].SnapshotSize);
		assertEquals(second, MarsCDPServer.GetSnapshotID(guid, null));
		// The second snapshot's time is now, so the latest snapshot at or before Date(2000000) is
		// the first one.
		assertEquals(first, MarsCDPServer.GetSnapshotID(guid, new Date(2000000)));
		assertEquals(first, MarsCDPServer.GetFirstSnapshotID(guid));
		assertEquals(first, MarsCDPServer.GetZFSSnapshotID(guid, null));
		assertEquals(2, MarsCDPServer.GetSnapshotCount(guid, null, null));
		// The to bound at 1000000 includes the first snapshot, and a from bound of 1000001
		// excludes it.
		assertEquals(1, MarsCDPServer.GetSnapshotCount(guid, null, new Date(1000000)));
		assertEquals(1, MarsCDPServer.GetSnapshotInfos(guid, new Date(1000001), null).length);
	}

	@Test
	public void snapshotAndLogRecordQueriesPage() {
		String guid = loggingGroup(2);
		long first = MarsCDPServer.CreateSnapshot(guid, "s1", false, new Date(1000), "host", 0, true);
		MarsCDPServer.CreateSnapshot(guid, "s2", false, new Date(2000), "host", 0, true);
		MarsCDPServer.CreateSnapshot(guid, "s3", false, new Date(3000), "host", 0, true);

		int handle = MarsCDPServer.OpenSnapshotQuery(guid, -1);
		// Backward pages of 2 give s3 and s2, then s1 alone, so each page's first entry is s3 and
		// then s1; a forward page of 5 returns all three.
		assertEquals("s3", MarsCDPServer.QuerySnapshotInfos(handle, 2, true)[0].SnapshotName);
		assertEquals("s1", MarsCDPServer.QuerySnapshotInfos(handle, 2, true)[0].SnapshotName);
		assertEquals(3, MarsCDPServer.QuerySnapshotInfos(handle, 5, false).length);
		assertTrue(MarsCDPServer.CloseSnapshotQuery(handle));
		assertNull(MarsCDPServer.QuerySnapshotInfos(handle, 1, true));

		// IDs are consecutive, so first + 1 is s2. Reading backward from there gives four records,
		// the first at s2's time of 2000 and each 4096 bytes.
		handle = MarsCDPServer.OpenLogRecordQuery(guid, first + 1);
		CDP_LOG_RECORD[] records = MarsCDPServer.QueryLogRecords(handle, 10, true);
		assertEquals(4, records.length);
		assertEquals(new Date(2000), records[0].LogTime);
		assertEquals(4096, records[0].LogSize);
		assertEquals(2, MarsCDPServer.QueryLogRecords(handle, 2, false).length);
		assertTrue(MarsCDPServer.CloseLogRecordQuery(handle));
	}

	@Test
	public void rollbackRunsUntilCancelled() {
		String guid = loggingGroup(1);
		// A rollback is refused while CDP runs, accepted once it is stopped, and refused again
		// while the first task is running.
		assertEquals(-1, MarsCDPServer.CreateRollbackTask(guid, new Date(1000), 0));
		MarsCDPServer.StopCDP(guid);
		long taskID = MarsCDPServer.CreateRollbackTask(guid, new Date(1000), 2);
		assertTrue(taskID > 0);
		assertEquals(-1, MarsCDPServer.CreateRollbackTask(guid, new Date(1000), 2));
		CDP_ROLLBACK_TASK_INFO task = MarsCDPServer.GetRollbackTaskInfo(guid);
		assertEquals(taskID, task.TaskID);
		assertEquals(1, task.TaskStatus);
		assertEquals(new Date(1000), task.RollbackTime);
		assertEquals(2, task.RollbackTimeOrder);
		// 4096 for the group's one disk.
		assertEquals(4096, task.TotalRollbackSize);
		assertTrue(MarsCDPServer.GetDiskGroupInfo(guid).RollbackStarted);
		assertTrue(MarsCDPServer.CancelRollbackTask(guid));
		assertEquals(4, MarsCDPServer.GetRollbackTaskInfo(guid).TaskStatus);
		assertFalse(MarsCDPServer.CancelRollbackTask(guid));
	}

	@Test
	public void eventsStatusAndVersion() {
		String guid = group();
		// A wait fails until an event is set, and one set satisfies only one wait.
		assertFalse(MarsCDPServer.WaitEvent(guid, 1));
		assertTrue(MarsCDPServer.SetEvent(guid, 1));
		assertTrue(MarsCDPServer.WaitEvent(guid, 1));
		assertFalse(MarsCDPServer.WaitEvent(guid, 1));

		assertTrue(MarsCDPServer.InitCDP(false));
		assertEquals(3, MarsCDPServer.GetCDPStatus());
		// The version must be digits, a dot, then digits with a nonzero first digit.
		assertTrue(MarsCDPServer.GetVersion().matches("\\d+\\.[1-9]\\d*"));
	}

	@Test
	public void refusalMessageReachesGetErrorString() {
		String guid = group();
		// Before CDP starts, a snapshot is refused with -1, and the reason reaches GetErrorString.
		assertEquals(-1, MarsCDPServer.CreateSnapshot(guid, "s", false, null, "host", 0, false));
		assertTrue(MarsCDPServer.GetErrorString().startsWith("Log of snapshot object is not started."));
		assertFalse(MarsCDPServer.StartCDP("unknown", true));
		assertEquals("Snapshot object guid not found. Guid=unknown", MarsCDPServer.GetErrorString());
	}
}
