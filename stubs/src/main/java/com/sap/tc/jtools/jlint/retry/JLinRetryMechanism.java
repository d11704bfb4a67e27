/*
 * Small working replacement for the code-check framework's retry helper, which no registry
 * serves (see README.md, "stubs/"). Tries to open a URL up to jlin.retrycount times with
 * jlin.sleeptime ms between tries (project properties; defaults 3 and 5000).
 */
package com.sap.tc.jtools.jlint.retry;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

import com.sap.tc.jtools.jlint.env.ProjectEnvironmentFactory;
import com.sap.tc.jtools.jlint.log.Log;

public class JLinRetryMechanism {

	public boolean isAvailable(URL aUrl) {
		if (aUrl == null) {
			return false;
		}
		Properties lProperties = ProjectEnvironmentFactory.getProjectEnvironment().getProjectProperties();
		int lCount = Integer.parseInt(lProperties.getProperty("jlin.retrycount", "3").trim()); //$NON-NLS-1$
		long lSleep = Long.parseLong(lProperties.getProperty("jlin.sleeptime", "5000").trim()); //$NON-NLS-1$
		for (int i = 1; i <= lCount; i++) {
			try {
				InputStream lIn = aUrl.openStream();
				lIn.close();
				return true;
			} catch (IOException e) {
				Log.FRWK_TRC.infoT("Try " + i + " of " + lCount + " to open " + aUrl + " failed: " + e);
			}
			if (i < lCount) {
				try {
					Thread.sleep(lSleep);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					return false;
				}
			}
		}
		return false;
	}
}
