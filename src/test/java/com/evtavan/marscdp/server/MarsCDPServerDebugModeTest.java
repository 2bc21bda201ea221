/*
 * Runs MarsCDPServer in debug mode against a MarsCDPServer.xml that startDebugMode overwrites with
 * one seeded group of two disks; the original bytes are written back after all tests. The tests
 * share the loaded groups, so helpers give every new group, path and disk a random suffix to avoid
 * the duplicate-name and duplicate-path refusals. recordedGroup builds one stopped group with log
 * records and two manual snapshots, once, for the query and rollback tests to read. waitFor polls
 * because the timer tasks write records and snapshots on their own schedule.
 */
package com.evtavan.marscdp.server;

import static org.junit.Assert.*;

import com.evtavan.marscdp.server.debug.DebugUtility;
import com.evtavan.marscdp.server.debug.XmlConfig;
import com.evtavan.marscdp.server.def.CDP_DISK_GROUP_INFO;
import com.evtavan.marscdp.server.def.CDP_DISK_INFO;
import com.evtavan.marscdp.server.def.CDP_LOG_RECORD;
import com.evtavan.marscdp.server.def.CDP_ROLLBACK_TASK_INFO;
import com.evtavan.marscdp.server.def.CDP_SNAPSHOT_INFO;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class MarsCDPServerDebugModeTest {
	/**
	 * Used for log sizes: 2 GB is accepted, while 101 GB and GB - 1 are refused.
	 */
	private static final long GB = 1024L * 1024 * 1024;
	/**
	 * The random GUID keeps the seeded group apart from any group already in the file, so the
	 * lookup by this GUID finds only the seed.
	 */
	private static final String SEED_GUID = "SEED-" + UUID.randomUUID();
	/**
	 * Set once by recordedGroup and then only read by the tests that use it.
	 */
	private static String recordedGuid;
	/**
	 * The configuration file's bytes before the seed is written; restoreShippedConfig puts them
	 * back.
	 */
	private static byte[] shippedConfig;

	@BeforeClass
	public static void startDebugMode() throws Exception {
		// AppPath must be set before config() is used, because the file lies in that folder.
		DebugUtility.GetAppPath(new DebugUtility());
		shippedConfig = Files.readAllBytes(config().toPath());
		// The seed's two disks have IDs 7 and 9 and sizes 1000 and 2000. The group therefore
		// reports a total of 3000, and the next new disk ID must be above 9.
		String xml = "<MarsCDP><DiskGroup><DiskGroupGuid>" + SEED_GUID + "</DiskGroupGuid>"
				+ "<DiskGroupName>Seed</DiskGroupName><DiskGroupPath>/seed</DiskGroupPath>"
				+ "<LogSize>0</LogSize><LogKeepTime>24</LogKeepTime><LogFullOption>1</LogFullOption>"
				+ disk("D-1", 7, "d1", 1000) + disk("D-2", 9, "d2", 2000) + "</DiskGroup></MarsCDP>";
		Files.write(config().toPath(), xml.getBytes(StandardCharsets.UTF_8));
		// Debug mode is switched on only after the seed is written, because the tests expect the
		// saved groups to be loaded at this point.
		MarsCDPServer.SetDebugMode(true);
	}

	@AfterClass
	public static void restoreShippedConfig() throws Exception {
		Files.write(config().toPath(), shippedConfig);
	}

	private static File config() {
		return new File(DebugUtility.AppPath, "MarsCDPServer.xml");
	}

	/**
	 * Builds one Disk element whose file name is /dev/ followed by the disk name.
	 */
	private static String disk(String guid, long id, String name, long size) {
		return "<Disk><DiskGuid>" + guid + "</DiskGuid><DiskID>" + id + "</DiskID><DiskName>" + name
				+ "</DiskName><DiskFileName>/dev/" + name + "</DiskFileName><DiskSize>" + size + "</DiskSize></Disk>";
	}

	/**
	 * A random suffix keeps names and paths unique across tests and across runs that reuse the
	 * saved file.
	 */
	private static String unique(String prefix) {
		return prefix + UUID.randomUUID();
	}

	private static String groupWithDisks(int nDisks) {
		String guid = MarsCDPServer.CreateDiskGroup(unique("group"), unique("/path"));
		// On failure the assertion shows the refusal reason.
		assertNotNull(MarsCDPServer.GetErrorString(), guid);
		for (int i = 0; i < nDisks; i++) {
			assertNotNull(MarsCDPServer.CreateDisk(guid, "disk" + i, "/dev/disk" + i));
		}
		return guid;
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Polls every 100 ms, up to 300 times, for about 30 s; the final assertion checks once
		// more, so a condition that turns true on the last poll still passes.
		for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
		assertTrue("timed out", condition.getAsBoolean());
	}

	/** Retries while no log record has arrived since the last snapshot, as CreateSnapshot then gives the old ID. */
	private static long manualSnapshot(String guid, String name) throws InterruptedException {
		// A one-element array lets the lambda keep the ID from its latest attempt.
		long[] id = { -1 };
		waitFor(() -> {
			id[0] = MarsCDPServer.CreateSnapshot(guid, name, true, null, "host", 5, false);
			for (CDP_SNAPSHOT_INFO info : MarsCDPServer.GetSnapshotInfos(guid, null, null)) {
				// Both the ID and the name must match, because a repeated ID belongs to the
				// earlier snapshot and carries that snapshot's name.
				if (info.SnapshotID == id[0] && name.equals(info.SnapshotName)) {
					return true;
				}
			}
			return false;
		});
		return id[0];
	}

	/** A stopped group with two disks, log records and two snapshots. */
	private static synchronized String recordedGroup() throws InterruptedException {
		// Guarded by synchronized, so the group is built only once even if tests run in parallel.
		if (recordedGuid == null) {
			String guid = groupWithDisks(2);
			assertTrue(MarsCDPServer.StartCDP(guid, false));
			try {
				manualSnapshot(guid, "first");
				manualSnapshot(guid, "second");
			} finally {
				// Stopping in finally leaves the group stopped even when a snapshot attempt times
				// out.
				assertTrue(MarsCDPServer.StopCDP(guid));
			}
			recordedGuid = guid;
		}
		return recordedGuid;
	}

	@Test
	public void mainPrintsHelloAndTimestampChecks() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true));
		try {
			// System.out is swapped for a buffer during main and restored in finally, so later
			// output is not lost.
			MarsCDPServer.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		String[] lines = buffer.toString().split("\\R");
		assertEquals("Hello", lines[0]);
		assertTrue(lines[1].endsWith(".123456"));
		assertEquals("s1 <= s2", lines[4]);
		assertTrue(lines[5].matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3}"));
		assertEquals("s1 <= s2", lines[8]);
	}

	@Test
	public void debugStartLoadsSavedGroups() {
		CDP_DISK_GROUP_INFO group = MarsCDPServer.GetDiskGroupInfo(SEED_GUID);
		assertEquals("Seed", group.DiskGroupName);
		assertEquals(2, group.DiskCount);
		// 1000 + 2000, the sizes of the two seeded disks.
		assertEquals(3000, group.TotalDiskSize);
		assertEquals(24, group.LogPolicy.LogKeepTime);
		// D-2's DiskID 9 comes straight from the file.
		assertEquals(9, MarsCDPServer.GetDiskInfo("D-2").DiskID);
	}

	@Test
	public void diskGroupsAreCreatedListedAndDeleted() {
		int count = MarsCDPServer.GetDiskGroupCount();
		// The & and < characters in the name and path test that saving escapes them; loading the
		// file with XmlConfig right after checks that it still parses.
		String name = unique("group & <co>");
		String path = unique("/path & <p>");
		String guid = MarsCDPServer.CreateDiskGroup(name, path);
		assertNotNull("the saved file still loads", new XmlConfig(config().getPath()).getRootNode());
		assertEquals(count + 1, MarsCDPServer.GetDiskGroupCount());
		assertEquals(count + 1, MarsCDPServer.GetDiskGroupInfos().length);
		assertEquals(path, MarsCDPServer.GetDiskGroupInfo(guid).DiskGroupPath);

		// A second group with the same name or the same path is refused with null, and the reason
		// names which of the two clashed.
		assertNull(MarsCDPServer.CreateDiskGroup(name, unique("/path")));
		assertEquals("Disk group name already exist. DiskGroupName=" + name, MarsCDPServer.GetErrorString());
		assertNull(MarsCDPServer.CreateDiskGroup(unique("group"), path));
		assertTrue(MarsCDPServer.GetErrorString().startsWith("Disk group path already exist."));

		assertTrue(MarsCDPServer.DeleteDiskGroup(guid));
		assertEquals(count, MarsCDPServer.GetDiskGroupCount());
		assertNull(MarsCDPServer.GetDiskGroupInfo(guid));
	}

	@Test
	public void disksAreCreatedListedAndDeleted() {
		String guid = groupWithDisks(1);
		String diskGuid = MarsCDPServer.CreateDisk(guid, "extra", "/dev/extra");
		assertEquals(2, MarsCDPServer.GetDiskCount(guid));
		assertEquals(2, MarsCDPServer.GetDiskInfos(guid).length);
		CDP_DISK_INFO disk = MarsCDPServer.GetDiskInfo(diskGuid);
		assertEquals("extra", disk.DiskName);
		assertEquals(guid, disk.DiskGroupGuid);
		// 9 is the highest seeded DiskID.
		assertTrue("a disk ID read from MarsCDPServer.xml is not given again", disk.DiskID > 9);
		// A second disk with the same name in the same group is refused.
		assertNull(MarsCDPServer.CreateDisk(guid, "extra", "/dev/other"));

		assertTrue(MarsCDPServer.DeleteDisk(diskGuid));
		assertEquals(1, MarsCDPServer.GetDiskCount(guid));
		assertNull(MarsCDPServer.GetDiskInfo(diskGuid));
	}

	@Test
	public void logPolicyKeepsValuesForMinusOneAndRefusesSizesOutOfRange() {
		String guid = groupWithDisks(1);
		// -1 keeps the current value. The first call sets the size and the full option, and the
		// second sets only the keep time, so the group ends with 2 GB, 48 and 3.
		assertTrue(MarsCDPServer.SetupLogPolicy(guid, 2 * GB, -1, 3));
		assertTrue(MarsCDPServer.SetupLogPolicy(guid, -1, 48, -1));
		CDP_DISK_GROUP_INFO group = MarsCDPServer.GetDiskGroupInfo(guid);
		assertEquals(2 * GB, group.LogPolicy.LogSize);
		assertEquals(48, group.LogPolicy.LogKeepTime);
		assertEquals(3, group.LogPolicy.LogFullOption);

		// 101 GB is above the accepted range and GB - 1 is below it; after both refusals the size
		// is still 2 GB.
		assertFalse(MarsCDPServer.SetupLogPolicy(guid, 101 * GB, -1, -1));
		assertFalse(MarsCDPServer.SetupLogPolicy(guid, GB - 1, -1, -1));
		assertTrue(MarsCDPServer.GetErrorString().startsWith("Invalid log size."));
		assertEquals(2 * GB, MarsCDPServer.GetDiskGroupInfo(guid).LogPolicy.LogSize);
	}

	@Test
	public void exportedGroupIsReplicatedAndImported() throws Exception {
		// The special characters must survive being written to the exported file and read back.
		String guid = MarsCDPServer.CreateDiskGroup(unique("a&b <c>"), unique("/a&b <c>"));
		MarsCDPServer.CreateDisk(guid, "disk0", "/dev/disk0");
		String path = MarsCDPServer.GetDiskGroupInfo(guid).DiskGroupPath;
		String copyName = unique("copy");
		// The exported file is named after the GUID in AppPath; the finally block deletes it and
		// any copy files so the folder stays as it was.
		File exported = new File(DebugUtility.AppPath, "DiskGroupInfo_" + guid + ".xml");
		try {
			assertTrue(MarsCDPServer.ExportDiskGroup(guid));
			assertTrue(exported.isFile());
			// Exporting removes the group from the loaded groups.
			assertNull(MarsCDPServer.GetDiskGroupInfo(guid));

			// ReplicateDisk renames the disk inside the exported file, and the import picks up
			// that new name.
			assertTrue(MarsCDPServer.ReplicateDisk(path, "disk0", "re&named"));
			assertEquals(guid, MarsCDPServer.ImportDiskGroup(path));
			assertEquals("re&named", MarsCDPServer.GetDiskInfos(guid)[0].DiskName);
			// A second import of the same path returns null while the group is loaded again.
			assertNull(MarsCDPServer.ImportDiskGroup(path));

			assertTrue(MarsCDPServer.ReplicateDiskGroup(path, copyName));
			// An unknown path is refused, so exactly one file contains the copy's name.
			assertFalse(MarsCDPServer.ReplicateDiskGroup(unique("/nowhere"), copyName));
			assertEquals(1, copies(copyName).length);
		} finally {
			exported.delete();
			for (File copy : copies(copyName)) {
				copy.delete();
			}
		}
	}

	private static File[] copies(String name) {
		// Matches DiskGroupInfo_ files whose text contains the name; a file that cannot be read
		// counts as no match.
		return new File(DebugUtility.AppPath).listFiles(file -> {
			try {
				return file.getName().startsWith("DiskGroupInfo_")
						&& new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).contains(name);
			} catch (Exception e) {
				return false;
			}
		});
	}

	@Test
	public void runningCdpWritesLogRecordsAndSnapshots() throws Exception {
		String guid = groupWithDisks(2);
		assertTrue(MarsCDPServer.StartCDP(guid, false));
		try {
			assertTrue(MarsCDPServer.GetDiskGroupInfo(guid).CDPStarted);
			// While CDP runs, a second start is refused and no disk can be added.
			assertFalse(MarsCDPServer.StartCDP(guid, false));
			assertNull(MarsCDPServer.CreateDisk(guid, "late", "/dev/late"));
			waitFor(() -> MarsCDPServer.GetDiskGroupInfo(guid).LogRecordCount >= 2
					&& MarsCDPServer.GetDiskGroupInfo(guid).SnapshotCount >= 1);
		} finally {
			assertTrue(MarsCDPServer.StopCDP(guid));
		}
		CDP_DISK_GROUP_INFO group = MarsCDPServer.GetDiskGroupInfo(guid);
		assertFalse(group.CDPStarted);
		// The first snapshot, taken by the timer, has mode 1; the hand-made snapshot in the next
		// test has mode 2.
		assertEquals(1, MarsCDPServer.GetSnapshotInfos(guid, null, null)[0].SnapshotMode);
		// Stopping a group that is already stopped fails and sets the message.
		assertFalse(MarsCDPServer.StopCDP(guid));
		assertTrue(MarsCDPServer.GetErrorString().startsWith("CDP for disk group is not started."));
	}

	@Test
	public void snapshotsAreCreatedAndFound() throws Exception {
		String guid = groupWithDisks(1);
		// A snapshot is refused with -1 before CDP has started.
		assertEquals(-1, MarsCDPServer.CreateSnapshot(guid, "early", false, null, "host", 5, false));
		assertTrue(MarsCDPServer.StartCDP(guid, false));
		long id;
		try {
			id = manualSnapshot(guid, "manual");
		} finally {
			assertTrue(MarsCDPServer.StopCDP(guid));
		}
		CDP_SNAPSHOT_INFO[] infos = MarsCDPServer.GetSnapshotInfos(guid, null, null);
		CDP_SNAPSHOT_INFO manual = infos[infos.length - 1];
		assertEquals(id, manual.SnapshotID);
		assertEquals(2, manual.SnapshotMode);
		assertEquals("host", manual.AgentHost);
		// A null date gives the newest snapshot. Equal from and to bounds count the one snapshot
		// at that time, so both bounds are inclusive. Date(0) is before every snapshot, so it
		// gives -1.
		assertEquals(id, MarsCDPServer.GetSnapshotID(guid, null));
		assertEquals(id, MarsCDPServer.GetZFSSnapshotID(guid, null));
		assertEquals(infos[0].SnapshotID, MarsCDPServer.GetFirstSnapshotID(guid));
		assertEquals(infos.length, MarsCDPServer.GetSnapshotCount(guid, null, null));
		assertEquals(1, MarsCDPServer.GetSnapshotCount(guid, manual.SnapshotTime, manual.SnapshotTime));
		assertEquals(-1, MarsCDPServer.GetSnapshotID(guid, new Date(0)));
	}

	@Test
	public void snapshotQueryPagesForwardAndBackward() throws Exception {
		String guid = recordedGroup();
		CDP_SNAPSHOT_INFO[] all = MarsCDPServer.GetSnapshotInfos(guid, null, null);
		int n = all.length;
		// -1 opens the query at the newest snapshot. With n = 3: a backward page of 1 gives s3,
		// the next backward page gives s2 and s1 in that order, a third gives none, and a forward
		// page of 3 gives s1, s2, s3.
		int handle = MarsCDPServer.OpenSnapshotQuery(guid, -1);
		assertEquals(all[n - 1].SnapshotID, MarsCDPServer.QuerySnapshotInfos(handle, 1, true)[0].SnapshotID);
		CDP_SNAPSHOT_INFO[] older = MarsCDPServer.QuerySnapshotInfos(handle, n, true);
		assertEquals(n - 1, older.length);
		assertEquals(all[0].SnapshotID, older[n - 2].SnapshotID);
		assertEquals(0, MarsCDPServer.QuerySnapshotInfos(handle, 1, true).length);
		CDP_SNAPSHOT_INFO[] newer = MarsCDPServer.QuerySnapshotInfos(handle, n, false);
		assertEquals(n, newer.length);
		assertEquals(all[n - 1].SnapshotID, newer[n - 1].SnapshotID);
		assertTrue(MarsCDPServer.CloseSnapshotQuery(handle));
		// A closed handle returns null and cannot be closed twice; an unknown snapshot ID opens as
		// -1.
		assertNull(MarsCDPServer.QuerySnapshotInfos(handle, 1, true));
		assertFalse(MarsCDPServer.CloseSnapshotQuery(handle));
		assertEquals(-1, MarsCDPServer.OpenSnapshotQuery(guid, 999999));
	}

	@Test
	public void logRecordQueryStartsAtTheSnapshotRecord() throws Exception {
		String guid = recordedGroup();
		CDP_SNAPSHOT_INFO first = MarsCDPServer.GetSnapshotInfos(guid, null, null)[0];
		int handle = MarsCDPServer.OpenLogRecordQuery(guid, first.SnapshotID);
		CDP_LOG_RECORD[] older = MarsCDPServer.QueryLogRecords(handle, 10, true);
		// The backward page starts with the record written at the snapshot's time, 32 KiB in size,
		// and the forward page starts at the same time as the last record of the backward page.
		assertEquals(first.SnapshotTime, older[0].LogTime);
		assertEquals(32 * 1024, older[0].LogSize);
		CDP_LOG_RECORD[] newer = MarsCDPServer.QueryLogRecords(handle, 2, false);
		assertEquals(older[older.length - 1].LogTime, newer[0].LogTime);
		assertTrue(MarsCDPServer.CloseLogRecordQuery(handle));
		assertNull(MarsCDPServer.QueryLogRecords(handle, 1, true));
	}

	@Test
	public void rollbackRunsToALoggedTimeUntilCancelled() throws Exception {
		String guid = recordedGroup();
		// -1 opens at the newest record, whose time is then a valid rollback target.
		int handle = MarsCDPServer.OpenLogRecordQuery(guid, -1);
		Date logTime = MarsCDPServer.QueryLogRecords(handle, 1, true)[0].LogTime;
		MarsCDPServer.CloseLogRecordQuery(handle);

		// Date(0) matches no logged time, so the task is refused with -1 and the message.
		assertEquals(-1, MarsCDPServer.CreateRollbackTask(guid, new Date(0), 0));
		assertTrue(MarsCDPServer.GetErrorString().startsWith("Rollback time for disk group is not valid."));
		long taskID = MarsCDPServer.CreateRollbackTask(guid, logTime, 0);
		assertTrue(taskID > 0);
		try {
			// CDP cannot start while the rollback task runs.
			assertFalse(MarsCDPServer.StartCDP(guid, true));
			// Waits for progress; the status is 1 while the task runs, and after a cancel it is 4
			// and a second cancel fails.
			waitFor(() -> MarsCDPServer.GetRollbackTaskInfo(guid).CurrentRollbackSize > 0);
			CDP_ROLLBACK_TASK_INFO task = MarsCDPServer.GetRollbackTaskInfo(guid);
			assertEquals(taskID, task.TaskID);
			assertEquals(1, task.TaskStatus);
			assertEquals(logTime, task.RollbackTime);
		} finally {
			assertTrue(MarsCDPServer.CancelRollbackTask(guid));
		}
		assertEquals(4, MarsCDPServer.GetRollbackTaskInfo(guid).TaskStatus);
		assertFalse(MarsCDPServer.CancelRollbackTask(guid));
	}
}
