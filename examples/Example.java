/*
 * Walks through the library in four passes and prints each result. The first pass runs a disk
 * group in debug mode until its timer tasks have made a snapshot and at least four log records.
 * The second builds the same kind of group with debug mode off and takes two snapshots by hand.
 * The third creates a vault and three tapes through the Vtl singleton. The last writes a
 * VaultInformation bean to XML and reads it back into a fresh bean. The helpers createGroup, list
 * and removeGroup serve the first two passes, so each of those passes creates, lists and deletes
 * its own group.
 */
import com.evtavan.marscdp.server.MarsCDPServer;
import com.evtavan.marscdp.server.def.CDP_LOG_RECORD;
import com.evtavan.marscdp.server.def.CDP_SNAPSHOT_INFO;
import com.evtavan.msa.bean.VaultInformation;
import com.evtavan.msa.jni.Vtl;
import com.evtavan.xml.XMLParser;

import java.util.ArrayList;

/**
 * A short tour of the library calls, run after the build and stubs/install.sh with
 * java -cp target/classes examples/Example.java
 */
public class Example {
	public static void main(String[] args) throws InterruptedException {
		System.out.println("== Debug backend");
		MarsCDPServer.SetDebugMode(true);
		String group = createGroup();
		MarsCDPServer.StartCDP(group, false);
		// StopCDP sits in a finally block so the group's CDP stops even when the sleep is
		// interrupted; listing and removal run only after that.
		try {
			// The timer tasks write a log record each second and take a snapshot every 5 s.
			while (MarsCDPServer.GetDiskGroupInfo(group).SnapshotCount == 0 || MarsCDPServer.GetDiskGroupInfo(group).LogRecordCount < 4) {
				Thread.sleep(500);
			}
		} finally {
			MarsCDPServer.StopCDP(group);
		}
		list(group);
		removeGroup(group);

		System.out.println("== Driver (stand-in of the CDP driver's library)");
		MarsCDPServer.SetDebugMode(false);
		group = createGroup();
		MarsCDPServer.StartCDP(group, false);
		MarsCDPServer.CreateSnapshot(group, "first", false, null, "localhost", 1, false);
		MarsCDPServer.CreateSnapshot(group, "second", true, null, "localhost", 1, false);
		MarsCDPServer.StopCDP(group);
		list(group);
		removeGroup(group);

		System.out.println("== VTL (stand-in of the VTL library, which keeps all in memory)");
		Vtl vtl = Vtl.getInstance();
		System.out.println("login: " + vtl.userLogin("admin", "admin"));
		int vault = vtl.createVault("Example vault");
		System.out.println("tapes: " + vtl.createTape("EX", "LTO-5", 3, vault, false, false));
		ArrayList<VaultInformation> vaults = new ArrayList<>();
		vtl.getVaults(vaults);
		for (VaultInformation info : vaults) {
			System.out.println("vault " + info.id + " " + info + ": " + info.numberOfTapes + " tapes");
		}

		System.out.println("== Bean XML");
		// vaults.get(0) relies on getVaults having listed the vault created above. The bean's
		// XMLConstructor is rendered to text, and an XMLParser over that text fills the empty
		// bean, so the two printed lines show the fields before and after the round trip.
		String xml = vaults.get(0).toXMLConstrutor().toString();
		VaultInformation copy = new VaultInformation();
		copy.generateByXMLConstructor(new XMLParser(xml));
		System.out.println(xml);
		System.out.println("read back: " + copy.id + " " + copy + " " + copy.numberOfTapes);
	}

	private static String createGroup() {
		String group = MarsCDPServer.CreateDiskGroup("Example", "/example");
		// CreateDiskGroup returns null when it refuses, for example on a name or path already in
		// use, and GetErrorString then holds the reason; throwing here keeps disks from being
		// added to a group that does not exist.
		if (group == null) {
			throw new IllegalStateException(MarsCDPServer.GetErrorString());
		}
		MarsCDPServer.CreateDisk(group, "disk1", "/dev/example1");
		MarsCDPServer.CreateDisk(group, "disk2", "/dev/example2");
		return group;
	}

	private static void list(String group) {
		for (CDP_SNAPSHOT_INFO snapshot : MarsCDPServer.GetSnapshotInfos(group, null, null)) {
			System.out.println("snapshot " + snapshot.SnapshotID + " " + snapshot.SnapshotName + " at " + snapshot.SnapshotTime);
		}
		// A page of the log records from the first snapshot on, toward newer ones.
		int query = MarsCDPServer.OpenLogRecordQuery(group, MarsCDPServer.GetFirstSnapshotID(group));
		for (CDP_LOG_RECORD record : MarsCDPServer.QueryLogRecords(query, 5, false)) {
			System.out.println("log record of disk " + record.DiskID + " at " + record.LogTime + ": " + record.LogSize + " bytes");
		}
		// Closing ends the query; the tests expect a later query on a closed handle to return
		// null.
		MarsCDPServer.CloseLogRecordQuery(query);
	}

	private static void removeGroup(String group) {
		// Every disk is deleted first, so DeleteDiskGroup is called on a group with no disks.
		for (var disk : MarsCDPServer.GetDiskInfos(group)) {
			MarsCDPServer.DeleteDisk(disk.DiskGuid);
		}
		System.out.println("removed: " + MarsCDPServer.DeleteDiskGroup(group));
	}
}
