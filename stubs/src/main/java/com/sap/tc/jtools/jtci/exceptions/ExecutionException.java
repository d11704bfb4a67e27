/*
 * Small working replacement for the code-check framework's error when results cannot be merged, which no registry serves
 * (see README.md, "stubs/").
 */
package com.sap.tc.jtools.jtci.exceptions;

public class ExecutionException extends NestableException {

	private static final long serialVersionUID = 1L;

	public ExecutionException(String aMessage) {
		super(aMessage);
	}

	public ExecutionException(String aMessage, Throwable aCause) {
		super(aMessage, aCause);
	}
}
