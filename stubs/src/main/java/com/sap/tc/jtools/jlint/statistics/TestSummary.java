/*
 * Small working replacement for the code-check framework's result counts, which no registry
 * serves (see README.md, "stubs/"): counts the prio 1, 2 and 3 results that are neither
 * suppressed (__SUPPRESSED) nor global metrics.
 */
package com.sap.tc.jtools.jlint.statistics;

import com.sap.tc.jtools.jtci.response.ResultInterface;

public class TestSummary {

	private final int[] counts = new int[4];

	public TestSummary(ResultInterface[] aResults) {
		for (ResultInterface lResult : aResults) {
			int lPrio = lResult.getPriority();
			if (lPrio >= 1 && lPrio <= 3 && lResult.getErrorParameters().getProperty("__SUPPRESSED") == null //$NON-NLS-1$
					&& !MetricResult.isGlobalMetricResult(lResult)) {
				counts[lPrio]++;
			}
		}
	}

	public int getTotalErrorCount() {
		return counts[1];
	}

	public int getTotalWarningCount() {
		return counts[2];
	}

	public int getTotalInfoCount() {
		return counts[3];
	}
}
