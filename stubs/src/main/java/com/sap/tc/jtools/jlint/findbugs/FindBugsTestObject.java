/*
 * Plain stand-in for the code-check framework's bridge to a bytecode checker, which no registry
 * serves (see README.md, "stubs/"). The type only; no such objects are created.
 */
package com.sap.tc.jtools.jlint.findbugs;

import com.sap.tc.jtools.jtci.testobject.TestObject;

public interface FindBugsTestObject extends TestObject {
}
