/*
 * Plain stand-in for the code-check framework's HTML report renderer, which no registry serves
 * (see README.md, "stubs/"): writes <outputdir>/jlin/summary.html, a table of the counts per
 * project and prio, and returns the run's summary.
 */
package com.sap.tc.jtools.jlint.report.html;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;

import com.sap.tc.jtools.jlint.report.dataprovider.ProjectRunInterface;
import com.sap.tc.jtools.jlint.report.dataprovider.RunInterface;
import com.sap.tc.jtools.jlint.report.dataprovider.RunSummaryInterface;
import com.sap.tc.jtools.jlint.statistics.TestSummary;

public class RunReportManager {

	private final RunReportConfiguration config;

	public RunReportManager(RunReportConfiguration aConfig) {
		config = aConfig;
	}

	public RunSummaryInterface createRunReport(RunInterface aRun, String aOutputDir) throws IOException {
		File lDir = new File(aOutputDir, "jlin"); //$NON-NLS-1$
		if (!lDir.isDirectory() && !lDir.mkdirs()) {
			throw new IOException("cannot create " + lDir);
		}
		PrintWriter lOut = new PrintWriter(new File(lDir, "summary.html"), "UTF-8"); //$NON-NLS-1$
		try {
			String lTitle = escape(config.getTitle());
			lOut.println("<html><head><meta charset=\"UTF-8\"><title>" + lTitle + "</title></head><body>");
			lOut.println("<h1>" + lTitle + "</h1>\n<table border=\"1\">");
			lOut.println("<tr><th>Project</th><th>Prio 1</th><th>Prio 2</th><th>Prio 3</th></tr>");
			for (ProjectRunInterface lProject : aRun.getProjectsRuns()) {
				row(lOut, escape(lProject.getName()), lProject.getTestSummary());
			}
			row(lOut, "<b>Total</b>", aRun.getGlobalResults().getTestSummary());
			lOut.println("</table>");
			for (String lName : aRun.getProperties().stringPropertyNames()) {
				lOut.println("<p>" + escape(lName) + " = " + escape(aRun.getProperties().getProperty(lName)) + "</p>");
			}
			lOut.println("</body></html>");
		} finally {
			lOut.close();
		}
		return aRun;
	}

	private static void row(PrintWriter aOut, String aName, TestSummary aSummary) {
		aOut.println("<tr><td>" + aName + "</td><td>" + aSummary.getTotalErrorCount() + "</td><td>"
				+ aSummary.getTotalWarningCount() + "</td><td>" + aSummary.getTotalInfoCount() + "</td></tr>");
	}

	private static String escape(String aText) {
		return aText.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
