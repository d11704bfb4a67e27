/*
 * Small working replacement for the code-check framework's set of test descriptions, which no
 * registry serves (see README.md, "stubs/"). Written as <tests><test name=".."
 * description=".."/></tests>.
 */
package com.sap.tc.jtools.jlint;

import java.util.LinkedHashMap;
import java.util.Map;

import com.sap.tc.jtools.util.xml.XMLNode;

public class TestDescriptionSet {

	private final Map<String, String> descriptions = new LinkedHashMap<String, String>();

	public TestDescriptionSet(Map<String, String> aDescriptions) {
		descriptions.putAll(aDescriptions);
	}

	public TestDescriptionSet(XMLNode aTree) {
		for (XMLNode lTest : aTree.getChildren("test")) {
			descriptions.put(lTest.getAttribute("name"), lTest.getAttribute("description"));
		}
	}

	/** Test name to description. */
	public Map<String, String> getDescriptions() {
		return descriptions;
	}

	public XMLNode toStructureTree() {
		XMLNode lNode = new XMLNode("tests");
		for (Map.Entry<String, String> lEntry : descriptions.entrySet()) {
			lNode.addChild("test").setAttribute("name", lEntry.getKey()).setAttribute("description", lEntry.getValue());
		}
		return lNode;
	}
}
