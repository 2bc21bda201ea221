/*
 * Exercises the Vtl singleton's calls into its loaded native library and Pool's free-space query.
 * The first test logs in, then creates a library, a vault and tapes, then moves a tape. Each later
 * call uses ids returned by earlier calls, so the order of steps matters.
 */
package com.evtavan.msa.jni;

import static org.junit.Assert.*;

import com.evtavan.msa.bean.PortInformation;
import com.evtavan.msa.bean.TapeLibraryInformation;
import com.evtavan.msa.bean.TapeLibraryTypeInformation;
import com.evtavan.msa.bean.VaultInformation;

import java.util.ArrayList;

import org.junit.Test;

/** Vtl and Pool on the stand-in of the VTL library that stubs/install.sh installs. */
public class VtlTest {

	@Test
	public void vtlCallsReachTheLoadedLibrary() {
		Vtl vtl = Vtl.getInstance();
		assertEquals(0, vtl.userLogin("admin", "secret"));

		ArrayList<TapeLibraryTypeInformation> types = new ArrayList<>();
		assertEquals(1, vtl.getTapeLibraryTypes(types));
		// The 10 passed here is the value that getTapeLibraryInfo reports back as numberOfSlots.
		int library = vtl.createTapeLibrary("library", types.get(0).id, 2, 10, 1);
		TapeLibraryInformation info = new TapeLibraryInformation();
		assertEquals(0, vtl.getTapeLibraryInfo(library, info));
		assertEquals("library", info.name);
		assertEquals(10, info.numberOfSlots);

		int vault = vtl.createVault("vault");
		// createTape returns the new barcodes as one comma-separated string, so asking for 2 tapes
		// gives 2 parts.
		String[] barcodes = vtl.createTape("AB", "LTO-5", 2, vault, false, false).split(",");
		assertEquals(2, barcodes.length);
		ArrayList<VaultInformation> vaults = new ArrayList<>();
		assertEquals(1, vtl.getVaults(vaults));
		assertEquals(2, vaults.get(0).numberOfTapes);

		int tape = vtl.importTape("LTO-5", "XY0001", vault);
		assertEquals(0, vtl.moveMedia(tape, 0, info.firstDriveNumber));
		ArrayList<PortInformation> elements = new ArrayList<>();
		assertEquals(13, vtl.getTapeLibraryElementsInfo(library, elements));
		// The tape moved to the first drive is expected at index 10, just past the ten slot
		// elements.
		assertEquals(tape, elements.get(10).tapeID);

		// A failed call returns -1 and leaves a nonzero code that getLastError returns.
		assertEquals(-1, vtl.deleteVault(vault));
		assertNotEquals(0, vtl.getLastError());
	}

	@Test
	public void poolGivesFreeSpaceOnceVtlIsLoaded() {
		// Vtl is fetched first so its library is loaded before Pool is used.
		Vtl.getInstance();
		assertTrue(Pool.getInstance().GetFileSpaceSize("/") > 0);
		// A path that does not exist gives -1 instead of a size.
		assertEquals(-1, Pool.getInstance().GetFileSpaceSize("/no/such/path"));
	}
}
