/*
 * Round-trips each XML bean through its own serialized form and checks that the rebuilt copy
 * serializes to the same text. The roundTrip helper writes a bean with toXMLConstrutor, parses
 * that text into a fresh copy, and returns the copy so that single fields can be checked. The
 * second test checks that tags missing from the input clear fields that were set before parsing.
 */
package com.evtavan.msa.bean;

import static org.junit.Assert.*;

import com.evtavan.xml.XMLParser;

import org.junit.Test;

public class XMLBeanTest {
	private static final String MARKUP_NAME = "<磁带 & \"库\">";

	/**
	 * Comparing the re-serialized text to the first text catches any field that is lost or changed
	 * between writing and reading.
	 */
	private static <T extends IMarsXMLBean> T roundTrip(IMarsXMLBean bean, T copy) {
		String xml = bean.toXMLConstrutor().toString();
		copy.generateByXMLConstructor(new XMLParser(xml));
		assertEquals(xml, copy.toXMLConstrutor().toString());
		return copy;
	}

	@Test
	public void everyBeanRoundTripsThroughXml() {
		CPUInfo cpu = new CPUInfo();
		cpu.id = 3;
		cpu.freq = 2400;
		// 5000000000 is larger than the int maximum of 2147483647, so this checks that the value
		// stays a long through the XML.
		cpu.loadavg_15m = 5000000000L;
		assertEquals(5000000000L, roundTrip(cpu, new CPUInfo()).loadavg_15m);

		PortInformation port = new PortInformation();
		// The name holds angle brackets, an ampersand, quotes and non-ASCII text, so escaping must
		// survive the round trip.
		port.name = MARKUP_NAME;
		port.nubmer = 1001;
		port.full = true;
		port.tapeID = 7;
		PortInformation portCopy = roundTrip(port, new PortInformation());
		assertEquals(MARKUP_NAME, portCopy.name);
		assertTrue(portCopy.full);

		TapeLibraryTypeInformation type = new TapeLibraryTypeInformation();
		type.vendorID = "V";
		type.maxNumberOfSlot = 500;
		// productID is never set, so this checks that an unset string comes back as null.
		assertNull(roundTrip(type, new TapeLibraryTypeInformation()).productID);

		TapeTypeInformation tapeType = new TapeTypeInformation(MARKUP_NAME, 400);
		// The constructor is given 400 and the test expects size to be 400 << 30, which is
		// 429496729600.
		assertEquals(400L << 30, roundTrip(tapeType, new TapeTypeInformation()).size);

		VaultInformation vault = new VaultInformation();
		vault.id = 2;
		vault.name = "";
		vault.numberOfTapes = 12;
		// An empty name must come back as an empty string, not as null.
		assertEquals("", roundTrip(vault, new VaultInformation()).name);

		TapeLibraryInformation library = new TapeLibraryInformation();
		library.name = MARKUP_NAME;
		library.GUID = "G";
		library.numberOfTapes = 4;
		String xml = library.toXMLConstrutor().toString();
		TapeLibraryInformation libraryCopy = new TapeLibraryInformation();
		libraryCopy.generateByXMLConstructor(new XMLParser(xml));
		assertEquals(xml, libraryCopy.toXMLConstrutor().toString());
	}

	@Test
	public void missingTagsReadAsNullAndZero() {
		PortInformation port = new PortInformation();
		port.full = true;
		port.nubmer = 5;
		// The XML has none of the port's tags, so every field set above must be reset.
		port.generateByXMLConstructor(new XMLParser("<Bean><Other>x</Other></Bean>"));
		assertFalse(port.full);
		assertNull(port.name);
		assertEquals(0, port.nubmer);
	}
}
