/*
 * Checks that a public part list with an unknown purpose or entity type ends initialize with a
 * NonFatalException. It also checks that the error log names the cause. A logger that keeps only
 * error messages collects that text. The minimizer is made by name, WDClassFileMinimizer, with
 * only the ppfilelist parameter set.
 */
package com.sap.tools.webdynpro.smart;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class PublicPartListTest {

	/**
	 * An unknown purpose or entity type fails the analysis, so the minimizer is skipped.
	 */
	@Test
	public void unknownPurposeOrEntityTypeFails() throws Exception {
		assertFails("pp-purpose.xml", "public part with unknown purpose 'deployment'");
		assertFails("pp-type.xml", "unhandled type 'Java Resource'");
	}

	private static void assertFails(String aList, String aError) throws Exception {
		final StringBuilder lErrors = new StringBuilder();
		// Trace, info and warning are dropped; both error variants append to lErrors, so the check
		// sees only errors.
		Logging.ExternalLog lLog = new Logging.ExternalLog() {
			public void trace(String aMessage) {
			}
			public void info(String aMessage) {
			}
			public void warning(String aMessage) {
			}
			public void error(String aMessage) {
				lErrors.append(aMessage).append('\n');
			}
			public void error(String aMessage, Throwable aThrowable) {
				error(aMessage);
			}
		};
		Map<String, Object> lParameters = new HashMap<String, Object>();
		lParameters.put("ppfilelist", SmartFixture.resource(aList).getPath());
		// The third argument is false.
		ClassFileMinimizer lMinimizer = ClassFileMinimizer.getInstance(WDClassFileMinimizer.class.getName(), lLog, false, lParameters);
		try {
			lMinimizer.initialize();
			fail();
		} catch (NonFatalException e) {
			assertTrue(lErrors.toString(), lErrors.toString().contains(aError));
		}
	}
}
