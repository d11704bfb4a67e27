/*
 * Small working replacement for the code-check framework's run (all results of a log folder),
 * which no registry serves (see README.md, "stubs/").
 */
package com.sap.tc.jtools.jlint.report.dataprovider;

import java.util.Properties;


public interface RunInterface extends RunSummaryInterface {

	void setProperty(String aName, String aValue);

	Properties getProperties();

	ProjectRunInterface[] getProjectsRuns();
}
