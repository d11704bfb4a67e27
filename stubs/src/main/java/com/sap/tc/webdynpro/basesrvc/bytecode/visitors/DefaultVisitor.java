/*
 * Small working replacement for the bytecode library, which no registry serves (see
 * README.md, "stubs/"); it hands reading and writing of class files on to ASM. Only the members
 * that 004_smart calls.
 */
package com.sap.tc.webdynpro.basesrvc.bytecode.visitors;

import com.sap.tc.webdynpro.basesrvc.bytecode.ClassFile;
import com.sap.tc.webdynpro.basesrvc.bytecode.Instruction;
import com.sap.tc.webdynpro.basesrvc.bytecode.attributes.CodeAttribute;

/**
 * Visits a class's methods' code and a code attribute's instructions, handing the data on.
 */
public class DefaultVisitor<T> {

	public T visit(ClassFile aClassFile, T aData) {
		for (int i = 0; i < aClassFile.getMethodsCount(); i++) {
			aData = aClassFile.getMethod(i).letChildrenAccept(this, aData);
		}
		return aData;
	}

	public T visit(CodeAttribute aCode, T aData) {
		return aCode.letChildrenAccept(this, aData);
	}

	public T visit(Instruction aInstruction, T aData) {
		return aData;
	}
}
