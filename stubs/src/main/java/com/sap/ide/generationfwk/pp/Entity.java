/*
 * Small working replacement for the generation framework's public part classes, which no registry
 * serves (see README.md, "stubs/"). Only the members that 004_smart calls; the file format is a
 * plain XML of this project's own (README.md shows it).
 */
package com.sap.ide.generationfwk.pp;

/**
 * An entity of a public part, e.g. a Java class: name, type, sub type, package (slash form) and
 * files.
 */
public class Entity {

	private final String mName;
	private final String mType;
	private final String mSubType;
	private final String mPackage;
	private final File[] mFiles;

	Entity(String aName, String aType, String aSubType, String aPackage, File[] aFiles) {
		mName = aName;
		mType = aType;
		mSubType = aSubType;
		mPackage = aPackage;
		mFiles = aFiles;
	}

	public String getName() {
		return mName;
	}

	public String getEntityType() {
		return mType;
	}

	public String getEntitySubType() {
		return mSubType;
	}

	/**
	 * @return the package in slash form, e.g. "com/acme"
	 */
	public String getPackage() {
		return mPackage;
	}

	/**
	 * @return the entity's files, null when it lists none
	 */
	public File[] getFiles() {
		return mFiles;
	}
}
