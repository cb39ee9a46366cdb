package com.fenvavio.config.info;

import com.fenvavio.utils.general.Reporter;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * The target's information list, read from its XML
 */
public class InfolistDB {

	private static final String PLUGIN_ID = "com.fenvavio.config"; //$NON-NLS-1$

	private String name = null;
	private Document document = null;

	/**
	 * Read the information list from its XML
	 * @return true when it could be read
	 */
	public boolean createFromStream(InputStream in, String name) {
		this.name = name;
		try {
			document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
			return true;
		} catch (Exception e) {
			Reporter.log(PLUGIN_ID, name + ": " + e.getMessage(), e); //$NON-NLS-1$
			return false;
		}
	}

	/** @return the name, then a line for each entry with its attributes */
	public String toString() {
		StringBuilder sb = new StringBuilder(String.valueOf(name));
		if (document != null) {
			for (Node node = document.getDocumentElement().getFirstChild(); node != null; node = node.getNextSibling()) {
				if (node instanceof Element) {
					sb.append("\n  ").append(node.getNodeName()); //$NON-NLS-1$
					NamedNodeMap attributes = node.getAttributes();
					for (int i = 0; i < attributes.getLength(); i++) {
						sb.append(' ').append(attributes.item(i));
					}
				}
			}
		}
		return sb.toString();
	}
}
