/*
 * Drives ClassFileMinimizerConsole.main with an @argument file plus command-line options. It
 * captures stdout and checks the log file. The written class files are read back through
 * SmartFixture as ASM trees. A second run with -preview and the test minimizer must report a
 * reduction yet leave its output folder empty.
 */
package com.sap.tools.webdynpro.smart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Test;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.LineNumberNode;
import org.objectweb.asm.tree.MethodNode;

public class ClassFileMinimizerConsoleTest {

	/**
	 * Arguments from an @file, the -debug mask, -log; then the same with -preview (the console keeps
	 * its options in static fields, so the preview run comes last). The preview runs
	 * TestClassFileMinimizer, which removes members of these classes.
	 */
	@Test(timeout = 30000)
	public void minimizesFromArgumentFileAndPreviewWritesNothing() throws Exception {
		// The fixture classes are compiled at most once per JVM, and the output folder starts
		// empty.
		SmartFixture.compile();
		File lOut = SmartFixture.newDir("console");
		File lArgs = new File(SmartFixture.BASE, "console.args");
		File lLog = new File(SmartFixture.BASE, "console.log");
		// The @file holds the class path, framework path, public part list and class layout; paths
		// are quoted so spaces survive.
		PrintStream lArgsOut = new PrintStream(new FileOutputStream(lArgs));
		lArgsOut.println("-classpath \"" + SmartFixture.CLASSES + "\" -fwkclasspath \"" + SmartFixture.FW + "\"");
		lArgsOut.println("-ppfilelist \"" + SmartFixture.resource("pp.xml") + "\" -classlayout standard");
		lArgsOut.close();

		// The options after the @file add the output folder, the debug mask vars and a log file.
		String lStdout = run("@" + lArgs, "-d", lOut.getPath(), "-debug", "vars", "-log", lLog.getPath());
		assertTrue(lStdout, lStdout.contains("Reduced total class file size by"));
		assertTrue(new String(Files.readAllBytes(lLog.toPath()), "UTF-8").contains("evaluating public part file list"));
		// wd-only (the console's mode) keeps the members of classes outside a *.wdp package
		assertTrue(SmartFixture.members(lOut, "p.Sub").contains("idle"));
		// SourceFile and line number entries must be gone, while the vars mask keeps the local
		// variable table of go, which has the local lCount.
		ClassNode lBase = SmartFixture.read(lOut, "p.Base");
		assertNull("SourceFile removed", lBase.sourceFile);
		for (MethodNode lMethod : lBase.methods) {
			for (AbstractInsnNode lInsn : lMethod.instructions) {
				assertFalse("LineNumberTable removed", lInsn instanceof LineNumberNode);
			}
			if (lMethod.name.equals("go")) {
				assertFalse("LocalVariableTable kept", lMethod.localVariables.isEmpty());
			}
		}

		File lPreview = SmartFixture.newDir("console-preview");
		// The output folder is new, so an empty folder shows that preview wrote nothing.
		lStdout = run("@" + lArgs, "-d", lPreview.getPath(), "-preview", "-minimizer", TestClassFileMinimizer.class.getName());
		assertTrue(lStdout, lStdout.contains("Reduced total class file size by"));
		assertEquals(0, SmartFixture.count(lPreview));
	}

	/**
	 * System.out is swapped for a buffer while main runs and restored in finally, even if main
	 * throws; the result is what main printed.
	 */
	private static String run(String... aArgs) throws Exception {
		PrintStream lOld = System.out;
		ByteArrayOutputStream lOut = new ByteArrayOutputStream();
		System.setOut(new PrintStream(lOut, true));
		try {
			ClassFileMinimizerConsole.main(aArgs);
		} finally {
			System.setOut(lOld);
		}
		return lOut.toString();
	}
}
