/*
 * Small working replacement for the code-check framework's XML parse error, which no registry
 * serves (see README.md, "stubs/").
 */
package com.sap.tc.jtools.util.xml;

public class XMLParseException extends Exception {

	private static final long serialVersionUID = 1L;

	public XMLParseException(String aMessage, Throwable aCause) {
		super(aMessage, aCause);
	}
}
