/*
 * Describes one tape library: identity strings, a first number and a count for its drives, slots,
 * ports and changers, a tape count, and an array of DriveInformation. It has the same
 * toXMLConstrutor and generateByXMLConstructor pair as the IMarsXMLBean classes but does not
 * declare that interface, so it cannot be passed where an IMarsXMLBean is expected. The XML pair
 * covers only the scalar fields, and di is neither written nor read.
 */
package com.evtavan.msa.bean;

import com.evtavan.xml.XMLConstructor;
import com.evtavan.xml.XMLParser;

import java.io.Serializable;

public class TapeLibraryInformation implements Serializable{

	public int id;
	public String name;
	public String vendorID;
	public String productID;
	public String revision;
	public String serialNumber;
	public String GUID;
	
	/**
	 * Each device kind has a first number and a count. The code stores them separately and checks
	 * no relation between them or against numberOfTapes.
	 */
	public int firstDriveNumber;
	public int numberOfDrives;
	public int firstSlotNumber;
	public int numberOfSlots;
	public int firstPortNumber;
	public int numberOfPorts;
	public int firstChangerNumber;
	public int numberOfChangers;
	public int numberOfTapes;
	
	/**
	 * Starts as a zero-length array, so callers can loop over it without a null check until setDi
	 * stores something else.
	 */
	public DriveInformation[] di = new DriveInformation[0];
	
	@Override
	public String toString(){
		return name;
	}
	
	/**
	 * Node names are capitalised forms of the field names (id becomes "ID", firstSlotNumber
	 * becomes "FirstSlotNumber"). Each one must match the path read in generateByXMLConstructor,
	 * or that field comes back unrestored.
	 */
	public XMLConstructor toXMLConstrutor() {
		XMLConstructor bean = new XMLConstructor("Bean");
		bean.addNode("ID", id);
		bean.addNode("Name", name);
		bean.addNode("VendorID", vendorID);
		bean.addNode("ProductID", productID);
		bean.addNode("Revision", revision);
		bean.addNode("SerialNumber", serialNumber);
		bean.addNode("GUID", GUID);
		
		bean.addNode("FirstDriveNumber", firstDriveNumber);
		bean.addNode("NumberOfDrives", numberOfDrives);
		bean.addNode("FirstSlotNumber", firstSlotNumber);
		bean.addNode("NumberOfSlots", numberOfSlots);
		bean.addNode("FirstPortNumber", firstPortNumber);
		bean.addNode("NumberOfPorts", numberOfPorts);
		bean.addNode("FirstChangerNumber", firstChangerNumber);
		bean.addNode("NumberOfChangers", numberOfChangers);
		bean.addNode("NumberOfTapes", numberOfTapes);
		
		return bean;
	}

	/**
	 * Strings are read with getNodeContent and counts with getIntNodeContent. di is left as it
	 * was, so a fresh instance keeps its empty array after reading.
	 */
	public void generateByXMLConstructor(XMLParser bean) {
		id = bean.getIntNodeContent("Bean/ID");
		name = bean.getNodeContent("Bean/Name");
		vendorID = bean.getNodeContent("Bean/VendorID");
		productID = bean.getNodeContent("Bean/ProductID");
		revision = bean.getNodeContent("Bean/Revision");
		serialNumber = bean.getNodeContent("Bean/SerialNumber");
		GUID = bean.getNodeContent("Bean/GUID");
		
		firstDriveNumber = bean.getIntNodeContent("Bean/FirstDriveNumber");
		numberOfDrives = bean.getIntNodeContent("Bean/NumberOfDrives");
		firstSlotNumber = bean.getIntNodeContent("Bean/FirstSlotNumber");
		numberOfSlots = bean.getIntNodeContent("Bean/NumberOfSlots");
		firstPortNumber = bean.getIntNodeContent("Bean/FirstPortNumber");
		numberOfPorts = bean.getIntNodeContent("Bean/NumberOfPorts");
		firstChangerNumber = bean.getIntNodeContent("Bean/FirstChangerNumber");
		numberOfChangers = bean.getIntNodeContent("Bean/NumberOfChangers");
		numberOfTapes = bean.getIntNodeContent("Bean/NumberOfTapes");
	}

	/**
	 * These accessors read and write the public fields directly and add no validation.
	 */
	public int getId() {
		return id;
	}


	public void setId(int id) {
		this.id = id;
	}


	public String getName() {
		return name;
	}


	public void setName(String name) {
		this.name = name;
	}


	public String getVendorID() {
		return vendorID;
	}


	public void setVendorID(String vendorID) {
		this.vendorID = vendorID;
	}


	public String getProductID() {
		return productID;
	}


	public void setProductID(String productID) {
		this.productID = productID;
	}


	public String getRevision() {
		return revision;
	}


	public void setRevision(String revision) {
		this.revision = revision;
	}


	public String getSerialNumber() {
		return serialNumber;
	}


	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}


	public String getGUID() {
		return GUID;
	}


	/**
	 * The parameter is named gUID, so the plain assignment reaches the field without needing this.
	 */
	public void setGUID(String gUID) {
		GUID = gUID;
	}


	public int getFirstDriveNumber() {
		return firstDriveNumber;
	}


	public void setFirstDriveNumber(int firstDriveNumber) {
		this.firstDriveNumber = firstDriveNumber;
	}


	public int getNumberOfDrives() {
		return numberOfDrives;
	}


	public void setNumberOfDrives(int numberOfDrives) {
		this.numberOfDrives = numberOfDrives;
	}


	public int getFirstSlotNumber() {
		return firstSlotNumber;
	}


	public void setFirstSlotNumber(int firstSlotNumber) {
		this.firstSlotNumber = firstSlotNumber;
	}


	public int getNumberOfSlots() {
		return numberOfSlots;
	}


	public void setNumberOfSlots(int numberOfSlots) {
		this.numberOfSlots = numberOfSlots;
	}


	public int getFirstPortNumber() {
		return firstPortNumber;
	}


	public void setFirstPortNumber(int firstPortNumber) {
		this.firstPortNumber = firstPortNumber;
	}


	public int getNumberOfPorts() {
		return numberOfPorts;
	}


	public void setNumberOfPorts(int numberOfPorts) {
		this.numberOfPorts = numberOfPorts;
	}


	public int getFirstChangerNumber() {
		return firstChangerNumber;
	}


	public void setFirstChangerNumber(int firstChangerNumber) {
		this.firstChangerNumber = firstChangerNumber;
	}


	public int getNumberOfChangers() {
		return numberOfChangers;
	}


	public void setNumberOfChangers(int numberOfChangers) {
		this.numberOfChangers = numberOfChangers;
	}


	public int getNumberOfTapes() {
		return numberOfTapes;
	}


	public void setNumberOfTapes(int numberOfTapes) {
		this.numberOfTapes = numberOfTapes;
	}

	/**
	 * Returns the stored array itself, so changes a caller makes to its elements change this
	 * object's drives.
	 */
	public DriveInformation[] getDi() {
		return di;
	}

	/**
	 * Stores the given reference as is; passing null replaces the empty default, and later loops
	 * over di would then fail.
	 */
	public void setDi(DriveInformation[] di) {
		this.di = di;
	}

	

}
