/*
 * Small working replacement for the code-check framework's per-project results, which no
 * registry serves (see README.md, "stubs/").
 */
package com.sap.tc.jtools.jlint.report.dataprovider;

import com.sap.tc.jtools.jlint.statistics.TestSummary;
import com.sap.tc.jtools.jtci.response.PerformResponse;

public interface ProjectRunInterface {

	String getName();

	PerformResponse[] getResults();

	TestSummary getTestSummary();
}
