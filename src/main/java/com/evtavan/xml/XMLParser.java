package com.evtavan.xml;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Reads a document written by XMLConstructor. Paths name the root and then one child element per
 * step, such as "Bean/Name".
 */
public class XMLParser {
	private Element root;

	public XMLParser(String text) {
		try {
			root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new InputSource(new StringReader(text))).getDocumentElement();
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * Returns null when a step of the path is not there.
	 */
	public String getNodeContent(String path) {
		String[] names = path.split("/");
		if (!root.getTagName().equals(names[0])) {
			return null;
		}
		Element node = root;
		for (int i = 1; i < names.length && node != null; i++) {
			Element next = null;
			for (Node child = node.getFirstChild(); child != null && next == null; child = child.getNextSibling()) {
				if (child instanceof Element && ((Element) child).getTagName().equals(names[i])) {
					next = (Element) child;
				}
			}
			node = next;
		}
		return node == null ? null : node.getTextContent();
	}

	/**
	 * A missing node reads as 0.
	 */
	public int getIntNodeContent(String path) {
		String content = getNodeContent(path);
		return content == null ? 0 : Integer.parseInt(content.trim());
	}

	public long getLongNodeContent(String path) {
		String content = getNodeContent(path);
		return content == null ? 0 : Long.parseLong(content.trim());
	}
}
