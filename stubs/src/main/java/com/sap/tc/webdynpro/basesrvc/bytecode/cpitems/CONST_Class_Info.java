/*
 * Small working replacement for the bytecode library, which no registry serves (see
 * README.md, "stubs/"); it hands reading and writing of class files on to ASM. Only the members
 * that 004_smart calls.
 */
package com.sap.tc.webdynpro.basesrvc.bytecode.cpitems;

import com.sap.tc.webdynpro.basesrvc.bytecode.CPItem;

/**
 * A class constant; two of the same class name are equal.
 */
public class CONST_Class_Info extends CPItem {

	private final String mClassName;

	public CONST_Class_Info(String aClassName) {
		mClassName = aClassName;
	}

	/**
	 * @return the dotted class name (an array class keeps its descriptor form, "[La.B;")
	 */
	public String getClassName() {
		return mClassName;
	}

	public boolean equals(Object aOther) {
		return aOther instanceof CONST_Class_Info && mClassName.equals(((CONST_Class_Info) aOther).mClassName);
	}

	public int hashCode() {
		return mClassName.hashCode();
	}

	public String toString() {
		return "class " + mClassName; //$NON-NLS-1$
	}
}
