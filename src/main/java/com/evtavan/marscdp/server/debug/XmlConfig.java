/*
 * Loads an XML file named at construction and reads values from it, reporting failures through a
 * stored message instead of exceptions. A caller first calls getRootNode, which builds a DOM
 * parser, opens and parses the file and returns the document element, or returns null and leaves
 * the reason in the error field. The returned element is then passed to the lookup methods, which
 * search below it by tag name.
 */
package com.evtavan.marscdp.server.debug;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Each call to getRootNode reads the file again, so edits to the file show up on the next call
 * without making a new instance.
 */
public class XmlConfig
{
    /**
     * Holds the message from the latest failure and starts empty; a later successful call does not
     * clear it, so check the return value before reading this.
     */
    protected String m_strError = "";
    protected String m_strConfigFName;

    public XmlConfig(String strConfigFName)
    {
        m_strConfigFName = strConfigFName;
    }

    public String getError()
    {
        return m_strError;
    }

    /**
     * Returns null on any of the three failure points (builder creation, file open, parse), and
     * each one writes its own prefix into m_strError.
     */
    public Element getRootNode()
    {
        // Create the document builder
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        DocumentBuilder builder = null;
        FileInputStream fs;
        try
        {
            builder = factory.newDocumentBuilder();
            // Never resolve external entities
            builder.setEntityResolver(new EntityResolver()
            {
                public InputSource resolveEntity(String publicId, String systemId)
                {
                    return new InputSource(new StringReader(""));
                }
            });
        }
        catch(ParserConfigurationException pce)
        {
            m_strError = "Create document builder error! " + pce.getMessage();
            return null;
        }

        Document doc;
        try
        {
            fs = new FileInputStream(m_strConfigFName);
        }
        catch(FileNotFoundException fnfe)
        {
            m_strError = "Open system parameters file error! " + fnfe.getMessage();
            return null;
        }

        try
        {
            doc = builder.parse(fs);
        }
        catch(IOException ioe)
        {
            m_strError = "Parse xml error! " + ioe.getMessage();
            return null;
        }
        catch(SAXException saxe)
        {
            m_strError = "Parse xml error! " + saxe.getMessage();
            return null;
        }

        Element rootNode = doc.getDocumentElement();

        return rootNode;
    }

    /**
     * getElementsByTagName matches all descendants in document order, not only direct children,
     * and the returned list is live.
     */
    public NodeList GetXmlNodeList(Element parentNode, String strNode)
    {
        NodeList Nodes = parentNode.getElementsByTagName(strNode);
        return Nodes;
    }

    /**
     * Returns null when no descendant has this tag. Otherwise it returns the value of the first
     * match's first child, so <Name>abc</Name> gives "abc".
     */
    public String getXmlNodeString(Element parentNode, String strNode)
    {
        NodeList Nodes = parentNode.getElementsByTagName(strNode);

        if(Nodes.getLength() < 1)
            return null;

        Element childNode = (Element) Nodes.item(0);

        String strValue = null;
        try {
            // An element with no children makes getFirstChild return null, and the caught
            // exception turns that into "". If the first child is an element rather than text,
            // getNodeValue yields null.
            strValue = childNode.getFirstChild().getNodeValue();
        }catch(Exception e){
            return "";
        }
        return strValue;
    }


}
