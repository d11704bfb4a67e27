/*
 * Small working replacement for the code-check framework's error when the processor cannot start, which no registry serves
 * (see README.md, "stubs/").
 */
package com.sap.tc.jtools.jtci.exceptions;

public class ToolInitializationException extends NestableException {

	private static final long serialVersionUID = 1L;

	public ToolInitializationException(String aMessage) {
		super(aMessage);
	}

	public ToolInitializationException(String aMessage, Throwable aCause) {
		super(aMessage, aCause);
	}
}
