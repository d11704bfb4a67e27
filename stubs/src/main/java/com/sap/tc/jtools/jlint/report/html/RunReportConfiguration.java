/*
 * Plain stand-in for the code-check framework's HTML report configuration, which no registry
 * serves (see README.md, "stubs/"): only a title, read from <reportconfig title=".."/>.
 */
package com.sap.tc.jtools.jlint.report.html;

import com.sap.tc.jtools.util.xml.XMLNode;

public class RunReportConfiguration {

	private final String title;

	public RunReportConfiguration() {
		title = "JLin report"; //$NON-NLS-1$
	}

	public RunReportConfiguration(XMLNode aTree) {
		String lTitle = aTree.getAttribute("title");
		title = lTitle == null ? "JLin report" : lTitle; //$NON-NLS-1$
	}

	public String getTitle() {
		return title;
	}
}
