package com.sap.ide.cmi.generation.ant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.tools.ant.BuildEvent;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DefaultLogger;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.junit.Test;

/**
 * Runs both cmgen tasks from a build file and checks the options that the generator received.
 */
public class CMGenAntTaskTest {

	private List<String> run(String aTarget) throws Exception {
		File lBuildFile = new File(getClass().getResource("/cmgen-test.xml").toURI());
		final Project lProject = new Project();
		final List<String> lOptions = new ArrayList<String>();
		lProject.addBuildListener(new DefaultLogger() {
			public void messageLogged(BuildEvent aEvent) {
				if (aEvent.getMessage().startsWith("[Generator] ")) {
					lOptions.add(aEvent.getMessage().substring(12).replace(lProject.getBaseDir().getPath(), "BASE"));
				}
			}
		});
		lProject.init();
		ProjectHelper.configureProject(lProject, lBuildFile);
		lProject.executeTarget(aTarget);
		return lOptions;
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
		assertEquals(Arrays.asList("option -sourcepath BASE", "option -targetpath out", "option -deployment",
				"option -archivename a.jar", "option -vendor " + GenerationAnt.DEFAULT_VENDOR, "option -dcname acme/dc",
				"option -metadatapath meta", "option -generates2x"), run("deployment"));
		assertEquals(Arrays.asList("option -sourcepath BASE", "option -targetpath out"), run("no-deployment"));
	}
	@Test
	public void emptySourcepathSkipsTheTask() throws Exception {
		assertTrue(run("empty-sourcepath").isEmpty());
	}

	@Test
	public void badInputFailsTheBuild() throws Exception {
		for (String lTarget : new String[] { "empty-targetpath", "missing-source" }) {
			try {
				run(lTarget);
				fail(lTarget + " must fail");
			} catch (BuildException e) {
				assertTrue(e.getMessage(), e.getMessage().contains("[Error]"));
			}
		}
	}
}
