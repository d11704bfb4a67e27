/*
 * Tests the two ddgen Ant tasks. Each test runs one target of the ddgen-test.xml class path
 * resource through GeneratorRun.run. It compares, in order, the option lines the generator logged
 * with an expected list. The project's basedir shows up as BASE, so the expectations hold wherever
 * the project lies. A skipped task yields an empty list. A failing target must end in a
 * BuildException whose message contains [Error].
 */
package com.sap.dictionary.generation.ant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * Runs both ddgen tasks from a build file and checks the options that the generator received.
 */
public class DDGenAntTaskTest {

	/**
	 * Every test reads the same build file and differs only by target name.
	 */
	private static List<String> run(String aTarget) throws Exception {
		return GeneratorRun.run("/ddgen-test.xml", aTarget);
	}

	@Test
	public void ddgenPassesItsOptions() throws Exception {
		List<String> lOptions = run("ddgen");
		assertEquals(Arrays.asList("option -sourcepath BASE", "option -targetpath out", "option -package com.acme",
				"option -test", "option -language en", "option -addpaths lib/a.jar"), lOptions);
	}

	@Test
	public void deprecatedDdgenPassesItsOptions() throws Exception {
		List<String> lOptions = run("ddgen-deprecated");
		assertEquals(Arrays.asList("option -sourcepath BASE", "option -targetpath out", "option -simpletype Amount",
				"option -structure Address", "option -dbtable ORDERS", "option -dbview ORDERS_V",
				"option -projectlanguage de", "option -i18npath i18n"), lOptions);
	}

	@Test
	public void metadataPathAndS2XOnlyWithDeployment() throws Exception {
		assertEquals(Arrays.asList("option -sourcepath BASE", "option -targetpath out", "option -deployment",
				"option -metadatapath meta", "option -generates2x"), run("deployment"));
		// The no-deployment target gives only the two path options, so -metadatapath and
		// -generates2x appear only together with -deployment.
		assertEquals(Arrays.asList("option -sourcepath BASE", "option -targetpath out"), run("no-deployment"));
	}

	@Test
	public void emptySourcepathSkipsTheTask() throws Exception {
		// An empty sourcepath ends the task before the generator logs anything.
		assertTrue(run("empty-sourcepath").isEmpty());
	}

	@Test
	public void badInputFailsTheBuild() throws Exception {
		// Both targets must fail.
		GeneratorRun.assertFails("/ddgen-test.xml", "empty-targetpath", "missing-source");
	}
}
