package com.sap.dictionary.generation.ant;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.tools.ant.BuildEvent;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DefaultLogger;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;

/**
 * Runs a target of a test build file (a class path resource) and returns what the generator
 * stand-in logged, the project's basedir written as BASE. The cmgen tests use it too.
 */
public final class GeneratorRun {

	private GeneratorRun() {
	}

	public static List<String> run(String aBuildFile, String aTarget) throws Exception {
		File lBuildFile = new File(GeneratorRun.class.getResource(aBuildFile).toURI());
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

	public static void assertFails(String aBuildFile, String... aTargets) throws Exception {
		for (String lTarget : aTargets) {
			try {
				run(aBuildFile, lTarget);
				fail(lTarget + " must fail");
			} catch (BuildException e) {
				assertTrue(e.getMessage(), e.getMessage().contains("[Error]"));
			}
		}
	}
}
