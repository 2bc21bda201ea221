/*
 * Exposes a lazily created single instance whose constructor loads the native library on
 * non-Windows hosts, picking the 64-bit or default library path from the JVM data model. The
 * native methods cover login, tape library, drive, tape and vault management. Many of them fill a
 * caller-supplied ArrayList or TapeLibraryInformation and return an int.
 */
package com.evtavan.msa.jni;

import com.evtavan.msa.bean.TapeLibraryInformation;

import java.util.ArrayList;

public class Vtl {
	private static Vtl vtl = null;

	/**
	 * define the constructor
	 * 
	 */
	private Vtl() {
		String osn = System.getProperty("os.name");
		// On Windows the constructor only prints messages and loads no library.
		if (osn.contains("Windows")) {
			System.out.println("init 1");
			System.out.println("this is Windows");
		} else {
			String model = System.getProperty("sun.arch.data.model");
			// A value of "64" selects the amd64 build, and every other value falls back to the
			// library directly under /usr/msa.
			if (model.equals("64")) {
				System.out.println("init 222");
				Runtime.getRuntime().load("/usr/msa/amd64/libvtljni.so");
			} else {
				System.out.println("init 3");
				Runtime.getRuntime().load("/usr/msa/libvtljni.so");
			}
		}

	}

	/**
	 * define the instance of the Class Vtl
	 * 
	 * @return the instance of Vtl
	 * 
	 */
	public static Vtl getInstance() {
		// The constructor, and with it the library load, runs only when no instance has been
		// stored yet.
		if (Vtl.vtl == null) {
			Vtl.vtl = new Vtl();
		}
		return Vtl.vtl;
	}

	public native int getLastError();

	public native int userLogin(String user, String pwd);

	public native int createTapeLibrary(String libraryName,
			int tapeLibraryTypeId, int driveCount, int numberOfStorageElements,
			int numberOfIoElements);

	public native int getTapeLibraryInfo(int tapeLibraryId,
			TapeLibraryInformation library);

	public native int getTapeLibrarysInfo(ArrayList libraries);

	public native int getTapeLibraryDrivesInfo(int tapeLibraryId,
			ArrayList drives);

	public native int getDriveTypes(ArrayList driveTypes);

	public native int getTapeLibraryTypes(ArrayList tapeLibraryTypes);

	/**
	 * Unlike the other operations here, createTape returns a String instead of an int.
	 */
	public native String createTape(String tapeNamePrefix,
			String tapeTypeName, int numberOfTapes, int vault, boolean ltfs,
			boolean spanning);

	public native int getTapesInfo(int inVaultId, int start, int limit,
			ArrayList tapes);

	public native int modifyTapeLibraryElement(int type, int id, int capacity);

	public native int dismountTape(int driveId, int slotId);

	public native int renameDrive(int driveId, int driveAddress,
			String driveName);

	public native int modifyTape(int tapeId, String barcode, boolean ltfs,
			boolean spanning, boolean worm, int vault);

	public native int deleteTape(int inVaultId);

	public native int deleteTapeLibrary(int id);

	public native int getTapeLibraryElementsInfo(int tapeLibraryId,
			ArrayList elements);

	public native int createVault(String vaultName);

	public native int getVaults(ArrayList vaults);

	public native int moveMedia(int tapeId, int slotId, int driveId);

	public native int deleteVault(int vaultId);

	public native int getCPUInfo(ArrayList stat_cpu_list);

	public native int exportTape(int tapeId);

	public native int importTape(String tapeTypeName, String barcode,
			int vaultId);

}
