/*
 * Holds one vault's id, name and tape count. It maps them to and from a Bean XML element with ID,
 * Name and NumberOfTapes children.
 */
package com.evtavan.msa.bean;

import com.evtavan.xml.XMLConstructor;
import com.evtavan.xml.XMLParser;

import java.io.Serializable;

public class VaultInformation implements Serializable,IMarsXMLBean {
	/**
	 * 唯一标识。 
	 */
	public int id;
	/**
	 * 小仓库名称。 
	 */
	public String name;
	/**
	 * 小仓库下磁带数量。 
	 */
	public int numberOfTapes;
	public VaultInformation ()
	{
		super ();
	}
	@Override
	public String toString ()
	{
		// Returns the name, which is null for an instance built by the no-argument constructor
		// until it is set or parsed.
		return name;
	}
	@Override
	public XMLConstructor  toXMLConstrutor ()
	{
		XMLConstructor construtor = new XMLConstructor("Bean");
		construtor.addNode("ID", this.id);
		construtor.addNode("Name", this.name);
		construtor.addNode("NumberOfTapes", this.numberOfTapes);
		return construtor;
	}
	@Override
	public void generateByXMLConstructor (XMLParser parser)
	{
		// Child paths start with Bean/ to match the root element name that toXMLConstrutor passes
		// to XMLConstructor.
		this.id = parser.getIntNodeContent("Bean/ID");
		this.name = parser.getNodeContent("Bean/Name");
		this.numberOfTapes = parser.getIntNodeContent("Bean/NumberOfTapes");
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
	public int getNumberOfTapes ()
	{
		return numberOfTapes;
	}
	public void setNumberOfTapes (int numberOfTapes)
	{
		this.numberOfTapes = numberOfTapes;
	}
	
}
