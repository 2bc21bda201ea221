package com.evtavan.xml;

import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Builds an XML document of one root element and a child element per node. toString() gives the
 * document, which XMLParser reads back.
 */
public class XMLConstructor {
	private Document doc;
	private Element root;

	public XMLConstructor(String rootName) {
		try {
			doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		root = doc.createElement(rootName);
		doc.appendChild(root);
	}

	/**
	 * A null value writes no node, so XMLParser reads it back as null.
	 */
	public void addNode(String name, String value) {
		if (value == null) {
			return;
		}
		Element node = doc.createElement(name);
		node.setTextContent(value);
		root.appendChild(node);
	}

	public void addNode(String name, int value) {
		addNode(name, String.valueOf(value));
	}

	public void addNode(String name, long value) {
		addNode(name, String.valueOf(value));
	}

	@Override
	public String toString() {
		try {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			StringWriter writer = new StringWriter();
			transformer.transform(new DOMSource(doc), new StreamResult(writer));
			return writer.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
