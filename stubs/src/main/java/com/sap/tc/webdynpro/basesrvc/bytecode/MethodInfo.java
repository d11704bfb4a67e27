/*
 * Small working replacement for the bytecode library, which no registry serves (see
 * README.md, "stubs/"); it hands reading and writing of class files on to ASM. Only the members
 * that 004_smart calls.
 */
package com.sap.tc.webdynpro.basesrvc.bytecode;

import org.objectweb.asm.Type;
import org.objectweb.asm.tree.MethodNode;

import com.sap.tc.webdynpro.basesrvc.bytecode.attributes.CodeAttribute;
import com.sap.tc.webdynpro.basesrvc.bytecode.cpitems.CONST_Class_Info;
import com.sap.tc.webdynpro.basesrvc.bytecode.visitors.DefaultVisitor;

public class MethodInfo extends MemberInfo {

	MethodNode mNode;
	/** null for abstract and native methods */
	CodeAttribute mCode;

	public MethodInfo(ClassFile aClassFile) {
		super(aClassFile);
	}

	public Signature getSignature() {
		return new Signature(mNode.name, mNode.desc);
	}

	public int getAccessFlags() {
		return mNode.access;
	}

	public int getExceptionsCount() {
		return mNode.exceptions.size();
	}

	public CONST_Class_Info getException(int aIndex) {
		return new CONST_Class_Info(mNode.exceptions.get(aIndex).replace('/', '.'));
	}

	/**
	 * @return the return type name, e.g. "void", "int" or "a/b/C[]"
	 */
	public String getReturnType() {
		return typeName(Type.getReturnType(mNode.desc));
	}

	public int getArgumentCount() {
		return Type.getArgumentTypes(mNode.desc).length;
	}

	public String getArgumentType(int aIndex) {
		return typeName(Type.getArgumentTypes(mNode.desc)[aIndex]);
	}

	/**
	 * Lets the visitor visit the method's code attribute, if it has one.
	 */
	public <T> T letChildrenAccept(DefaultVisitor<T> aVisitor, T aData) {
		return mCode == null ? aData : aVisitor.visit(mCode, aData);
	}
}
