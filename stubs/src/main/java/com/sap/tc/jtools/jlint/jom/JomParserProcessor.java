/*
 * Plain stand-in for the code-check framework's source parser, which no registry serves (see
 * README.md, "stubs/"): only the version constant that is logged; nothing is parsed.
 */
package com.sap.tc.jtools.jlint.jom;

public final class JomParserProcessor {

	public static final String JDT_COMPILER_VERSION = "none (stand-in)"; //$NON-NLS-1$

	private JomParserProcessor() {
	}
}
