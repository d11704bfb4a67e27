/*
 * Small working replacement for the code-check framework's test set (test configuration), which
 * no registry serves (see README.md, "stubs/"). Written as <testset name=".." version=".."
 * fatalpriolevel=".."><test .../></testset>; the fatal prio level is 0 when the file sets none.
 */
package com.sap.tc.jtools.jtci.test;

import java.util.ArrayList;
import java.util.List;

import com.sap.tc.jtools.jtci.exceptions.BadTreeException;
import com.sap.tc.jtools.util.xml.XMLNode;

public class TestSet {

	private final String name;
	private String version;
	private int fatalPrioLevel;
	private final List<Test> tests = new ArrayList<Test>();

	public TestSet(String aName, Test[] aTests) {
		name = aName;
		for (Test lTest : aTests) {
			tests.add(lTest);
		}
	}

	public TestSet(XMLNode aTree) throws BadTreeException {
		if (aTree == null || !"testset".equals(aTree.getName())) { //$NON-NLS-1$
			throw new BadTreeException("not a test set: " + (aTree == null ? null : "<" + aTree.getName() + ">"));
		}
		name = aTree.getAttribute("name");
		version = aTree.getAttribute("version");
		try {
			fatalPrioLevel = aTree.getInt("fatalpriolevel", 0);
		} catch (NumberFormatException e) {
			throw new BadTreeException("bad fatalpriolevel in test set " + name, e);
		}
		for (XMLNode lTest : aTree.getChildren("test")) {
			tests.add(Test.fromStructureTree(lTest));
		}
	}

	public String getName() {
		return name;
	}

	public String getVersion() {
		return version;
	}

	public int getFatalPrioLevel() {
		return fatalPrioLevel;
	}

	public void setFatalPrioLevel(int aLevel) {
		fatalPrioLevel = aLevel;
	}

	public Test[] getActiveTests() {
		List<Test> lActive = new ArrayList<Test>();
		for (Test lTest : tests) {
			if (lTest.isActive()) {
				lActive.add(lTest);
			}
		}
		return lActive.toArray(new Test[lActive.size()]);
	}

	public Test getTest(String aName) {
		for (Test lTest : tests) {
			if (lTest.getName().equals(aName)) {
				return lTest;
			}
		}
		return null;
	}

	public void addTest(Test aTest) {
		tests.add(aTest);
	}

	public XMLNode toStructureTree() {
		XMLNode lNode = new XMLNode("testset").setAttribute("name", name).setAttribute("version", version)
				.setAttribute("fatalpriolevel", fatalPrioLevel);
		for (Test lTest : tests) {
			lNode.addChild(lTest.toStructureTree());
		}
		return lNode;
	}
}
