/*
 * Plain stand-in for the code-check framework's version constants, which no registry serves
 * (see README.md, "stubs/"): names this replacement.
 */
package com.sap.tc.jtools.jlint;

public final class Version {

	public static final String VERSION = "stubs-1.0"; //$NON-NLS-1$
	public static final String CHANGELIST = "(no changelist)"; //$NON-NLS-1$

	private Version() {
	}
}
