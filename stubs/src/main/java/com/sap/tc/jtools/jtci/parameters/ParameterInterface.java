/*
 * Small working replacement for the code-check framework's parameter interface, which no
 * registry serves (see README.md, "stubs/").
 */
package com.sap.tc.jtools.jtci.parameters;

import com.sap.tc.jtools.util.xml.XMLNode;

public interface ParameterInterface {

	XMLNode toStructureTree();
}
