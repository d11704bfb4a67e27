/*
 * Small working replacement for the code-check framework's metric result check, which no
 * registry serves (see README.md, "stubs/"): a global metric result has METRIC_NAME and
 * INTERNAL_DATA both set.
 */
package com.sap.tc.jtools.jlint.statistics;

import java.util.Properties;

import com.sap.tc.jtools.jtci.response.ResultInterface;

public final class MetricResult {

	private MetricResult() {
	}

	public static boolean isGlobalMetricResult(ResultInterface aResult) {
		Properties lParameters = aResult.getErrorParameters();
		return lParameters.getProperty("METRIC_NAME") != null && lParameters.getProperty("INTERNAL_DATA") != null; //$NON-NLS-1$ //$NON-NLS-2$
	}
}
