/*
 * Small working replacement for the bytecode library, which no registry serves (see
 * README.md, "stubs/"); it hands reading and writing of class files on to ASM. Only the members
 * that 004_smart calls.
 */
package com.sap.tc.webdynpro.basesrvc.bytecode;

import org.objectweb.asm.Type;

/**
 * A field or method of a class file.
 */
public abstract class MemberInfo extends AbstractInfo {

	/**
	 * Name and descriptor of a member, e.g. ("main", "([Ljava/lang/String;)V").
	 */
	public static class Signature {
		private final String mName;
		private final String mDescriptor;

		public Signature(String aName, String aDescriptor) {
			mName = aName;
			mDescriptor = aDescriptor;
		}

		public boolean equals(Object aOther) {
			if (!(aOther instanceof Signature)) {
				return false;
			}
			Signature lOther = (Signature) aOther;
			return mName.equals(lOther.mName) && mDescriptor.equals(lOther.mDescriptor);
		}

		public int hashCode() {
			return mName.hashCode() * 31 + mDescriptor.hashCode();
		}

		public String toString() {
			return mName + " " + mDescriptor; //$NON-NLS-1$
		}
	}

	private final ClassFile mParent;

	protected MemberInfo(ClassFile aParent) {
		mParent = aParent;
	}

	public ClassFile getParent() {
		return mParent;
	}

	public ClassFile getDeclaringClass() {
		return mParent;
	}

	public abstract Signature getSignature();

	public String toString() {
		return mParent.getName() + " " + getSignature(); //$NON-NLS-1$
	}

	/**
	 * @return a type name such as "int", "a/b/C" or "a/b/C[]"
	 */
	static String typeName(Type aType) {
		return aType.getClassName().replace('.', '/');
	}
}
