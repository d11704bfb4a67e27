/*
 * Small working replacement for the code-check framework's parameter factory, which no registry
 * serves (see README.md, "stubs/"). A parameter is written as
 * <parameter name=".." type="STRING|STRING[]"><value>..</value>...</parameter>.
 */
package com.sap.tc.jtools.jtci.parameters;

import java.util.List;

import com.sap.tc.jtools.util.xml.XMLNode;

public final class ParameterTool {

	public static final String STRING = "STRING"; //$NON-NLS-1$
	public static final String STRING_ARRAY = "STRING[]"; //$NON-NLS-1$

	private ParameterTool() {
	}

	public static ParameterInterface createParameter(String aName, String aType, Object aValue) {
		if (!STRING.equals(aType) && !STRING_ARRAY.equals(aType)) {
			throw new IllegalArgumentException("unknown parameter type " + aType);
		}
		if (aValue != null && !(STRING.equals(aType) ? aValue instanceof String : aValue instanceof String[])) {
			throw new IllegalArgumentException("parameter " + aName + ": value does not fit type " + aType);
		}
		return new Parameter(aName, aType, aValue);
	}

	public static ParameterInterface fromStructureTree(XMLNode aNode) {
		String lType = aNode.getAttribute("type") == null ? STRING : aNode.getAttribute("type");
		List<XMLNode> lValues = aNode.getChildren("value");
		String[] lArray = new String[lValues.size()];
		for (int i = 0; i < lArray.length; i++) {
			lArray[i] = lValues.get(i).getText() == null ? "" : lValues.get(i).getText();
		}
		Object lValue = lArray;
		if (STRING.equals(lType)) {
			lValue = lArray.length > 0 ? lArray[0] : aNode.getAttribute("value");
		}
		return createParameter(aNode.getAttribute("name"), lType, lValue);
	}

	private static final class Parameter implements ParameterInterface {

		private final String name;
		private final String type;
		private final Object value;

		Parameter(String aName, String aType, Object aValue) {
			name = aName;
			type = aType;
			value = aValue;
		}

		public XMLNode toStructureTree() {
			XMLNode lNode = new XMLNode("parameter").setAttribute("name", name).setAttribute("type", type);
			String[] lValues = value instanceof String[] ? (String[]) value
					: value == null ? new String[0] : new String[] { (String) value };
			for (String lValue : lValues) {
				lNode.addChild("value").setText(lValue);
			}
			return lNode;
		}
	}
}
