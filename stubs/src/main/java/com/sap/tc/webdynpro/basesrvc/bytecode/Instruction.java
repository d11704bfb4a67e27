/*
 * Small working replacement for the bytecode library, which no registry serves (see
 * README.md, "stubs/"); it hands reading and writing of class files on to ASM. Only the members
 * that 004_smart calls.
 */
package com.sap.tc.webdynpro.basesrvc.bytecode;

import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MultiANewArrayInsnNode;
import org.objectweb.asm.tree.TypeInsnNode;

import com.sap.tc.webdynpro.basesrvc.bytecode.cpitems.CONST_Class_Info;
import com.sap.tc.webdynpro.basesrvc.bytecode.cpitems.CONST_FieldRefInfo;
import com.sap.tc.webdynpro.basesrvc.bytecode.cpitems.CONST_InterfaceMethodRefInfo;
import com.sap.tc.webdynpro.basesrvc.bytecode.cpitems.CONST_MethodRefInfo;

/**
 * One instruction of a method's code, read from ASM's instruction node.
 */
public class Instruction extends AbstractInfo {

	private final AbstractInsnNode mInsn;

	public Instruction(AbstractInsnNode aInsn) {
		mInsn = aInsn;
	}

	/**
	 * @return the constant pool item of the first operand: a field or method reference, a class,
	 *         or null for an instruction without such an operand
	 */
	public CPItem getOperand1AsConstant() {
		if (mInsn instanceof FieldInsnNode) {
			FieldInsnNode lInsn = (FieldInsnNode) mInsn;
			return new CONST_FieldRefInfo(classInfo(lInsn.owner), new MemberInfo.Signature(lInsn.name, lInsn.desc));
		} else if (mInsn instanceof MethodInsnNode) {
			MethodInsnNode lInsn = (MethodInsnNode) mInsn;
			MemberInfo.Signature lSignature = new MemberInfo.Signature(lInsn.name, lInsn.desc);
			return lInsn.itf ? new CONST_InterfaceMethodRefInfo(classInfo(lInsn.owner), lSignature)
					: new CONST_MethodRefInfo(classInfo(lInsn.owner), lSignature);
		} else if (mInsn instanceof TypeInsnNode) {
			return classInfo(((TypeInsnNode) mInsn).desc);
		} else if (mInsn instanceof MultiANewArrayInsnNode) {
			return classInfo(((MultiANewArrayInsnNode) mInsn).desc);
		} else if (mInsn instanceof LdcInsnNode && ((LdcInsnNode) mInsn).cst instanceof Type) {
			Type lType = (Type) ((LdcInsnNode) mInsn).cst;
			if (lType.getSort() == Type.OBJECT || lType.getSort() == Type.ARRAY) {
				return classInfo(lType.getInternalName());
			}
		}
		return null;
	}

	private static CONST_Class_Info classInfo(String aInternalName) {
		return new CONST_Class_Info(aInternalName.replace('/', '.'));
	}
}
