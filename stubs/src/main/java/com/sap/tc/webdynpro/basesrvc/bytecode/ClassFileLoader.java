/*
 * Small working replacement for the bytecode library, which no registry serves (see
 * README.md, "stubs/"); it hands reading and writing of class files on to ASM. Only the members
 * that 004_smart calls.
 */
package com.sap.tc.webdynpro.basesrvc.bytecode;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Loads class files by dotted name and keeps one ClassFile per name. This base loader reads the
 * running JDK's classes as resources.
 */
public class ClassFileLoader {

	private static ClassFileLoader sSystemLoader;

	private final Map<String, ClassFile> mClassFiles = new HashMap<String, ClassFile>();
	private final ClassFileElementFactory mFactory;

	protected ClassFileLoader(ClassFileElementFactory aFactory) {
		mFactory = aFactory;
	}

	public static synchronized ClassFileLoader getSystemClassFileLoader() {
		if (sSystemLoader == null) {
			sSystemLoader = createSystemClassFileLoader(new ClassFileElementFactory(49, 0));
		}
		return sSystemLoader;
	}

	public static ClassFileLoader createSystemClassFileLoader(ClassFileElementFactory aFactory) {
		return new ClassFileLoader(aFactory);
	}

	/**
	 * @throws ClassFileNotFoundException when no loader has the class
	 */
	public ClassFile loadClassFile(String aClassName) {
		ClassFile lClassFile = mClassFiles.get(aClassName);
		if (lClassFile == null) {
			lClassFile = findClassFile(aClassName);
			mClassFiles.put(aClassName, lClassFile);
		}
		return lClassFile;
	}

	/**
	 * Reads the class from the running JDK.
	 */
	protected ClassFile findClassFile(String aClassName) {
		InputStream lIn = ClassLoader.getSystemResourceAsStream(aClassName.replace('.', '/') + ".class"); //$NON-NLS-1$
		if (lIn == null) {
			throw new ClassFileNotFoundException(aClassName);
		}
		return define(aClassName, lIn);
	}

	/**
	 * Reads and closes the stream into a class file made by this loader's factory.
	 */
	protected ClassFile define(String aClassName, InputStream aIn) {
		try {
			try {
				ClassFile lClassFile = mFactory.createClassFile(this);
				lClassFile.read(aIn);
				return lClassFile;
			} finally {
				aIn.close();
			}
		} catch (IOException e) {
			throw new ClassFileNotFoundException(aClassName, e);
		}
	}

	public String toString() {
		return "system class file loader"; //$NON-NLS-1$
	}
}
