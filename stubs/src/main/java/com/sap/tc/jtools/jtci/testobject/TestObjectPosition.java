/*
 * Small working replacement for the code-check framework's result position interface, which no
 * registry serves (see README.md, "stubs/").
 */
package com.sap.tc.jtools.jtci.testobject;

import com.sap.tc.jtools.util.xml.XMLNode;

public interface TestObjectPosition {

	XMLNode toStructureTree();
}
