/*
 * Small working replacement for the element tree of the code-check framework, which no registry
 * serves (see README.md, "stubs/"): a plain element with attributes, child elements and text.
 */
package com.sap.tc.jtools.util.xml;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class XMLNode {

	private final String name;
	private final Map<String, String> attributes = new LinkedHashMap<String, String>();
	private final List<XMLNode> children = new ArrayList<XMLNode>();
	private String text;

	public XMLNode(String aName) {
		name = aName;
	}

	public String getName() {
		return name;
	}

	public Map<String, String> getAttributes() {
		return attributes;
	}

	public String getAttribute(String aName) {
		return attributes.get(aName);
	}

	/** Sets an attribute; a null value leaves it out. */
	public XMLNode setAttribute(String aName, Object aValue) {
		if (aValue != null) {
			attributes.put(aName, String.valueOf(aValue));
		}
		return this;
	}

	public int getInt(String aName, int aDefault) {
		String lValue = attributes.get(aName);
		return lValue == null || lValue.trim().length() == 0 ? aDefault : Integer.parseInt(lValue.trim());
	}

	public XMLNode addChild(XMLNode aChild) {
		children.add(aChild);
		return aChild;
	}

	public XMLNode addChild(String aName) {
		return addChild(new XMLNode(aName));
	}

	public List<XMLNode> getChildren() {
		return children;
	}

	public List<XMLNode> getChildren(String aName) {
		List<XMLNode> lResult = new ArrayList<XMLNode>();
		for (XMLNode lChild : children) {
			if (lChild.name.equals(aName)) {
				lResult.add(lChild);
			}
		}
		return lResult;
	}

	public XMLNode getChild(String aName) {
		List<XMLNode> lList = getChildren(aName);
		return lList.isEmpty() ? null : lList.get(0);
	}

	public String getText() {
		return text;
	}

	public XMLNode setText(String aText) {
		text = aText;
		return this;
	}
}
