package com.sap.tools.webdynpro.smart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.junit.Before;
import org.junit.Test;

public class ClassFileMinimizerTaskTest {

	private File mOut;

	@Before
	public void setUp() throws Exception {
		SmartFixture.compile();
		mOut = SmartFixture.newDir("task");
	}

	private void execute(String aTarget, String aSkip) throws Exception {
		Project lProject = new Project();
		lProject.setUserProperty("out", mOut.getPath());
		lProject.setUserProperty("classes", SmartFixture.CLASSES.getPath());
		lProject.setUserProperty("fw", SmartFixture.FW.getPath());
		lProject.setUserProperty("newer", SmartFixture.NEWER.getPath());
		lProject.setUserProperty("pp", SmartFixture.resource("pp.xml").getPath());
		lProject.setUserProperty("skip", aSkip);
		lProject.init();
		ProjectHelper.configureProject(lProject, SmartFixture.resource("build.xml"));
		lProject.executeTarget(aTarget);
	}

	private Set<String> members(String aClass) throws Exception {
		return SmartFixture.members(mOut, aClass);
	}

	private static Set<String> set(String... aNames) {
		return new HashSet<String>(Arrays.asList(aNames));
	}

	/**
	 * Mode max: an unused method and field go, used ones stay, also overrides reached only through
	 * a superclass (Base.go) or a framework interface (fw.Runner.run); a class of a compilation
	 * public part keeps all its members, one of an assembly part nothing more.
	 */
	@Test
	public void minimizes() throws Exception {
		execute("job", "true");
		assertTrue(new File(mOut, "min.log").length() > 0);
		assertEquals(set("<init>", "main"), members("p.Main"));
		assertEquals(set("<init>", "go"), members("p.Sub"));
		assertEquals(set("<init>", "run", "sUsed"), members("p.Impl"));
		assertEquals(set("<init>", "spare", "mSpare"), members("p.Kept"));
		assertEquals(set("<init>"), members("p.Dropped"));
	}

	@Test
	public void testMinimizerRunsWithoutPublicPartList() throws Exception {
		execute("testMinimizer", "true");
		assertEquals(set("<init>"), members("p.Kept"));
		assertEquals(set("<init>", "run", "sUsed"), members("p.Impl"));
	}

	/**
	 * Preview (in mode max, so that there are members to remove) and mode no.
	 */
	@Test(timeout = 30000)
	public void previewAndModeNoWriteNothing() throws Exception {
		execute("preview", "true");
		execute("modeNo", "true");
		assertEquals(0, SmartFixture.count(mOut));
	}

	/**
	 * One class above version 48 leaves every class untouched; with skipOnNoFatalError=false the
	 * build fails.
	 */
	@Test
	public void classAboveVersion48() throws Exception {
		execute("newer", "true");
		assertEquals(0, SmartFixture.count(mOut));
		try {
			execute("newer", "false");
			fail();
		} catch (BuildException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("Unsupported class file version 49.0"));
		}
		assertEquals(0, SmartFixture.count(mOut));
	}
}
