/*
 * Describes one port by name, number, fullness flag and the tape and tape library IDs, and
 * converts it to and from XML through IMarsXMLBean. Both methods use the same "Bean" node names.
 */
package com.evtavan.msa.bean;

import com.evtavan.xml.XMLConstructor;
import com.evtavan.xml.XMLParser;

import java.io.Serializable;

public class PortInformation implements Serializable, IMarsXMLBean {
	public String name;
	/**
	 * The field and its XML node are both spelled "nubmer"/"Nubmer"; renaming either side alone
	 * breaks reading back earlier XML.
	 */
	public int nubmer;
	public boolean full;
	public int tapeID;
	public int tapeLibraryID;
	
	@Override
	public String toString(){
		return name;
	}
	
	public XMLConstructor toXMLConstrutor() {
		XMLConstructor bean = new XMLConstructor("Bean");
		bean.addNode("Name", name);
		bean.addNode("Nubmer", nubmer);
		// The boolean is written as the text "true" or "false".
		bean.addNode("Full", String.valueOf(full));
		bean.addNode("TapeID", tapeID);
		bean.addNode("TapeLibraryID", tapeLibraryID);
		
		return bean;
	}
	
	public void generateByXMLConstructor(XMLParser bean) {
		name = bean.getNodeContent("Bean/Name");
		nubmer = bean.getIntNodeContent("Bean/Nubmer");
		// Boolean.valueOf gives true only for "true" in any letter case; any other text, or null,
		// gives false.
		full = Boolean.valueOf(bean.getNodeContent("Bean/Full"));
		tapeID = bean.getIntNodeContent("Bean/TapeID");
		tapeLibraryID = bean.getIntNodeContent("Bean/TapeLibraryID");
	}
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public int getNubmer() {
		return nubmer;
	}
	public void setNubmer(int nubmer) {
		this.nubmer = nubmer;
	}
	public boolean isFull() {
		return full;
	}
	public void setFull(boolean full) {
		this.full = full;
	}
	public int getTapeID() {
		return tapeID;
	}
	public void setTapeID(int tapeID) {
		this.tapeID = tapeID;
	}
	public int getTapeLibraryID() {
		return tapeLibraryID;
	}
	public void setTapeLibraryID(int tapeLibraryID) {
		this.tapeLibraryID = tapeLibraryID;
	}
}
