/*
 * Small working replacement for the code-check framework's result, which no registry serves
 * (see README.md, "stubs/"). Written as <result test=".." object=".." key=".." prio=".."
 * severity=".." message=".."><errortext/><position/><param name=".." value=".."/></result>.
 */
package com.sap.tc.jtools.jtci.response;

import java.util.Properties;

import com.sap.tc.jtools.jtci.testobject.FilePosition;
import com.sap.tc.jtools.jtci.testobject.TestObjectPosition;
import com.sap.tc.jtools.util.xml.XMLNode;

public class Result implements ResultInterface {

	private final String testName;
	private final String objectKey;
	private final String messageKey;
	private final TestObjectPosition position;
	private final int priority;
	private final int severity;
	private final String message;
	private final Properties parameters = new Properties();
	private String errorText;

	public Result(String aTestName, String aObjectKey, String aMessageKey, TestObjectPosition aPosition,
			int aPriority, int aSeverity, String aMessage, Properties aParameters) {
		testName = aTestName;
		objectKey = aObjectKey;
		messageKey = aMessageKey;
		position = aPosition;
		priority = aPriority;
		severity = aSeverity;
		message = aMessage;
		if (aParameters != null) {
			parameters.putAll(aParameters);
		}
	}

	public String getTestName() {
		return testName;
	}

	public int getPriority() {
		return priority;
	}

	public String getErrorText() {
		return errorText == null ? message : errorText;
	}

	public void setErrorText(String aText) {
		errorText = aText;
	}

	public TestObjectPosition getResultPosition() {
		return position;
	}

	public Properties getErrorParameters() {
		return parameters;
	}

	public XMLNode toStructureTree() {
		XMLNode lNode = new XMLNode("result").setAttribute("test", testName).setAttribute("object", objectKey)
				.setAttribute("key", messageKey).setAttribute("prio", priority).setAttribute("severity", severity)
				.setAttribute("message", message);
		if (errorText != null) {
			lNode.addChild("errortext").setText(errorText);
		}
		if (position != null) {
			lNode.addChild(position.toStructureTree());
		}
		for (String lName : parameters.stringPropertyNames()) {
			lNode.addChild("param").setAttribute("name", lName).setAttribute("value", parameters.getProperty(lName));
		}
		return lNode;
	}

	public static Result fromStructureTree(XMLNode aNode) {
		Properties lParameters = new Properties();
		for (XMLNode lParam : aNode.getChildren("param")) {
			lParameters.setProperty(lParam.getAttribute("name"), lParam.getAttribute("value"));
		}
		Result lResult = new Result(aNode.getAttribute("test"), aNode.getAttribute("object"),
				aNode.getAttribute("key"), FilePosition.fromStructureTree(aNode.getChild("position")),
				aNode.getInt("prio", 0), aNode.getInt("severity", 0), aNode.getAttribute("message"), lParameters);
		XMLNode lErrorText = aNode.getChild("errortext");
		if (lErrorText != null) {
			lResult.setErrorText(lErrorText.getText() == null ? "" : lErrorText.getText());
		}
		return lResult;
	}
}
