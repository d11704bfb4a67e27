/*
 * Small working replacement for the bytecode library, which no registry serves (see
 * README.md, "stubs/"); it hands reading and writing of class files on to ASM. Only the members
 * that 004_smart calls.
 */
package com.sap.tc.webdynpro.basesrvc.bytecode;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.MethodNode;

import com.sap.tc.webdynpro.basesrvc.bytecode.attributes.CodeAttribute;
import com.sap.tc.webdynpro.basesrvc.bytecode.cpitems.CONST_Class_Info;
import com.sap.tc.webdynpro.basesrvc.bytecode.visitors.DefaultVisitor;

/**
 * A class file read by ASM into a tree. Class names are dotted. The class attribute listed is
 * SourceFile; ASM rebuilds the constant pool when the class is written.
 */
public class ClassFile extends AbstractInfo {

	private static final String SOURCE_FILE = "SourceFile"; //$NON-NLS-1$

	private final ClassFileElementFactory mFactory;
	private final ClassFileLoader mLoader;
	private final List<FieldInfo> mFields = new ArrayList<FieldInfo>();
	private final List<MethodInfo> mMethods = new ArrayList<MethodInfo>();
	private final List<AttributeInfo> mAttributes = new ArrayList<AttributeInfo>();
	private ClassNode mNode;
	boolean mDirty;

	public ClassFile(ClassFileElementFactory aFactory, ClassFileLoader aLoader) {
		mFactory = aFactory;
		mLoader = aLoader;
	}

	void read(InputStream aIn) throws IOException {
		mNode = new ClassNode();
		new ClassReader(aIn).accept(mNode, 0);
		for (FieldNode lNode : mNode.fields) {
			FieldInfo lField = mFactory.createField(this);
			lField.mNode = lNode;
			mFields.add(lField);
		}
		for (MethodNode lNode : mNode.methods) {
			MethodInfo lMethod = mFactory.createMethod(this);
			lMethod.mNode = lNode;
			if (lNode.instructions.size() > 0) {
				lMethod.mCode = new CodeAttribute(this, lNode);
			}
			mMethods.add(lMethod);
		}
		if (mNode.sourceFile != null) {
			mAttributes.add(new AttributeInfo(SOURCE_FILE, this));
		}
	}

	public String getName() {
		return mNode.name.replace('/', '.');
	}

	public String getSuperClassName() {
		return mNode.superName == null ? null : mNode.superName.replace('/', '.');
	}

	/**
	 * @return the superclass, null for java.lang.Object
	 */
	public CONST_Class_Info getSuperClass() {
		return mNode.superName == null ? null : new CONST_Class_Info(getSuperClassName());
	}

	public int getInterfacesCount() {
		return mNode.interfaces.size();
	}

	public CONST_Class_Info getInterface(int aIndex) {
		return new CONST_Class_Info(mNode.interfaces.get(aIndex).replace('/', '.'));
	}

	/**
	 * @return whether the class names the interface (dotted name) among its own interfaces
	 */
	public boolean doesImplement(String aInterfaceName) {
		return mNode.interfaces.contains(aInterfaceName.replace('.', '/'));
	}

	public int getMajorVersion() {
		return mNode.version & 0xFFFF;
	}

	public int getMinorVersion() {
		return mNode.version >>> 16;
	}

	public ClassFileLoader getClassFileLoader() {
		return mLoader;
	}

	public FieldInfo[] getFields() {
		return mFields.toArray(new FieldInfo[mFields.size()]);
	}

	public MethodInfo[] getMethods() {
		return mMethods.toArray(new MethodInfo[mMethods.size()]);
	}

	public int getFieldsCount() {
		return mFields.size();
	}

	public FieldInfo getField(int aIndex) {
		return mFields.get(aIndex);
	}

	public int getMethodsCount() {
		return mMethods.size();
	}

	public MethodInfo getMethod(int aIndex) {
		return mMethods.get(aIndex);
	}

	public FieldInfo findField(MemberInfo.Signature aSignature) {
		for (FieldInfo lField : mFields) {
			if (lField.getSignature().equals(aSignature)) {
				return lField;
			}
		}
		return null;
	}

	public MethodInfo findMethod(MemberInfo.Signature aSignature) {
		for (MethodInfo lMethod : mMethods) {
			if (lMethod.getSignature().equals(aSignature)) {
				return lMethod;
			}
		}
		return null;
	}

	/**
	 * @return the methods of that name, e.g. all constructors for "&lt;init&gt;"
	 */
	public Collection<MethodInfo> findMethods(String aName) {
		List<MethodInfo> lResult = new ArrayList<MethodInfo>();
		for (MethodInfo lMethod : mMethods) {
			if (lMethod.mNode.name.equals(aName)) {
				lResult.add(lMethod);
			}
		}
		return lResult;
	}

	public int indexOf(FieldInfo aField) {
		return mFields.indexOf(aField);
	}

	public int indexOf(MethodInfo aMethod) {
		return mMethods.indexOf(aMethod);
	}

	public void removeField(int aIndex) {
		mNode.fields.remove(mFields.remove(aIndex).mNode);
		mDirty = true;
	}

	public void removeMethod(int aIndex) {
		mNode.methods.remove(mMethods.remove(aIndex).mNode);
		mDirty = true;
	}

	public int getAttributesCount() {
		return mAttributes.size();
	}

	public AttributeInfo getAttribute(int aIndex) {
		return mAttributes.get(aIndex);
	}

	public void removeAttribute(AttributeInfo aAttribute) {
		if (mAttributes.remove(aAttribute)) {
			if (SOURCE_FILE.equals(aAttribute.getName())) {
				mNode.sourceFile = null;
			}
			mDirty = true;
		}
	}

	public boolean isDirty() {
		return mDirty;
	}

	/**
	 * Nothing to do: ASM writes a new constant pool holding only the entries still used.
	 */
	public void condenseConstantPool() {
	}

	/**
	 * @return the length of what write() writes
	 */
	public int size() {
		return toByteArray().length;
	}

	public void write(DataOutputStream aOut) throws IOException {
		aOut.write(toByteArray());
	}

	private byte[] toByteArray() {
		ClassWriter lWriter = new ClassWriter(0);
		mNode.accept(lWriter);
		return lWriter.toByteArray();
	}

	public <T> T accept(DefaultVisitor<T> aVisitor, T aData) {
		return aVisitor.visit(this, aData);
	}

	public String toString() {
		return getName();
	}
}
