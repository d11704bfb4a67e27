package com.sap.dictionary.generation.ant;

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
 * Runs both ddgen tasks from a build file and checks the options that the generator received.
 */
public class DDGenAntTaskTest {

	private List<String> run(String aTarget) throws Exception {
		File lBuildFile = new File(getClass().getResource("/ddgen-test.xml").toURI());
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
