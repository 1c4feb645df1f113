/*
 * Stand-in for com.engine.core.util.ConfigReader of the Android runtime that once carried the
 * game (not served): reads a feature's settings, an XML text such as
 * <feature><LOGO>a.png;b.png</LOGO><DURATION>3;12</DURATION></feature>.
 */
package com.engine.core.util;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class ConfigReader {

	private final Document doc;

	public ConfigReader(String xml) {
		try {
			doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
		} catch (Exception e) {
			throw new IllegalArgumentException("Bad settings: " + xml, e);
		}
	}

	/** The trimmed text of the first element named key, or null when there is none. */
	public String getValue(String key) {
		NodeList nodes = doc.getElementsByTagName(key);
		return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent().trim();
	}
}
