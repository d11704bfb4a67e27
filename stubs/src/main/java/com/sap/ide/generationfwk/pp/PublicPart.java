/*
 * Small working replacement for the generation framework's public part classes, which no registry
 * serves (see README.md, "stubs/"). Only the members that 004_smart calls; the file format is a
 * plain XML of this project's own (README.md shows it).
 */
package com.sap.ide.generationfwk.pp;

/**
 * A public part: its name, its purpose ("compilation" or "assembly") and its entities.
 */
public class PublicPart {

	private final String mName;
	private final String mPurpose;
	private final Entity[] mEntities;

	PublicPart(String aName, String aPurpose, Entity[] aEntities) {
		mName = aName;
		mPurpose = aPurpose;
		mEntities = aEntities;
	}

	public String getName() {
		return mName;
	}

	public String getPurpose() {
		return mPurpose;
	}

	public Entity[] getEntities() {
		return mEntities;
	}
}
