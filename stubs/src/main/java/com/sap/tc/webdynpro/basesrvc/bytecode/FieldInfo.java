/*
 * Small working replacement for the bytecode library, which no registry serves (see
 * README.md, "stubs/"); it hands reading and writing of class files on to ASM. Only the members
 * that 004_smart calls.
 */
package com.sap.tc.webdynpro.basesrvc.bytecode;

import org.objectweb.asm.Type;
import org.objectweb.asm.tree.FieldNode;

public class FieldInfo extends MemberInfo {

	FieldNode mNode;

	public FieldInfo(ClassFile aClassFile) {
		super(aClassFile);
	}

	public Signature getSignature() {
		return new Signature(mNode.name, mNode.desc);
	}

	/**
	 * @return the field's type name, e.g. "int" or "a/b/C[]"
	 */
	public String getType() {
		return typeName(Type.getType(mNode.desc));
	}
}
