/*
 * Small working replacement for the code-check framework's XML reader and writer, which no
 * registry serves (see README.md, "stubs/"). Parses into an XMLNode tree and writes it back with
 * the JDK's own XML API.
 */
package com.sap.tc.jtools.util.xml;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public final class XMLTool {

	private XMLTool() {
	}

	public static XMLNode parseStream(InputStream aIn) throws XMLParseException, IOException {
		try {
			DocumentBuilderFactory lFactory = DocumentBuilderFactory.newInstance();
			lFactory.setExpandEntityReferences(false);
			return toNode(lFactory.newDocumentBuilder().parse(aIn).getDocumentElement());
		} catch (SAXException e) {
			throw new XMLParseException(e.getMessage(), e);
		} catch (javax.xml.parsers.ParserConfigurationException e) {
			throw new XMLParseException(e.getMessage(), e);
		}
	}

	private static XMLNode toNode(Element aElement) {
		XMLNode lNode = new XMLNode(aElement.getTagName());
		NamedNodeMap lAttributes = aElement.getAttributes();
		for (int i = 0; i < lAttributes.getLength(); i++) {
			lNode.setAttribute(lAttributes.item(i).getNodeName(), lAttributes.item(i).getNodeValue());
		}
		StringBuilder lText = new StringBuilder();
		NodeList lChildren = aElement.getChildNodes();
		for (int i = 0; i < lChildren.getLength(); i++) {
			Node lChild = lChildren.item(i);
			if (lChild.getNodeType() == Node.ELEMENT_NODE) {
				lNode.addChild(toNode((Element) lChild));
			} else if (lChild.getNodeType() == Node.TEXT_NODE
					|| lChild.getNodeType() == Node.CDATA_SECTION_NODE) {
				lText.append(lChild.getNodeValue());
			}
		}
		if (lNode.getChildren().isEmpty() && lText.length() > 0) {
			lNode.setText(lText.toString());
		}
		return lNode;
	}

	public static void writeDocument(XMLNode aTree, OutputStream aOut) throws IOException {
		try {
			Document lDocument = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			lDocument.appendChild(toElement(lDocument, aTree));
			Transformer lTransformer = TransformerFactory.newInstance().newTransformer();
			lTransformer.setOutputProperty(OutputKeys.INDENT, "yes"); //$NON-NLS-1$
			lTransformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8"); //$NON-NLS-1$
			lTransformer.transform(new DOMSource(lDocument), new StreamResult(aOut));
			aOut.flush();
		} catch (Exception e) {
			if (e instanceof IOException) {
				throw (IOException) e;
			}
			throw new IOException(e);
		}
	}

	private static Element toElement(Document aDocument, XMLNode aNode) {
		Element lElement = aDocument.createElement(aNode.getName());
		for (Map.Entry<String, String> lEntry : aNode.getAttributes().entrySet()) {
			lElement.setAttribute(lEntry.getKey(), lEntry.getValue());
		}
		if (aNode.getText() != null) {
			lElement.appendChild(aDocument.createTextNode(aNode.getText()));
		}
		for (XMLNode lChild : aNode.getChildren()) {
			lElement.appendChild(toElement(aDocument, lChild));
		}
		return lElement;
	}
}
