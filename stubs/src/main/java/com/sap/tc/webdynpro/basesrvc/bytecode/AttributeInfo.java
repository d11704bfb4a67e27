/*
 * Small working replacement for the bytecode library, which no registry serves (see
 * README.md, "stubs/"); it hands reading and writing of class files on to ASM. Only the members
 * that 004_smart calls.
 */
package com.sap.tc.webdynpro.basesrvc.bytecode;

/**
 * A named attribute of a class file or of a code attribute. Its owner removes it by name.
 */
public class AttributeInfo extends AbstractInfo {

	private final String mName;
	private final ClassFile mClassFile;

	public AttributeInfo(String aName, ClassFile aClassFile) {
		mName = aName;
		mClassFile = aClassFile;
	}

	public String getName() {
		return mName;
	}

	/**
	 * Marks the class that holds this attribute as changed.
	 */
	protected void changed() {
		mClassFile.mDirty = true;
	}

	public String toString() {
		return mName;
	}
}
