/*
 * Code-check framework's processor access, which no registry serves (see README.md, "stubs/").
 * Plain stand-in for the analysis engine: process() runs no checks, it traces the request's
 * name, tests and number of files and adds no result; the test provider describes the tests
 * CheckConfiguration and CheckCodeClassification. The response handler is a small working
 * replacement that merges result files.
 */
package com.sap.tc.jtools.jtci.clientapi;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import com.sap.tc.jtools.jlint.TestDescriptionSet;
import com.sap.tc.jtools.jlint.extension.TestProviderInterface;
import com.sap.tc.jtools.jlint.log.Log;
import com.sap.tc.jtools.jtci.exceptions.ExecutionException;
import com.sap.tc.jtools.jtci.exceptions.ToolInitializationException;
import com.sap.tc.jtools.jtci.request.PerformRequest;
import com.sap.tc.jtools.jtci.response.PerformResponse;
import com.sap.tc.jtools.jtci.test.Test;
import com.sap.tc.jtools.jtci.test.TestSet;
import com.sap.tc.jtools.jtci.testobject.TestObject;
import com.sap.tc.jtools.util.xml.XMLTool;

public final class ProcessorCache {

	private static final Processor PROCESSOR = new Processor();

	private ProcessorCache() {
	}

	public static IRequestProcessor getDefaultProcessor() throws ToolInitializationException {
		return PROCESSOR;
	}

	/** The tests that the test provider describes, all active. */
	public static TestSet getDefaultTestSet() {
		Map<String, String> lDescriptions = PROCESSOR.getTestDescriptionSet().getDescriptions();
		Test[] lTests = new Test[lDescriptions.size()];
		int i = 0;
		for (String lName : lDescriptions.keySet()) {
			lTests[i++] = new Test(lName, null);
		}
		return new TestSet("DEFAULT", lTests); //$NON-NLS-1$
	}

	private static final class Processor implements IRequestProcessor, IResponseHandler, TestProviderInterface {

		public IResponseHandler getResponseHandler() {
			return this;
		}

		public TestProviderInterface getTestProvider() {
			return this;
		}

		public TestDescriptionSet getTestDescriptionSet() {
			Map<String, String> lDescriptions = new LinkedHashMap<String, String>();
			lDescriptions.put("CheckConfiguration", "Checks the configuration of a request"); //$NON-NLS-1$
			lDescriptions.put("CheckCodeClassification", "Reports malformed code classification patterns"); //$NON-NLS-1$
			return new TestDescriptionSet(lDescriptions);
		}

		public void process(PerformRequest aRequest, PerformResponse aResponse) {
			int lFiles = 0;
			for (TestObject lSource : aRequest.getSources()) {
				lFiles += lSource.getComponentCount();
			}
			StringBuilder lTests = new StringBuilder();
			for (Test lTest : aRequest.getTests()) {
				lTests.append(lTests.length() == 0 ? "" : ", ").append(lTest.getName());
			}
			Log.FRWK_TRC.infoT("Request " + aRequest.getName() + ": tests [" + lTests + "], " + lFiles
					+ " file(s); no checks run (stand-in engine)");
		}

		public PerformResponse createResponse(String aName) {
			return new PerformResponse(aName);
		}

		public PerformResponse mergeResponseFiles(String aDir, File aMergedFile, Properties aProperties,
				boolean aRecursive) throws ExecutionException {
			PerformResponse lMerged = new PerformResponse("Merged results of " + aDir);
			lMerged.setProperties(aProperties);
			collect(new File(aDir), lMerged, aRecursive);
			OutputStream lOut = null;
			try {
				lOut = new BufferedOutputStream(new FileOutputStream(aMergedFile));
				XMLTool.writeDocument(lMerged.toStructureTree(), lOut);
				lOut.close();
			} catch (Exception e) {
				throw new ExecutionException("cannot write " + aMergedFile, e);
			}
			return lMerged;
		}

		private void collect(File aDir, PerformResponse aMerged, boolean aRecursive) throws ExecutionException {
			File[] lFiles = aDir.listFiles();
			if (lFiles == null) {
				throw new ExecutionException("cannot read folder " + aDir);
			}
			List<File> lSorted = Arrays.asList(lFiles);
			java.util.Collections.sort(lSorted);
			for (File lFile : lSorted) {
				if (lFile.isDirectory()) {
					if (aRecursive) {
						collect(lFile, aMerged, true);
					}
				} else if (lFile.getName().startsWith("JLResults") && lFile.getName().endsWith(".xml")) { //$NON-NLS-1$ //$NON-NLS-2$
					InputStream lIn = null;
					try {
						lIn = new BufferedInputStream(new FileInputStream(lFile));
						aMerged.addResults(PerformResponse.fromStructureTree(XMLTool.parseStream(lIn)).getResults());
					} catch (Exception e) {
						throw new ExecutionException("cannot parse " + lFile + ": " + e.getMessage(), e);
					} finally {
						try {
							if (lIn != null) {
								lIn.close();
							}
						} catch (java.io.IOException e) {
							// nothing was written; the merge goes on
						}
					}
				}
			}
		}
	}
}
