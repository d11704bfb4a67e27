/*
 * Small working replacement for the generation framework's public part classes, which no registry
 * serves (see README.md, "stubs/"). Only the members that 004_smart calls; the file format is a
 * plain XML of this project's own (README.md shows it).
 */
package com.sap.ide.generationfwk.pp;

/**
 * A file of a public part entity, e.g. "com/acme/Api.class".
 */
public class File {

	private final String mName;

	File(String aName) {
		mName = aName;
	}

	public String getName() {
		return mName;
	}
}
