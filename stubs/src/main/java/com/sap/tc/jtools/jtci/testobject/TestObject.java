/*
 * Small working replacement for the code-check framework's test object interface, which no
 * registry serves (see README.md, "stubs/").
 */
package com.sap.tc.jtools.jtci.testobject;

import com.sap.tc.jtools.util.xml.XMLNode;

public interface TestObject {

	/** The number of files (components) the object covers. */
	int getComponentCount();

	XMLNode toStructureTree();
}
