/*
 * Small working replacement for the bytecode library, which no registry serves (see
 * README.md, "stubs/"); it hands reading and writing of class files on to ASM. Only the members
 * that 004_smart calls.
 */
package com.sap.tc.webdynpro.basesrvc.bytecode.cpitems;

import com.sap.tc.webdynpro.basesrvc.bytecode.MemberInfo;

/**
 * A reference to a field.
 */
public class CONST_FieldRefInfo extends CONST_MemberRefInfo {

	public CONST_FieldRefInfo(CONST_Class_Info aClass, MemberInfo.Signature aSignature) {
		super(aClass, aSignature);
	}
}
