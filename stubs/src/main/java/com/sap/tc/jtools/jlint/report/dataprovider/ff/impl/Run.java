/*
 * Small working replacement for the code-check framework's file-based run, which no registry
 * serves (see README.md, "stubs/"). Reads jlin_settings (tests/*.xml, variants/testconfig.xml;
 * a file that cannot be read fails the run) and the index.xml of each project folder under the
 * log folder. The stand-in report shows counts only, so the settings are not kept.
 */
package com.sap.tc.jtools.jlint.report.dataprovider.ff.impl;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import com.sap.tc.jtools.jlint.TestDescriptionSet;
import com.sap.tc.jtools.jlint.report.dataprovider.ProjectRunInterface;
import com.sap.tc.jtools.jlint.report.dataprovider.RunInterface;
import com.sap.tc.jtools.jlint.statistics.TestSummary;
import com.sap.tc.jtools.jtci.exceptions.BadTreeException;
import com.sap.tc.jtools.jtci.response.PerformResponse;
import com.sap.tc.jtools.jtci.response.ResultInterface;
import com.sap.tc.jtools.jtci.test.TestSet;
import com.sap.tc.jtools.util.xml.XMLNode;
import com.sap.tc.jtools.util.xml.XMLTool;

public class Run implements RunInterface {

	private static final String SETTINGS = "jlin_settings"; //$NON-NLS-1$

	private final Properties properties = new Properties();
	private final List<ProjectRunInterface> projects = new ArrayList<ProjectRunInterface>();
	private final ProjectRunInterface global;

	public Run(File aLogDir) {
		this(aLogDir, readDescriptions(new File(aLogDir, SETTINGS + "/tests")), //$NON-NLS-1$
				readTestSet(new File(aLogDir, SETTINGS + "/variants/testconfig.xml"))); //$NON-NLS-1$
	}

	public Run(File aLogDir, TestDescriptionSet[] aDescriptions, TestSet aTestSet) {
		File[] lDirs = aLogDir.listFiles();
		if (lDirs == null) {
			throw new IllegalArgumentException("cannot read folder " + aLogDir);
		}
		Arrays.sort(lDirs);
		List<PerformResponse> lAll = new ArrayList<PerformResponse>();
		for (File lDir : lDirs) {
			File lIndex = new File(lDir, "index.xml"); //$NON-NLS-1$
			if (lDir.isDirectory() && !SETTINGS.equals(lDir.getName()) && lIndex.isFile()) {
				PerformResponse lResponse = PerformResponse.fromStructureTree(read(lIndex));
				projects.add(new ProjectRun(lDir.getName(), new PerformResponse[] { lResponse }));
				lAll.add(lResponse);
			}
		}
		global = new ProjectRun("all projects", lAll.toArray(new PerformResponse[lAll.size()]));
	}

	private static TestDescriptionSet[] readDescriptions(File aDir) {
		File[] lFiles = aDir.listFiles();
		if (lFiles == null) {
			throw new IllegalArgumentException("cannot read folder " + aDir);
		}
		Arrays.sort(lFiles);
		List<TestDescriptionSet> lSets = new ArrayList<TestDescriptionSet>();
		for (File lFile : lFiles) {
			if (lFile.getName().endsWith(".xml")) { //$NON-NLS-1$
				lSets.add(new TestDescriptionSet(read(lFile)));
			}
		}
		return lSets.toArray(new TestDescriptionSet[lSets.size()]);
	}

	private static TestSet readTestSet(File aFile) {
		try {
			return new TestSet(read(aFile));
		} catch (BadTreeException e) {
			throw new IllegalStateException("bad test set " + aFile + ": " + e.getMessage(), e);
		}
	}

	private static XMLNode read(File aFile) {
		try {
			InputStream lIn = new FileInputStream(aFile);
			try {
				return XMLTool.parseStream(lIn);
			} finally {
				lIn.close();
			}
		} catch (Exception e) {
			throw new IllegalStateException("cannot read " + aFile + ": " + e.getMessage(), e);
		}
	}

	public void setProperty(String aName, String aValue) {
		properties.setProperty(aName, aValue);
	}

	public Properties getProperties() {
		return properties;
	}

	public ProjectRunInterface[] getProjectsRuns() {
		return projects.toArray(new ProjectRunInterface[projects.size()]);
	}

	public ProjectRunInterface getGlobalResults() {
		return global;
	}

	private static final class ProjectRun implements ProjectRunInterface {

		private final String name;
		private final PerformResponse[] responses;

		ProjectRun(String aName, PerformResponse[] aResponses) {
			name = aName;
			responses = aResponses;
		}

		public String getName() {
			return name;
		}

		public PerformResponse[] getResults() {
			return responses;
		}

		public TestSummary getTestSummary() {
			List<ResultInterface> lResults = new ArrayList<ResultInterface>();
			for (PerformResponse lResponse : responses) {
				lResults.addAll(Arrays.asList(lResponse.getResults()));
			}
			return new TestSummary(lResults.toArray(new ResultInterface[lResults.size()]));
		}
	}
}
