/*
 * Small working replacement for the bytecode library, which no registry serves (see
 * README.md, "stubs/"); it hands reading and writing of class files on to ASM. Only the members
 * that 004_smart calls.
 */
package com.sap.tc.webdynpro.basesrvc.bytecode.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import com.sap.tc.webdynpro.basesrvc.bytecode.ClassFile;
import com.sap.tc.webdynpro.basesrvc.bytecode.ClassFileElementFactory;
import com.sap.tc.webdynpro.basesrvc.bytecode.ClassFileLoader;
import com.sap.tc.webdynpro.basesrvc.bytecode.ClassFileNotFoundException;

/**
 * Loads class files from a path list of folders and jars (split on File.pathSeparator): from its
 * own path first, else from its parent. Without a parent, as a Java class loader with a null
 * parent, it falls back on the running JDK's classes.
 */
public class URLClassFileLoader extends ClassFileLoader {

	private final String mClasspath;
	private final ClassFileLoader mParent;
	private final List<File> mPath = new ArrayList<File>();

	public URLClassFileLoader(String aClasspath, ClassFileLoader aParent, ClassFileElementFactory aFactory) {
		super(aFactory);
		mClasspath = aClasspath;
		mParent = aParent;
		for (String lEntry : StringUtil.divide(aClasspath, File.pathSeparator, true)) {
			mPath.add(new File(lEntry));
		}
	}

	/**
	 * @return the dotted names of all classes in this loader's own path
	 */
	public Collection<String> getClassNames() {
		List<String> lNames = new ArrayList<String>();
		for (File lEntry : mPath) {
			if (lEntry.isDirectory()) {
				collect(lEntry, "", lNames); //$NON-NLS-1$
			} else if (lEntry.isFile()) {
				try (ZipFile lZip = new ZipFile(lEntry)) {
					for (Enumeration<? extends ZipEntry> lIt = lZip.entries(); lIt.hasMoreElements();) {
						addClassName(lIt.nextElement().getName(), lNames);
					}
				} catch (IOException e) {
					throw new ClassFileNotFoundException(lEntry.getPath(), e);
				}
			}
		}
		return lNames;
	}

	private static void collect(File aFolder, String aPrefix, List<String> aNames) {
		File[] lFiles = aFolder.listFiles();
		for (int i = 0; lFiles != null && i < lFiles.length; i++) {
			if (lFiles[i].isDirectory()) {
				collect(lFiles[i], aPrefix + lFiles[i].getName() + "/", aNames); //$NON-NLS-1$
			} else {
				addClassName(aPrefix + lFiles[i].getName(), aNames);
			}
		}
	}

	private static void addClassName(String aPath, List<String> aNames) {
		if (aPath.endsWith(".class")) { //$NON-NLS-1$
			aNames.add(aPath.substring(0, aPath.length() - ".class".length()).replace('/', '.')); //$NON-NLS-1$
		}
	}

	protected ClassFile findClassFile(String aClassName) {
		String lPath = aClassName.replace('.', '/') + ".class"; //$NON-NLS-1$
		for (File lEntry : mPath) {
			try {
				if (lEntry.isDirectory()) {
					File lFile = new File(lEntry, lPath);
					if (lFile.isFile()) {
						return define(aClassName, new FileInputStream(lFile));
					}
				} else if (lEntry.isFile()) {
					try (ZipFile lZip = new ZipFile(lEntry)) {
						ZipEntry lZipEntry = lZip.getEntry(lPath);
						if (lZipEntry != null) {
							return define(aClassName, lZip.getInputStream(lZipEntry));
						}
					}
				}
			} catch (IOException e) {
				throw new ClassFileNotFoundException(aClassName, e);
			}
		}
		return mParent != null ? mParent.loadClassFile(aClassName) : super.findClassFile(aClassName);
	}

	public String toString() {
		return mClasspath;
	}
}
