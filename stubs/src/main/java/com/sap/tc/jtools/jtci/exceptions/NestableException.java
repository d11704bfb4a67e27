/*
 * Small working replacement for the code-check framework's base exception, which no registry
 * serves (see README.md, "stubs/").
 */
package com.sap.tc.jtools.jtci.exceptions;

public class NestableException extends Exception {

	private static final long serialVersionUID = 1L;

	public NestableException() {
		super();
	}

	public NestableException(String aMessage) {
		super(aMessage);
	}

	public NestableException(String aMessage, Throwable aCause) {
		super(aMessage, aCause);
	}

	public NestableException(Throwable aCause) {
		super(aCause);
	}
}
