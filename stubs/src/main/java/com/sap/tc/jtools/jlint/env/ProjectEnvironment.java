/*
 * Small working replacement for the code-check framework's project environment, which no
 * registry serves (see README.md, "stubs/"): holds the project properties JLinRunner hands over.
 */
package com.sap.tc.jtools.jlint.env;

import java.util.Properties;

public class ProjectEnvironment {

	private Properties projectProperties = new Properties();

	public synchronized void setProjectProperties(Properties aProperties) {
		projectProperties = new Properties();
		projectProperties.putAll(aProperties);
	}

	public synchronized Properties getProjectProperties() {
		return projectProperties;
	}
}
