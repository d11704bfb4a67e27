/*
 * Small working replacement for the code-check framework's response, which no registry serves
 * (see README.md, "stubs/"). Written as <response name=".."><property name=".." value=".."/>
 * <result .../></response>.
 */
package com.sap.tc.jtools.jtci.response;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import com.sap.tc.jtools.util.xml.XMLNode;

public class PerformResponse {

	private final String name;
	private final List<ResultInterface> results = new ArrayList<ResultInterface>();
	private Properties properties = new Properties();

	public PerformResponse(String aName) {
		name = aName;
	}

	public ResultInterface[] getResults() {
		return results.toArray(new ResultInterface[results.size()]);
	}

	public void addResult(ResultInterface aResult) {
		results.add(aResult);
	}

	public void addResults(ResultInterface[] aResults) {
		results.addAll(Arrays.asList(aResults));
	}

	public void setProperties(Properties aProperties) {
		properties = new Properties();
		if (aProperties != null) {
			properties.putAll(aProperties);
		}
	}

	public XMLNode toStructureTree() {
		XMLNode lNode = new XMLNode("response").setAttribute("name", name);
		for (String lName : properties.stringPropertyNames()) {
			lNode.addChild("property").setAttribute("name", lName).setAttribute("value", properties.getProperty(lName));
		}
		for (ResultInterface lResult : results) {
			lNode.addChild(lResult.toStructureTree());
		}
		return lNode;
	}

	public static PerformResponse fromStructureTree(XMLNode aNode) {
		if (!"response".equals(aNode.getName())) { //$NON-NLS-1$
			throw new IllegalArgumentException("not a response: <" + aNode.getName() + ">");
		}
		PerformResponse lResponse = new PerformResponse(aNode.getAttribute("name"));
		for (XMLNode lProperty : aNode.getChildren("property")) {
			lResponse.properties.setProperty(lProperty.getAttribute("name"), lProperty.getAttribute("value"));
		}
		for (XMLNode lResult : aNode.getChildren("result")) {
			lResponse.addResult(Result.fromStructureTree(lResult));
		}
		return lResponse;
	}
}
