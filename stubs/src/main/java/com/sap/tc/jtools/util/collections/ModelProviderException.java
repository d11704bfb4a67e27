/*
 * Small working replacement for the code-check framework's model provider error, which no
 * registry serves (see README.md, "stubs/").
 */
package com.sap.tc.jtools.util.collections;

public class ModelProviderException extends Exception {

	private static final long serialVersionUID = 1L;

	public ModelProviderException(Throwable aCause) {
		super(aCause);
	}
}
