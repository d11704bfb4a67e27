/*
 * Small working replacement for the code-check framework's error for a tree that does not describe the expected model, which no registry serves
 * (see README.md, "stubs/").
 */
package com.sap.tc.jtools.jtci.exceptions;

public class BadTreeException extends NestableException {

	private static final long serialVersionUID = 1L;

	public BadTreeException(String aMessage) {
		super(aMessage);
	}

	public BadTreeException(String aMessage, Throwable aCause) {
		super(aMessage, aCause);
	}
}
