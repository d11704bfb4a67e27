/*
 * Builds and reads the tests' class files. compile runs the ecj batch compiler three times into
 * folders under target/smart-test. The framework goes first, since the src classes are compiled
 * against it. A static flag keeps this to once per JVM. The other helpers give fresh output
 * folders, read class files into ASM trees, list member names and count files.
 */
package com.sap.tools.webdynpro.smart;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.jdt.core.compiler.batch.BatchCompiler;
import org.junit.Assert;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.MethodNode;

/**
 * The tests' input: smart/src (package p) compiled by ecj as Java 1.4 against the framework
 * interface in smart/fw, and smart/newer compiled as Java 5.
 */
class SmartFixture {

	/**
	 * Absolute, so the paths stay the same whatever the working directory.
	 */
	static final File BASE = new File("target/smart-test").getAbsoluteFile();
	static final File FW = new File(BASE, "fw");
	static final File CLASSES = new File(BASE, "classes");
	static final File NEWER = new File(BASE, "newer");
	/**
	 * Guarded by the synchronized compile, so concurrent callers compile only once.
	 */
	private static boolean sCompiled;

	static synchronized void compile() throws Exception {
		if (!sCompiled) {
			compile("fw", FW, "1.4", null);
			// Needs the fw classes first, since Impl implements fw.Runner.
			compile("src", CLASSES, "1.4", FW);
			// Target 1.5 gives class version 49, which the minimizer rejects.
			compile("newer", NEWER, "1.5", null);
			sCompiled = true;
		}
	}

	private static void compile(String aSource, File aOut, String aTarget, File aClasspath) throws Exception {
		StringWriter lErr = new StringWriter();
		// -g keeps all debug info, which the console test expects the minimizer to strip in part.
		List<String> lArgs = new ArrayList<String>(Arrays.asList("-source", aTarget, "-target", aTarget, "-g", "-nowarn", "-d", aOut.getPath()));
		if (aClasspath != null) {
			lArgs.addAll(Arrays.asList("-cp", aClasspath.getPath()));
		}
		lArgs.add(resource(aSource).getPath());
		// A false result fails the test, with the compiler's error output as the message.
		Assert.assertTrue(lErr.toString(), BatchCompiler.compile(lArgs.toArray(new String[lArgs.size()]), new PrintWriter(System.out), new PrintWriter(lErr), null));
	}

	static File resource(String aName) throws Exception {
		return new File(SmartFixture.class.getResource("/smart/" + aName).toURI());
	}

	static File newDir(String aName) {
		File lDir = new File(BASE, aName);
		// The old folder is deleted, so counts and members reflect this run only.
		delete(lDir);
		lDir.mkdirs();
		return lDir;
	}

	private static void delete(File aFile) {
		File[] lFiles = aFile.listFiles();
		// Recursive: children go first, since File.delete removes only empty folders.
		for (int i = 0; lFiles != null && i < lFiles.length; i++) {
			delete(lFiles[i]);
		}
		aFile.delete();
	}

	static ClassNode read(File aDir, String aClass) throws IOException {
		InputStream lIn = new FileInputStream(new File(aDir, aClass.replace('.', '/') + ".class"));
		try {
			ClassNode lNode = new ClassNode();
			// Flags 0 reads everything, including debug attributes such as SourceFile and line
			// numbers.
			new ClassReader(lIn).accept(lNode, 0);
			return lNode;
		} finally {
			lIn.close();
		}
	}

	/**
	 * @return the names of the class's fields and methods as written to the folder
	 */
	static Set<String> members(File aDir, String aClass) throws IOException {
		ClassNode lNode = read(aDir, aClass);
		// Sorted, and fields and methods share one set, so a field and a method of the same name
		// count once.
		Set<String> lNames = new TreeSet<String>();
		for (FieldNode lField : lNode.fields) {
			lNames.add(lField.name);
		}
		for (MethodNode lMethod : lNode.methods) {
			lNames.add(lMethod.name);
		}
		return lNames;
	}

	static int count(File aDir) {
		File[] lFiles = aDir.listFiles();
		int lCount = 0;
		for (int i = 0; lFiles != null && i < lFiles.length; i++) {
			// Counts only files, at any depth; a missing folder counts 0.
			lCount += lFiles[i].isDirectory() ? count(lFiles[i]) : 1;
		}
		return lCount;
	}
}
