/*
 * Tests the two cmgen Ant tasks, in the same way as the ddgen tests. Each target of cmgen-test.xml
 * runs through the shared GeneratorRun helper. The options logged by the generator must match an
 * ordered list, with the basedir shown as BASE. Deployment adds archive, vendor, DC name, metadata
 * path and S2X options. An empty sourcepath gives no output, and bad input must fail with [Error].
 */
package com.sap.ide.cmi.generation.ant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import com.sap.dictionary.generation.ant.GeneratorRun;

/**
 * Runs both cmgen tasks from a build file and checks the options that the generator received.
 */
public class CMGenAntTaskTest {

	private static List<String> run(String aTarget) throws Exception {
		return GeneratorRun.run("/cmgen-test.xml", aTarget);
	}

	@Test
	public void cmgenPassesItsOptions() throws Exception {
		assertEquals(Arrays.asList("option -sourcepath BASE", "option -targetpath out", "option -model Orders",
				"option -package com.acme", "option -projectlanguage en"), run("cmgen"));
	}

	@Test
	public void deprecatedCmgenPassesItsOptions() throws Exception {
		assertEquals(Arrays.asList("option -sourcepath BASE", "option -targetpath out", "option -model Orders",
				"option -test", "option -language de", "option -i18npath i18n"), run("cmgen-deprecated"));
	}

	@Test
	public void deploymentOptionsOnlyWithDeployment() throws Exception {
		// The vendor is read from GenerationAnt.DEFAULT_VENDOR rather than written out, so this
		// expectation follows that constant.
		assertEquals(Arrays.asList("option -sourcepath BASE", "option -targetpath out", "option -deployment",
				"option -archivename a.jar", "option -vendor " + GenerationAnt.DEFAULT_VENDOR, "option -dcname acme/dc",
				"option -metadatapath meta", "option -generates2x"), run("deployment"));
		// Without deployment, none of the six deployment options is passed.
		assertEquals(Arrays.asList("option -sourcepath BASE", "option -targetpath out"), run("no-deployment"));
	}

	@Test
	public void emptySourcepathSkipsTheTask() throws Exception {
		assertTrue(run("empty-sourcepath").isEmpty());
	}

	@Test
	public void badInputFailsTheBuild() throws Exception {
		GeneratorRun.assertFails("/cmgen-test.xml", "empty-targetpath", "missing-source");
	}
}
