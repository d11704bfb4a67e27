/*
 * Small working replacement for the bytecode library, which no registry serves (see
 * README.md, "stubs/"); it hands reading and writing of class files on to ASM. Only the members
 * that 004_smart calls.
 */
package com.sap.tc.webdynpro.basesrvc.bytecode.cpitems;

import com.sap.tc.webdynpro.basesrvc.bytecode.CPItem;
import com.sap.tc.webdynpro.basesrvc.bytecode.MemberInfo;

/**
 * A reference to a field or method of a class; two references of the same kind to the same member
 * are equal.
 */
public abstract class CONST_MemberRefInfo extends CPItem {

	private final CONST_Class_Info mClass;
	private final MemberInfo.Signature mSignature;

	protected CONST_MemberRefInfo(CONST_Class_Info aClass, MemberInfo.Signature aSignature) {
		mClass = aClass;
		mSignature = aSignature;
	}

	public CONST_Class_Info getClassCPItem() {
		return mClass;
	}

	public MemberInfo.Signature getSignature() {
		return mSignature;
	}

	public boolean equals(Object aOther) {
		if (aOther == null || aOther.getClass() != getClass()) {
			return false;
		}
		CONST_MemberRefInfo lOther = (CONST_MemberRefInfo) aOther;
		return mClass.equals(lOther.mClass) && mSignature.equals(lOther.mSignature);
	}

	public int hashCode() {
		return mClass.hashCode() * 31 + mSignature.hashCode();
	}

	public String toString() {
		return getClass().getSimpleName() + " " + mClass.getClassName() + " " + mSignature; //$NON-NLS-1$ //$NON-NLS-2$
	}
}
