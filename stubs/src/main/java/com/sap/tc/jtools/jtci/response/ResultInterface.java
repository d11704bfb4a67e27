/*
 * Small working replacement for the code-check framework's result interface, which no registry
 * serves (see README.md, "stubs/").
 */
package com.sap.tc.jtools.jtci.response;

import java.util.Properties;

import com.sap.tc.jtools.jtci.testobject.TestObjectPosition;
import com.sap.tc.jtools.util.xml.XMLNode;

public interface ResultInterface {

	String getTestName();

	int getPriority();

	String getErrorText();

	void setErrorText(String aText);

	TestObjectPosition getResultPosition();

	/** Never null. */
	Properties getErrorParameters();

	XMLNode toStructureTree();
}
