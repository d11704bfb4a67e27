/*
 * Small working replacement for the code-check framework's request, which no registry serves
 * (see README.md, "stubs/"). Written as <request name=".."><parameter .../><test .../><source
 * .../></request>.
 */
package com.sap.tc.jtools.jtci.request;

import java.util.ArrayList;
import java.util.List;

import com.sap.tc.jtools.jtci.parameters.ParameterInterface;
import com.sap.tc.jtools.jtci.test.Test;
import com.sap.tc.jtools.jtci.testobject.TestObject;
import com.sap.tc.jtools.util.xml.XMLNode;

public class PerformRequest {

	private final String name;
	private final List<ParameterInterface> parameters = new ArrayList<ParameterInterface>();
	private final List<Test> tests = new ArrayList<Test>();
	private final List<TestObject> sources = new ArrayList<TestObject>();

	public PerformRequest(String aName) {
		name = aName;
	}

	public String getName() {
		return name;
	}

	public void addParameter(ParameterInterface aParameter) {
		parameters.add(aParameter);
	}

	public void addTest(Test aTest) {
		tests.add(aTest);
	}

	public void addSource(TestObject aSource) {
		sources.add(aSource);
	}

	public Test[] getTests() {
		return tests.toArray(new Test[tests.size()]);
	}

	public TestObject[] getSources() {
		return sources.toArray(new TestObject[sources.size()]);
	}

	public XMLNode toStructureTree() {
		XMLNode lNode = new XMLNode("request").setAttribute("name", name);
		for (ParameterInterface lParameter : parameters) {
			lNode.addChild(lParameter.toStructureTree());
		}
		for (Test lTest : tests) {
			lNode.addChild(lTest.toStructureTree());
		}
		for (TestObject lSource : sources) {
			lNode.addChild(lSource.toStructureTree());
		}
		return lNode;
	}
}
