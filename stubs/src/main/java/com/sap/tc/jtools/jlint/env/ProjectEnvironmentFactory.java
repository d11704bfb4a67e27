/*
 * Small working replacement for the code-check framework's project environment factory, which
 * no registry serves (see README.md, "stubs/"): one environment per JVM.
 */
package com.sap.tc.jtools.jlint.env;

public final class ProjectEnvironmentFactory {

	private static final ProjectEnvironment ENVIRONMENT = new ProjectEnvironment();

	private ProjectEnvironmentFactory() {
	}

	public static ProjectEnvironment getProjectEnvironment() {
		return ENVIRONMENT;
	}
}
