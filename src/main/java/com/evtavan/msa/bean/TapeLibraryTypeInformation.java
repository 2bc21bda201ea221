/*
 * Describes a tape library model by vendor, product and revision, with first numbers for drives,
 * slots, ports and changers and maximum counts for drives, slots and ports. It implements
 * IMarsXMLBean: toXMLConstrutor writes every field under a "Bean" element, and
 * generateByXMLConstructor reads each one back by the matching "Bean/..." path.
 */
package com.evtavan.msa.bean;

import com.evtavan.xml.XMLConstructor;
import com.evtavan.xml.XMLParser;

import java.io.Serializable;

public class TapeLibraryTypeInformation implements Serializable, IMarsXMLBean {
	public int id;
	public String vendorID;
	public String productID;
	public String revision;
	public int firstDriveNumber;
	public int firstSlotNumber;
	public int firstPortNumber;
	public int firstChangerNumber;
	/**
	 * Maximum counts exist only for drives, slots and ports; there is no changer maximum here or
	 * in the XML.
	 */
	public int maxNumberOfDrive;
	public int maxNumberOfSlot;
	public int maxNumberOfPort;
	
	@Override 
	public String toString(){
		return vendorID + " " + productID;
	}
	
	/**
	 * Writes eleven nodes, one per field. The names differ from the field names in case (id
	 * becomes "ID", maxNumberOfDrive becomes "MaxNumberOfDrive"), and generateByXMLConstructor
	 * must use the same spelling.
	 */
	public XMLConstructor toXMLConstrutor() {
		XMLConstructor bean = new XMLConstructor("Bean");
		bean.addNode("ID", id);
		bean.addNode("VendorID", vendorID);
		bean.addNode("ProductID", productID);
		bean.addNode("Revision", revision);
		bean.addNode("FirstDriveNumber", firstDriveNumber);
		bean.addNode("FirstSlotNumber", firstSlotNumber);
		bean.addNode("FirstPortNumber", firstPortNumber);
		bean.addNode("FirstChangerNumber", firstChangerNumber);
		bean.addNode("MaxNumberOfDrive", maxNumberOfDrive);
		bean.addNode("MaxNumberOfSlot", maxNumberOfSlot);
		bean.addNode("MaxNumberOfPort", maxNumberOfPort);
		return bean;
	}

	/**
	 * Reads the four identity strings with getNodeContent and the seven numbers with
	 * getIntNodeContent, in the same order they are written.
	 */
	public void generateByXMLConstructor(XMLParser bean) {
		id = bean.getIntNodeContent("Bean/ID");
		vendorID = bean.getNodeContent("Bean/VendorID");
		productID = bean.getNodeContent("Bean/ProductID");
		revision = bean.getNodeContent("Bean/Revision");
		firstDriveNumber = bean.getIntNodeContent("Bean/FirstDriveNumber");
		firstSlotNumber = bean.getIntNodeContent("Bean/FirstSlotNumber");
		firstPortNumber = bean.getIntNodeContent("Bean/FirstPortNumber");
		firstChangerNumber = bean.getIntNodeContent("Bean/FirstChangerNumber");
		maxNumberOfDrive = bean.getIntNodeContent("Bean/MaxNumberOfDrive");
		maxNumberOfSlot = bean.getIntNodeContent("Bean/MaxNumberOfSlot");
		maxNumberOfPort = bean.getIntNodeContent("Bean/MaxNumberOfPort");
	}

	/**
	 * These accessors read and write the public fields directly and add no checks.
	 */
	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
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

	public int getFirstDriveNumber() {
		return firstDriveNumber;
	}

	public void setFirstDriveNumber(int firstDriveNumber) {
		this.firstDriveNumber = firstDriveNumber;
	}

	public int getFirstSlotNumber() {
		return firstSlotNumber;
	}

	public void setFirstSlotNumber(int firstSlotNumber) {
		this.firstSlotNumber = firstSlotNumber;
	}

	public int getFirstPortNumber() {
		return firstPortNumber;
	}

	public void setFirstPortNumber(int firstPortNumber) {
		this.firstPortNumber = firstPortNumber;
	}

	public int getFirstChangerNumber() {
		return firstChangerNumber;
	}

	public void setFirstChangerNumber(int firstChangerNumber) {
		this.firstChangerNumber = firstChangerNumber;
	}

	public int getMaxNumberOfDrive() {
		return maxNumberOfDrive;
	}

	public void setMaxNumberOfDrive(int maxNumberOfDrive) {
		this.maxNumberOfDrive = maxNumberOfDrive;
	}

	public int getMaxNumberOfSlot() {
		return maxNumberOfSlot;
	}

	public void setMaxNumberOfSlot(int maxNumberOfSlot) {
		this.maxNumberOfSlot = maxNumberOfSlot;
	}

	public int getMaxNumberOfPort() {
		return maxNumberOfPort;
	}

	public void setMaxNumberOfPort(int maxNumberOfPort) {
		this.maxNumberOfPort = maxNumberOfPort;
	}

}
