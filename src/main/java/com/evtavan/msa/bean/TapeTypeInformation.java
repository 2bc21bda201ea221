/*
 * Holds one tape type's id, name and byte capacity. It maps them to and from a Bean XML element
 * whose ID, Name and Size children round-trip through toXMLConstrutor and
 * generateByXMLConstructor.
 */
package com.evtavan.msa.bean;

import com.evtavan.xml.XMLConstructor;
import com.evtavan.xml.XMLParser;

import java.io.Serializable;

public class TapeTypeInformation implements Serializable,IMarsXMLBean {
	
	public TapeTypeInformation ()
	{
		super ();
	}
	public TapeTypeInformation (String tapeTypeName, long sizeGB)
	{
		super ();
		name = tapeTypeName;
		// Converts gigabytes to bytes in long arithmetic, because sizeGB is long and so no int
		// overflow occurs; for example 2 becomes 2147483648.
		size = sizeGB * 1024 * 1024 * 1024;
	}
	@Override
	public String toString ()
	{
		return name;
	}
	/**
	 * 唯一标识。 
	 */
	public int id;
	/**
	 * 磁带类型名称。 
	 */
	public String name;
	/**
	 * 磁带空间大小。<br>磁带容量，单位字节。
	 */
	public long size;
	@Override
	public XMLConstructor toXMLConstrutor ()
	{
		XMLConstructor construtor = new XMLConstructor ("Bean");
		construtor.addNode("ID", this.id);
		construtor.addNode("Name", this.name);
		construtor.addNode("Size", this.size);
		return construtor;
	}
	@Override
	public void generateByXMLConstructor (XMLParser parser)
	{
		// Reads the same paths that toXMLConstrutor writes, so both methods must change together.
		this.id = parser.getIntNodeContent("Bean/ID");
		this.name = parser.getNodeContent("Bean/Name");
		this.size = parser.getLongNodeContent("Bean/Size");
	}
	public int getId ()
	{
		return id;
	}
	public void setId (int id)
	{
		this.id = id;
	}
	public String getName ()
	{
		return name;
	}
	public void setName (String name)
	{
		this.name = name;
	}
	public long getSize ()
	{
		return size;
	}
	public void setSize (long size)
	{
		this.size = size;
	}
	
}
