/*
 * Small working replacement for the code-check framework's run summary, which no registry
 * serves (see README.md, "stubs/"). The global results are those of all projects together.
 */
package com.sap.tc.jtools.jlint.report.dataprovider;

public interface RunSummaryInterface {

	ProjectRunInterface getGlobalResults();
}
