/*
 * Small working replacement for the code-check framework's configured test, which no registry
 * serves (see README.md, "stubs/"). Written as <test name=".." active="true|false"><parameter
 * .../><message key=".." prio=".."/></test>.
 */
package com.sap.tc.jtools.jtci.test;

import java.util.ArrayList;
import java.util.List;

import com.sap.tc.jtools.jtci.exceptions.BadTreeException;
import com.sap.tc.jtools.jtci.parameters.ParameterInterface;
import com.sap.tc.jtools.jtci.parameters.ParameterTool;
import com.sap.tc.jtools.util.xml.XMLNode;

public class Test {

	private final String name;
	private final ParameterInterface[] parameters;
	private final List<ITestMessageDescription> messages = new ArrayList<ITestMessageDescription>();
	private boolean active = true;

	public Test(String aName, ParameterInterface[] aParameters) {
		name = aName;
		parameters = aParameters == null ? new ParameterInterface[0] : aParameters;
	}

	public String getName() {
		return name;
	}

	public ITestMessageDescription[] getMessages() {
		return messages.toArray(new ITestMessageDescription[messages.size()]);
	}

	public boolean isActive() {
		return active;
	}

	public XMLNode toStructureTree() {
		XMLNode lNode = new XMLNode("test").setAttribute("name", name).setAttribute("active", active);
		for (ParameterInterface lParameter : parameters) {
			lNode.addChild(lParameter.toStructureTree());
		}
		for (ITestMessageDescription lMessage : messages) {
			lNode.addChild("message").setAttribute("key", lMessage.getKey()).setAttribute("prio",
					lMessage.getPriority());
		}
		return lNode;
	}

	public static Test fromStructureTree(XMLNode aNode) throws BadTreeException {
		String lName = aNode.getAttribute("name");
		if (lName == null || lName.trim().length() == 0) {
			throw new BadTreeException("<test> without name");
		}
		try {
			List<ParameterInterface> lParameters = new ArrayList<ParameterInterface>();
			for (XMLNode lParameter : aNode.getChildren("parameter")) {
				lParameters.add(ParameterTool.fromStructureTree(lParameter));
			}
			Test lTest = new Test(lName.trim(), lParameters.toArray(new ParameterInterface[lParameters.size()]));
			lTest.active = !"false".equalsIgnoreCase(aNode.getAttribute("active")); //$NON-NLS-1$
			for (XMLNode lMessage : aNode.getChildren("message")) {
				lTest.messages.add(new MessageDescription(lMessage.getAttribute("key"), lMessage.getInt("prio", 3)));
			}
			return lTest;
		} catch (RuntimeException e) {
			throw new BadTreeException("bad <test> " + lName + ": " + e.getMessage(), e);
		}
	}

	private static final class MessageDescription implements ITestMessageDescription {

		private final String key;
		private final int priority;

		MessageDescription(String aKey, int aPriority) {
			key = aKey;
			priority = aPriority;
		}

		public String getKey() {
			return key;
		}

		public int getPriority() {
			return priority;
		}
	}
}
