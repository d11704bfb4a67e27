/*
 * Small working replacement for the code-check framework's test message description, which no
 * registry serves (see README.md, "stubs/").
 */
package com.sap.tc.jtools.jtci.test;

public interface ITestMessageDescription {

	String getKey();

	int getPriority();
}
