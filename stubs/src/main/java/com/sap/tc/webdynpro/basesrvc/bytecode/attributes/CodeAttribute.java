/*
 * Small working replacement for the bytecode library, which no registry serves (see
 * README.md, "stubs/"); it hands reading and writing of class files on to ASM. Only the members
 * that 004_smart calls.
 */
package com.sap.tc.webdynpro.basesrvc.bytecode.attributes;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.LineNumberNode;
import org.objectweb.asm.tree.MethodNode;

import com.sap.tc.webdynpro.basesrvc.bytecode.AttributeInfo;
import com.sap.tc.webdynpro.basesrvc.bytecode.ClassFile;
import com.sap.tc.webdynpro.basesrvc.bytecode.Instruction;
import com.sap.tc.webdynpro.basesrvc.bytecode.visitors.DefaultVisitor;

/**
 * The code of a method. The attributes listed are LineNumberTable and LocalVariableTable.
 */
public class CodeAttribute extends AttributeInfo {

	private static final String LINES = "LineNumberTable"; //$NON-NLS-1$
	private static final String VARS = "LocalVariableTable"; //$NON-NLS-1$

	private final MethodNode mMethod;
	private final List<AttributeInfo> mAttributes = new ArrayList<AttributeInfo>();
	private List<Instruction> mInstructions;

	public CodeAttribute(ClassFile aClassFile, MethodNode aMethod) {
		super("Code", aClassFile); //$NON-NLS-1$
		mMethod = aMethod;
		for (AbstractInsnNode lInsn : aMethod.instructions) {
			if (lInsn instanceof LineNumberNode) {
				mAttributes.add(new AttributeInfo(LINES, aClassFile));
				break;
			}
		}
		if (aMethod.localVariables != null && !aMethod.localVariables.isEmpty()) {
			mAttributes.add(new AttributeInfo(VARS, aClassFile));
		}
	}

	public int getAttributesCount() {
		return mAttributes.size();
	}

	public AttributeInfo getAttribute(int aIndex) {
		return mAttributes.get(aIndex);
	}

	public void removeAttribute(AttributeInfo aAttribute) {
		if (!mAttributes.remove(aAttribute)) {
			return;
		}
		if (LINES.equals(aAttribute.getName())) {
			for (Iterator<AbstractInsnNode> lIt = mMethod.instructions.iterator(); lIt.hasNext();) {
				if (lIt.next() instanceof LineNumberNode) {
					lIt.remove();
				}
			}
		} else if (VARS.equals(aAttribute.getName())) {
			mMethod.localVariables = null;
		}
		changed();
	}

	/**
	 * Lets the visitor visit each instruction (labels, line numbers and frames are none).
	 */
	public <T> T letChildrenAccept(DefaultVisitor<T> aVisitor, T aData) {
		if (mInstructions == null) {
			mInstructions = new ArrayList<Instruction>();
			for (AbstractInsnNode lInsn : mMethod.instructions) {
				if (lInsn.getOpcode() >= 0) {
					mInstructions.add(new Instruction(lInsn));
				}
			}
		}
		for (Instruction lInstruction : mInstructions) {
			aData = aVisitor.visit(lInstruction, aData);
		}
		return aData;
	}
}
