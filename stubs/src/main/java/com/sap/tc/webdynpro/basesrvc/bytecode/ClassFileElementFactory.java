/*
 * Small working replacement for the bytecode library, which no registry serves (see
 * README.md, "stubs/"); it hands reading and writing of class files on to ASM. Only the members
 * that 004_smart calls.
 */
package com.sap.tc.webdynpro.basesrvc.bytecode;

/**
 * Makes every class, field and method that a loader reads; subclasses return their own kinds.
 */
public class ClassFileElementFactory {

	/** the class file version (major.minor) the caller works with; ASM writes each class in its own */
	private final int mMajor;
	private final int mMinor;

	public ClassFileElementFactory(int aMajor, int aMinor) {
		mMajor = aMajor;
		mMinor = aMinor;
	}

	public ClassFile createClassFile(ClassFileLoader aLoader) {
		return new ClassFile(this, aLoader);
	}

	public FieldInfo createField(ClassFile aParent) {
		return new FieldInfo(aParent);
	}

	public MethodInfo createMethod(ClassFile aParent) {
		return new MethodInfo(aParent);
	}

	public String toString() {
		return getClass().getName() + "(" + mMajor + "." + mMinor + ")"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}
}
