/*
 * Contract for beans that write their fields into an XMLConstructor and refill them from an
 * XMLParser.
 */
package com.evtavan.msa.bean;

import com.evtavan.xml.XMLConstructor;
import com.evtavan.xml.XMLParser;

public interface IMarsXMLBean {
	public XMLConstructor toXMLConstrutor();
	public void generateByXMLConstructor(XMLParser bean);
}
