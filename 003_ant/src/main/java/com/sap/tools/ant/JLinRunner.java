/*
 * Runs JLin source analysis from inside an Ant javac task, using the task's source dirs, file
 * list, classpath and destdir. initialize() must run first because it sets nearly every field: it
 * reads Ant properties into log directories, retry settings, test configuration URLs, the merged
 * test set, the search path parameters and the first free result file number. run() then builds
 * Java and FindBugs test objects and packs them into requests of about FILE_NUMBER_MAX files each.
 * It hands each request to the default processor and writes each response as JLResults_n.xml. The
 * static errorResponse and warningResponse carry results between these steps, and two static
 * caches keep parsed test configurations and classification files for every runner in the JVM.
 */
package com.sap.tools.ant;

import com.sap.tc.jtools.jlint.Version;
import com.sap.tc.jtools.jlint.classification.CodeClassification;
import com.sap.tc.jtools.jlint.env.ProjectEnvironment;
import com.sap.tc.jtools.jlint.env.ProjectEnvironmentFactory;
import com.sap.tc.jtools.jlint.extension.TestProviderInterface;
import com.sap.tc.jtools.jlint.findbugs.FindBugsTestObject;
import com.sap.tc.jtools.jlint.findbugs.FindBugsTestObjectCreator;
import com.sap.tc.jtools.jlint.java.JavaFileArrayTestObject;
import com.sap.tc.jtools.jlint.java.JavaFileList;
import com.sap.tc.jtools.jlint.java.JavaTestObjectCreator;
import com.sap.tc.jtools.jlint.jom.JomParserProcessor;
import com.sap.tc.jtools.jlint.log.Log;
import com.sap.tc.jtools.jlint.retry.JLinRetryMechanism;
import com.sap.tc.jtools.jtci.clientapi.IRequestProcessor;
import com.sap.tc.jtools.jtci.clientapi.ProcessorCache;
import com.sap.tc.jtools.jtci.exceptions.BadTreeException;
import com.sap.tc.jtools.jtci.exceptions.ToolInitializationException;
import com.sap.tc.jtools.jtci.parameters.ParameterInterface;
import com.sap.tc.jtools.jtci.parameters.ParameterTool;
import com.sap.tc.jtools.jtci.request.PerformRequest;
import com.sap.tc.jtools.jtci.response.PerformResponse;
import com.sap.tc.jtools.jtci.response.Result;
import com.sap.tc.jtools.jtci.response.ResultInterface;
import com.sap.tc.jtools.jtci.test.ITestMessageDescription;
import com.sap.tc.jtools.jtci.test.Test;
import com.sap.tc.jtools.jtci.test.TestSet;
import com.sap.tc.jtools.jtci.testobject.TestObject;
import com.sap.tc.jtools.util.collections.FileModelCache;
import com.sap.tc.jtools.util.collections.IModelProvider;
import com.sap.tc.jtools.util.collections.ModelProviderException;
import com.sap.tc.jtools.util.xml.XMLParseException;
import com.sap.tc.jtools.util.xml.XMLTool;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.taskdefs.Javac;
import org.apache.tools.ant.types.Path;

/**
 * Each construction overwrites the static lastCreatedInstance, so the class keeps a reference only
 * to the newest runner in the JVM.
 */
public class JLinRunner {
	/**
	 * if the project name can not be determined the project name 'unknown_project' is used
	 */
	public static final String UNKNOWN_PROJECT = "unknown_project";

	/**
	 * The constructor calls getProject() on this task, so it is never null afterwards; it supplies
	 * srcdir, classpath, destdir, encoding and file list, and it is also the target of all Ant log
	 * output.
	 */
	private Javac javacTask;

	private Project project;

	/**
	 * jlin.log.dir is the only required property (unless setLogDir was called); initialize() falls
	 * back to defaults for the others, and jlin.failonfatal is only traced by logConfiguration.
	 */
	public static final String ANT_PROPERTY_JLIN_LOG = "jlin.log.dir";

	public static final String ANT_PROPERTY_JLIN_TESTCFG_GLOBAL_FILE = "jlin.testconfig.global.file";

	public static final String ANT_PROPERTY_JLIN_TESTCFG_LOCAL_FILE = "jlin.testconfig.local.file";

	public static final String ANT_PROPERTY_PROJECT_NAME = "jlin.project.name";

	public static final String ANT_PROPERTY_JLIN_INVENTORY_GENERATION = "jlin.inventory.generation";

	public static final String ANT_PROPERTY_JDK_HOME_DIR = "jlin.jdk.dir";

	public static final String ANT_PROPERTY_CLASSIFICATION_FILE = "jlin.codeclassification.file";

	public static final String ANT_PROPERTY_ENCODING = "central.build.compiler.encoding";

	public static final String ANT_PROPERTY_CHECK_WRITABLE_ONLY = "jlin.checkwritableonly";

	public static final String ANT_PROPERTY_JLIN_FAIL = "jlin.failonfatal";

	public static final String ANT_PROPERTY_RETRY_COUNT = "jlin.retrycount";

	public static final String ANT_PROPERTY_SLEEP_TIME = "jlin.sleeptime";

	/**
	 * setSearchPaths compares these against lowercased file names, so "LIB.JAR" also counts as a
	 * library.
	 */
	public static final String JAR_EXTENSION = ".jar";
	public static final String ZIP_EXTENSION = ".zip";
	/**
	 * Folder under the log root where copyConfigFilesIfNecessary writes variants/testconfig.xml
	 * and tests/tests.xml.
	 */
	public static final String JLIN_SETTINGS_DIRNAME = "jlin_settings";

	/**
	 * Names of the string parameters that run() copies straight from the javac task into every
	 * PerformRequest.
	 */
	public static final String JAVAC_TASK_CLASSPATH = "javac.classpath";

	public static final String JAVAC_TASK_DESTDIR = "javac.destdir";

	public static final String JAVAC_TASK_SOURCE = "javac.source";

	public static final String JAVAC_TASK_BOOTCLASSPATH = "javac.bootclasspath";

	public static final String JAVAC_TASK_ENCODING = "javac.encoding";

	public static final String JAVAC_TASK_FILE_LIST_ARRAY = "javac.file.list";

	public static final String JAVAC_TASK_USER_DIR = "javac.user.dir";

	/**
	 * This has the same value as ANT_PROPERTY_PROJECT_NAME, so the subproject name and the JLin
	 * project name are read from one property key.
	 */
	public static final String JAPRO_SUBPROJECT_NAME = "jlin.project.name";

	public static final String JAPRO_PROJECT_NAME = "PROJECT";

	public static final String JAPRO_SUB_PROJECT_SRC_ROOT = "japro.project.src.root";

	public static final String JAPRO_PROJECT_RELEASE_VERSION = "japro.project.release.version";

	/**
	 * Keys of the Properties built by getProjectProperties and attached to every response.
	 */
	public static final String JLIN_PROP_ACHASSIGNMENT = "ACHAssignment";

	public static final String JLIN_PROP_MAIL_RESPONSIBLE = "mailResponsible";

	public static final String JLIN_PROP_PROJECT = "PROJECT";

	public static final String JLIN_PROP_PERFORCE_SERVER = "perforceServer";

	public static final String JLIN_PROP_PATH = "path";

	public static final String JLIN_PROP_RELEASE = "RELEASE";

	public static final String JLIN_PROP_SRC_DIR = "jlin.src.dir";

	/**
	 * Parameter names for the search paths that setSearchPaths builds once and run() adds to every
	 * request.
	 */
	private static final String PARAMETER_JAVA_LIBRARIES = "Java libraries";
	private static final String PARAMETER_SOURCE_FOLDERS = "Source folders";
	private static final String PARAMETER_CLASS_FOLDERS = "Class folders";
	private static final String PARAMETER_SOURCE_ENCODING = "Source encoding";
	/**
	 * Fixed English locale, so logEnd always groups digits with commas: 12345 ms is printed as
	 * "12,345".
	 */
	private static final NumberFormat TIME_FORMATTER = NumberFormat
			.getInstance(Locale.ENGLISH);
	/**
	 * Result files are named JLResults_<n>.xml in projectLogDir; setRequestNumber searches for the
	 * first n that has no such file.
	 */
	private static final String RESULTFILE_PREFIX = "JLResults_";
	private static final String REQUESTFILE_PREFIX = "JLRequest_";
	// maximum number of files per request and per file list
	private static final int FILE_NUMBER_MAX = 200;

	/**
	 * Static, so it refers to the most recently constructed runner across all javac tasks in this
	 * JVM, or null before the first one.
	 */
	private static JLinRunner lastCreatedInstance = null;

	/**
	 * Shared response for the request being built. getMergedTestConfig may add initialization
	 * errors to it before the request loop starts; run() saves it after each request and then sets
	 * it to null, and several paths create it again when null.
	 */
	private static PerformResponse errorResponse = new PerformResponse(
			"Response for Request no. 0a");

	/**
	 * Set only by checkClassification and null when the classification has no malformed patterns;
	 * run() copies its results into every request's response.
	 */
	private static PerformResponse warningResponse = null;

	/**
	 * Parses a test configuration file for TESTCONFIG_CACHE; parse, tree, read and close failures
	 * are all rethrown as ModelProviderException.
	 */
	private static final IModelProvider<TestSet> TESTSET_PROVIDER = new IModelProvider<TestSet>() {
		public TestSet createModel(File file) throws ModelProviderException {
			InputStream in = null;
			try {
				in = new BufferedInputStream(new FileInputStream(file));
				return new TestSet(XMLTool.parseStream(in));
			} catch (BadTreeException e) {
				throw new ModelProviderException(e);
			} catch (IOException e) {
				throw new ModelProviderException(e);
			} catch (XMLParseException e) {
				throw new ModelProviderException(e);
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
						throw new ModelProviderException(e);
					}
				}
			}
		}
	};

	/**
	 * Parses a code classification file for CLASSIFICATION_CACHE; read, parse and close failures
	 * are all rethrown as ModelProviderException.
	 */
	private static final IModelProvider<CodeClassification> CLASSIFICATION_PROVIDER = new IModelProvider<CodeClassification>() {
		public CodeClassification createModel(File file) throws ModelProviderException {
			InputStream in = null;
			try {
				in = new BufferedInputStream(new FileInputStream(file));
				if (errorResponse == null) {
					errorResponse = new PerformResponse("Response for Request no. Xa");
				}
				return new CodeClassification(XMLTool.parseStream(in));
			} catch (IOException e) {
				throw new ModelProviderException(e);
			} catch (XMLParseException e) {
				throw new ModelProviderException(e);
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
						throw new ModelProviderException(e);
					}
				}
			}
		}
	};

	/**
	 * Static, so parsed test sets are shared by every runner; readTestSet returns a copy of the
	 * cached set, not the cached object itself.
	 */
	private static final FileModelCache<TestSet> TESTCONFIG_CACHE =
			new FileModelCache<TestSet>(TESTSET_PROVIDER, 5);

	/**
	 * getClassification returns the cached CodeClassification object itself, so all callers for
	 * one file share one instance.
	 */
	private static final FileModelCache<CodeClassification> CLASSIFICATION_CACHE =
			new FileModelCache<CodeClassification>(CLASSIFICATION_PROVIDER, 5);

	/**
	 * Used when the property is missing or empty, and also as the default that
	 * getProjectProperties writes into the response properties.
	 */
	private static final int DEFAULT_RETRY_COUNT = 3;

	private static final long DEFAULT_SLEEP_TIME = 5000;

	/**
	 * Static and reassigned by every initialize(), so the values from the most recent runner apply
	 * to all runners.
	 */
	private static int retryCount = DEFAULT_RETRY_COUNT;
	private static long sleepTime = DEFAULT_SLEEP_TIME;

	private String jdkHomeDir;
	protected String jlinLogDir;
	private String jlinProjectName;
	/**
	 * Absolute directory for result and request files: the log dir alone, or the log dir plus the
	 * project name when one is set.
	 */
	private String projectLogDir;
	protected String classificationFileName;

	/**
	 * The errorResponse check only applies when an earlier run left it null; the new response has
	 * no results, so it does not trigger the early exit in run().
	 */
	public JLinRunner(Javac javacTask) {
		this.javacTask = javacTask;
		project = javacTask.getProject();
		if (errorResponse == null) {
			errorResponse = new PerformResponse("Response for Request no. 0b");
		}
		lastCreatedInstance = this;
	}

	/**
	 * initialize() only ever sets this to true and never back to false; it controls the canCheck
	 * filter in getTestObjects.
	 */
	private boolean checkWritableOnly = false;

	public static JLinRunner getLastCreatedInstance() {
		return lastCreatedInstance;
	}

	// set up log file logging by default
	static {
		// Runs once when the class loads, so file logging is configured before any runner logs
		// anything.
		Log.configureStandaloneFileLog();
	}

	/**
	 * Called last in getProjectProperties with the fully built Properties, so overrides can add or
	 * replace keys before those properties are attached to a response.
	 */
	protected void fillInAdditonalProps(Properties p) {
		/* this is an empty method for subclasses to overwrite */
	}

	/**
	 * Exceptions are traced and swallowed here, including BuildException and IOException from
	 * initialize(). A JlinInitException aborts with an Ant error message, and the early exits skip
	 * logEnd. The FindBugs step catches NoClassDefFoundError, so a missing library does not stop
	 * the run.
	 */
	public void run() {
		try {
			// The listener is removed in the outer finally, so every exit path, including the
			// early returns, unregisters it.
			Log.registerLogListener();
			try {
				initialize();
				log("JLin version " + Version.VERSION + " " + Version.CHANGELIST
						+ ", JDT compiler version "
						+ JomParserProcessor.JDT_COMPILER_VERSION, Project.MSG_INFO);
				log("Log/Trace file: " + Log.getCurrentFileLogLocation(),
						Project.MSG_INFO);
				copyConfigFilesIfNecessary();
				Log.FRWK_TRC.infoT("Starting source code analysis...");
			} catch (JlinInitException ie) {
				Log.FRWK_TRC.traceThrowableT(
						500,
						"JlinInitException caught",
						ie);
				log("ERROR: " + ie.getMessage(), Project.MSG_ERR);
				log("Aborting due to initialization exception (see logs for details)", Project.MSG_ERR);
				return;
			} finally {
				// Runs even when initialization aborts, so the trace shows whatever values were
				// set up to that point, including nulls.
				logConfiguration();
			}

			// Taken after initialization, so the time reported by logEnd covers building the test
			// objects and processing the requests, not setup.
			startTime = System.currentTimeMillis();

			JavaFileArrayTestObject[] testObjects = getTestObjects(checkWritableOnly);

			// Starts as an empty array so that a missing FindBugs library leaves zero extra test
			// objects instead of null.
			Object[] findbugsTestObjects = new TestObject[0];
			try { // in case the library has NOT been loaded we will then not
						// propagate an error.
				findbugsTestObjects = getFindBugsTestObjects();
			} catch (NoClassDefFoundError err) {
				Log.FRWK_TRC.infoT("FindBugs not found in classpath: " + err);
			}

			// Java source test objects come first and FindBugs objects after them; the request
			// loop sends them in this order.
			TestObject[] allTestObjects = new TestObject[testObjects.length
					+ findbugsTestObjects.length];
			System.arraycopy(testObjects, 0, allTestObjects, 0, testObjects.length);
			System.arraycopy(findbugsTestObjects, 0, allTestObjects, testObjects.length,
					findbugsTestObjects.length);

			// Errors gathered during setup, such as a global test config that cannot be found, are
			// written to JLResults_1001.xml with the project properties, and no request is
			// processed at all.
			if (errorResponse != null && errorResponse.getResults().length > 0) {
				errorResponse.setProperties(getProjectProperties());
				saveResponse(errorResponse, 1001);
				errorResponse = null; // reset
				// do not perform any request
				return;
			}
			// Index of the next test object that has not been sent yet; each pass of the outer
			// loop builds one request and moves this index forward.
			int testObjNo = 0;
			while (testObjNo < allTestObjects.length) {
				// create the response for this request
				if (errorResponse == null) {
					errorResponse = new PerformResponse("Response for Request no. A "
							+ currentRequestNumber);
				}

				Log.FRWK_TRC.infoT("Start processing request number: "
						+ currentRequestNumber);

				// copy initialization warnings to each request response
				if (warningResponse != null && warningResponse.getResults().length > 0) {
					errorResponse.addResults(warningResponse.getResults());
				}
				PerformRequest performRequest = new PerformRequest("Request_"
						+ currentRequestNumber);

				// ant parameter
				performRequest.addParameter(javaLibraries);
				performRequest.addParameter(classFolders);
				performRequest.addParameter(sourceFolders);
				if (sourceEncodingParam != null) {
					performRequest.addParameter(sourceEncodingParam);
				}
				if (sourceComplianceLevelParam != null) {
					performRequest.addParameter(sourceComplianceLevelParam);
				}
				if (javacTask != null) {
					Path classpath = javacTask.getClasspath();
					if (classpath != null) {
						performRequest.addParameter(ParameterTool.createParameter(
								JAVAC_TASK_CLASSPATH, "STRING", classpath
										.toString()));
					}

					Path bootclasspath = javacTask.getBootclasspath();
					if (bootclasspath != null) {
						performRequest.addParameter(ParameterTool.createParameter(
								JAVAC_TASK_BOOTCLASSPATH, "STRING",
								bootclasspath.toString()));
					}

					File destDir = javacTask.getDestdir();
					if (destDir != null) {
						performRequest.addParameter(ParameterTool.createParameter(
								JAVAC_TASK_DESTDIR, "STRING", destDir
										.getAbsolutePath()));
					}

					String encoding = javacTask.getEncoding();
					if (encoding != null) {
						performRequest.addParameter(ParameterTool.createParameter(
								JAVAC_TASK_ENCODING, "STRING", encoding));
					}

					// The full javac file list, as absolute paths, is passed on whatever the
					// writable-only filter in getTestObjects decided.
					File[] fileList = javacTask.getFileList();
					if (fileList != null) {
						String[] fileListString = new String[fileList.length];
						for (int i = 0; i < fileList.length; i++) {
							fileListString[i] = fileList[i].getAbsolutePath();
						}
						performRequest.addParameter(ParameterTool.createParameter(
								JAVAC_TASK_FILE_LIST_ARRAY, "STRING[]",
								fileListString));
					}

					// getProjectProperties falls back to UNKNOWN_PROJECT, so projectName is never
					// null at this point.
					String projectName = getProjectProperties().getProperty(
							JLIN_PROP_PROJECT);
					performRequest.addParameter(ParameterTool.createParameter(
							JLIN_PROP_PROJECT, "STRING", projectName));

					String userDir = javacTask.getProject().getProperty("user.dir");
					// This reads jlin.project.name, which getProjectProperties also defaults to
					// UNKNOWN_PROJECT, so the test below depends in practice only on user.dir
					// being set.
					String subprojectName = getProjectProperties().getProperty(
							JAPRO_SUBPROJECT_NAME);
					if (userDir != null && subprojectName != null && projectName != null) {
						File subprojectSourceDir = new File(new File(userDir).getParent()
								+ File.separator + "src" + File.separator + "SCs" + File.separator + "sap.com"
								+ File.separator + projectName + File.separator + "DCs"
								+ File.separator + "sap.com"
								+ File.separator + subprojectName);

						// add japro supplied project release version to request
						performRequest.addParameter(ParameterTool.createParameter(
								JAPRO_PROJECT_RELEASE_VERSION, "STRING",
								new File(userDir).getParentFile().getCanonicalFile()
										.getName()));

						if (subprojectSourceDir.exists()) {
							performRequest.addParameter(ParameterTool.createParameter(
									JAVAC_TASK_USER_DIR, "STRING",
									subprojectSourceDir.getAbsolutePath()));
						} else {
							// check for standalone variant
							subprojectSourceDir = new File(new File(userDir).getParent()
									+ File.separator + "src" + File.separator
									+ subprojectName);
							if (subprojectSourceDir.exists()) {
								performRequest.addParameter(ParameterTool.createParameter(
										JAVAC_TASK_USER_DIR, "STRING",
										subprojectSourceDir.getAbsolutePath()));
							} else {
								// When neither layout exists, the literal "unknown" is sent
								// instead of a path.
								performRequest.addParameter(ParameterTool.createParameter(
										JAVAC_TASK_USER_DIR, "STRING",
										"unknown"));
							}
						}
					}
					else {
						// passing user.dir if no subproject source dir could be determined
						performRequest.addParameter(ParameterTool.createParameter(
								JAVAC_TASK_USER_DIR, "STRING", userDir));
					}
				}

				// Tests are added before the sources; see addTests for the CheckConfiguration
				// rule.
				addTests(performRequest);

				// Whole test objects are added until the summed component count reaches
				// FILE_NUMBER_MAX. The check happens before each add, so a request can go over the
				// limit: objects with 150 and 150 components both go in, giving 300. At least one
				// object is always added, so the outer loop always moves forward.
				int fileCount = 0;
				while (testObjNo < allTestObjects.length && fileCount < FILE_NUMBER_MAX) {
					performRequest.addSource(allTestObjects[testObjNo]);
					fileCount += allTestObjects[testObjNo].getComponentCount();
					testObjNo++;
				}

				// The request XML is written only when debug tracing is on, and it is written
				// before processing, so it is kept even if processing fails.
				if (Log.FRWK_TRC.beDebug()) {
					saveRequest(performRequest, currentRequestNumber);
				}
				performRequest(performRequest, currentRequestNumber);

				// The response is saved under this request's number even when processing threw an
				// exception, together with whatever results it had gathered.
				saveResponse(errorResponse, currentRequestNumber);
				errorResponse = null;

				// Numbering continues from the first free number found by setRequestNumber, so
				// result files from earlier runs in the same directory are not overwritten.
				currentRequestNumber++;
			}
			logEnd();
		} catch (Exception ex) {
			Log.FRWK_TRC.traceThrowableT(
					500,
					"Exception caught in JLinrunner.run()",
					ex);
		} finally {
			Log.removeLogListener();
		}
	}

	/**
	 * Initialize the currentRequestNumber with the first index that is free
	 * (<code>JLResults_x.xml</code> does not yet exist)
	 */
	private void setRequestNumber() {
		// Starts from the current value, 0 on a new runner: if JLResults_0.xml and JLResults_1.xml
		// exist, the number becomes 2.
		while (true) {
			File resultFile = new File(
					projectLogDir,
					RESULTFILE_PREFIX + String.valueOf(currentRequestNumber) + ".xml"); //$NON-NLS-1$
			if (resultFile.exists()) {
				currentRequestNumber++;
			} else {
				break;
			}
		}
	}

	/**
	 * With a startTime of 1000 and an endTime of 3500, this logs "Execution time: 2,500 ms".
	 * Failures are only traced.
	 */
	private void logEnd() {
		try {
			Log.FRWK_TRC.infoT("Finished source code analysis.");
			endTime = System.currentTimeMillis();

			Log.FRWK_TRC.infoT("Execution time: "
					+ TIME_FORMATTER.format(endTime - startTime) + " ms");
		} catch (Exception e) {
			Log.FRWK_TRC.traceThrowableT(500,
					"Exception caught during JLinRunner.logEnd()", e);
		}
	}

	/**
	 * Must be called before run(); initialize() reads jlin.log.dir only while this field is still
	 * null, so a value set here takes precedence.
	 */
	public void setLogDir(String logDir) {
		this.jlinLogDir = logDir;
	}

	/**
	 * The order matters: projectLogDir must exist before setRequestNumber, the encoding property
	 * is pushed into the javac task before setSearchPaths reads it, and the processor must be
	 * loaded before the tests are merged. A retry or sleep value that is not a number throws
	 * NumberFormatException rather than JlinInitException.
	 */
	protected void initialize() throws JlinInitException, IOException {
		if (jlinLogDir == null) {
			jlinLogDir = project.getProperty(ANT_PROPERTY_JLIN_LOG);
		}

		if (jlinLogDir == null) {
			throw new JlinInitException("ant property " + ANT_PROPERTY_JLIN_LOG
					+ " not set!");
		}

		// Project name comes from ant property, i.e. "jlin.project.name"
		jlinProjectName = project.getProperty(ANT_PROPERTY_PROJECT_NAME);

		// jlin.log.dir=/logs with project name P gives /logs/P; without a project name it gives
		// /logs.
		if (jlinProjectName == null) {
			projectLogDir = new File(jlinLogDir).getAbsolutePath();
		} else {
			projectLogDir = new File(jlinLogDir, jlinProjectName).getAbsolutePath();
		}
		File projectResultDir = new File(projectLogDir);
		projectResultDir.mkdirs();

		// set project properties on project environment to provide information
		// for JOM
		Properties projectProperties = getProjectProperties();
		if (projectProperties != null) {
			projectProperties.setProperty("project.basedir", project.getBaseDir()
					.getAbsolutePath());
			ProjectEnvironment projectEnvironment = ProjectEnvironmentFactory
					.getProjectEnvironment();

			projectEnvironment.setProjectProperties(projectProperties);
		}

		String retryCountString = project.getProperty(ANT_PROPERTY_RETRY_COUNT);
		// An empty string is treated like a missing property.
		if (retryCountString == null || "".equals(retryCountString)) {
			// use default
			retryCount = DEFAULT_RETRY_COUNT;
			log(ANT_PROPERTY_RETRY_COUNT + " does not exist and will be used default "
					+ "value " + DEFAULT_RETRY_COUNT);
		} else {
			retryCount = Integer.parseInt(retryCountString);
			log(ANT_PROPERTY_RETRY_COUNT + " set to " + retryCount);
		}

		String sleepTimeString = project.getProperty(ANT_PROPERTY_SLEEP_TIME);
		if (sleepTimeString == null || "".equals(sleepTimeString)) {
			// use default
			sleepTime = DEFAULT_SLEEP_TIME;
			log(ANT_PROPERTY_SLEEP_TIME
					+ " does not exist and will be used default value " + DEFAULT_SLEEP_TIME);
		} else {
			sleepTime = Long.parseLong(sleepTimeString);
			log(ANT_PROPERTY_SLEEP_TIME + " set to " + sleepTime);
		}

		String localTestCfg = project.getProperty(ANT_PROPERTY_JLIN_TESTCFG_LOCAL_FILE);
		new JLinRetryMechanism();
		// The local config is resolved only when its property is set. An unreachable URL is only
		// logged and kept; getMergedTestConfig checks it again and skips it.
		if (localTestCfg != null) {
			localTestConfigURL = getURL(localTestCfg);
			if (!isAvailable(localTestConfigURL)) {
				log(ANT_PROPERTY_JLIN_TESTCFG_LOCAL_FILE + ": " + localTestCfg
						+ " does not exist and will be ignored.", Project.MSG_ERR);
			}
		}
		String globalTestCfg = project.getProperty(ANT_PROPERTY_JLIN_TESTCFG_GLOBAL_FILE);
		// Resolved even when the property is unset, in which case getURL gives null. A missing
		// global config is reported to the response by getMergedTestConfig; the error here is
		// logged only when a value was given.
		globalTestConfigURL = getURL(globalTestCfg);
		if (globalTestCfg != null && (!isAvailable(globalTestConfigURL))) {
			log(ANT_PROPERTY_JLIN_TESTCFG_GLOBAL_FILE + ": " + globalTestCfg
					+ " does not exist and will be ignored.", Project.MSG_ERR);
		}

		jdkHomeDir = project.getProperty(ANT_PROPERTY_JDK_HOME_DIR);
		// A blank or whitespace-only value falls back to the running JVM's java.home; a path that
		// is not a directory aborts through JlinInitException.
		if (empty(jdkHomeDir)) {
			jdkHomeDir = System.getProperty("java.home"); //$NON-NLS-1$
		}
		if (!new File(jdkHomeDir).isDirectory()) {
			throw new JlinInitException("ant property " + ANT_PROPERTY_JDK_HOME_DIR
					+ ": " + jdkHomeDir + " is not a directory!");
		}

		// The property overrides the javac task's own encoding by changing the task itself, so
		// setSearchPaths and run() see this value.
		sourceEncoding = project.getProperty(ANT_PROPERTY_ENCODING);
		if (sourceEncoding != null) {
			javacTask.setEncoding(sourceEncoding);
		}

		classificationFileName = project
				.getProperty(ANT_PROPERTY_CLASSIFICATION_FILE);
		// The default is codeClassification.xml in the project base dir; if that file does not
		// exist, getClassification uses the match-all classification.
		if (classificationFileName == null) {
			classificationFileName = new File(project.getBaseDir(),
					"codeClassification.xml").getAbsolutePath();
		}

		String checkWritableOnlyOption = project
				.getProperty(ANT_PROPERTY_CHECK_WRITABLE_ONLY);
		if (checkWritableOnlyOption != null) {
			// " TRUE " trims and lowercases to "true" and enables the filter; any value other than
			// on/true, such as "yes", leaves it off.
			String trimmedWritableOnly = checkWritableOnlyOption.trim().toLowerCase(
					Locale.ENGLISH);
			if ("on".equals(trimmedWritableOnly)
					|| "true".equals(trimmedWritableOnly)) {
				checkWritableOnly = true;
			}
		}
		if (checkWritableOnly) {
			log("Only writable (checked out) files will be checked.",
					Project.MSG_INFO);
		}

		try {
			// A ToolInitializationException becomes a BuildException, which escapes as an
			// unchecked exception rather than JlinInitException, so run() traces it without the
			// "Aborting" message.
			processor = ProcessorCache.getDefaultProcessor();

			// Merge test configuration files
			mergedTests = getMergedTestConfig(ProcessorCache.getDefaultTestSet(),
					globalTestConfigURL, localTestConfigURL, javacTask);

		} catch (ToolInitializationException e) {
			throw new BuildException(e);
		}

		setSearchPaths();

		// Must run after projectLogDir is set, because it probes for existing result files in that
		// directory.
		setRequestNumber();
	}

	/**
	 * A new retry helper is created for each check, so availability is tested again on every call.
	 */
	private static boolean isAvailable(URL url) {
		JLinRetryMechanism retry = new JLinRetryMechanism();
		return retry.isAvailable(url);
	}

	/**
	 * Resolution order: an existing file becomes a file URL, then a class loader resource, then
	 * HTTP credentials are stripped, and finally the string is parsed as a URL. A null or
	 * malformed input gives null. The input is trimmed first, so " cfg.xml " finds the file
	 * cfg.xml.
	 */
	private static URL getURL(String path) {
		if (path == null) {
			return null;
		}
		path = path.trim();
		// check if file
		File file = new File(path);
		if (file.isFile()) {
			try {
				return file.toURL();
			} catch (MalformedURLException e) {
				Log.FRWK_TRC.traceThrowableT(
						500,
						"Unable to create test variant URL for " + path,
						e);
				return null;
			}
		}
		// check classpath
		URL url = JLinRunner.class.getClassLoader().getResource(path);
		if (url != null) {
			return url;
		}
		// handle HTTP user/pass
		path = handleUserAndPass(path);
		// last resort -- valid or invalid URL
		try {
			return new URL(path);
		} catch (MalformedURLException e) {
			Log.FRWK_TRC.traceThrowableT(
					500,
					"Unable to create test variant URL for " + path,
					e);
			return null;
		}
	}

	/**
	 * Traces the resolved values rather than the raw properties: URLs after getURL, and the JDK
	 * dir after the java.home fallback.
	 */
	protected void logConfiguration() {
		Log.FRWK_TRC.infoT("ant properties:");
		Log.FRWK_TRC.infoT(ANT_PROPERTY_JLIN_TESTCFG_GLOBAL_FILE + ":     "
				+ globalTestConfigURL);
		Log.FRWK_TRC.infoT(ANT_PROPERTY_JLIN_TESTCFG_LOCAL_FILE + ":      "
				+ localTestConfigURL);
		Log.FRWK_TRC.infoT(ANT_PROPERTY_JLIN_LOG + ":                    " + jlinLogDir);
		Log.FRWK_TRC.infoT(ANT_PROPERTY_PROJECT_NAME + ":               "
				+ jlinProjectName);
		Log.FRWK_TRC.infoT(ANT_PROPERTY_JDK_HOME_DIR + ":                    "
				+ jdkHomeDir);
		Log.FRWK_TRC.infoT(ANT_PROPERTY_CLASSIFICATION_FILE + ":    "
				+ classificationFileName);
		Log.FRWK_TRC.infoT(ANT_PROPERTY_CHECK_WRITABLE_ONLY + ":          "
				+ String.valueOf(checkWritableOnly));
		Log.FRWK_TRC.infoT(ANT_PROPERTY_JLIN_FAIL + ":                "
				+ project.getProperty(ANT_PROPERTY_JLIN_FAIL));
		Log.FRWK_TRC.infoT(ANT_PROPERTY_ENCODING + ": " + sourceEncoding);
	}

	/**
	 * Both URLs hold getURL results and can be null when the property was unset or could not be
	 * resolved.
	 */
	private URL globalTestConfigURL;
	protected URL localTestConfigURL;
	private String sourceEncoding;
	private ParameterInterface javaLibraries;
	private ParameterInterface classFolders;
	private ParameterInterface sourceFolders;
	private ParameterInterface sourceEncodingParam;
	private ParameterInterface sourceComplianceLevelParam;
	protected ParameterInterface javacClasspath;
	/**
	 * Set by initialize() and read by addTests, checkClassification and
	 * copyConfigFilesIfNecessary, so those need initialize() to have run.
	 */
	protected TestSet mergedTests;
	/**
	 * Used in result and request file names; setRequestNumber moves it from 0 to the first free
	 * number.
	 */
	private int currentRequestNumber = 0;
	private long startTime;
	private long endTime;
	protected IRequestProcessor processor = null;

	/**
	 * Return a merged <code>TestSet</code> from given test variant files.
	 * <br>
	 * If the local file name parameter is <code>null</code> or an invalid file, it
	 * will be ignored.
	 * 
	 * @param defaultTestSet default configuration for All tests specified in the tests
	 *          descriptor file without changes
	 * @param globalTestCfgFile a File, a "jar resoure" or an URL string pointing to an
	 *          existing global test configuration
	 * @param localTestCfgFile a File, a "jar resoure" or an URL string pointing to an
	 *          existing local test configuration
	 * @param logTask ant task for logging
	 * @return merged TestSet
	 * @throws BuildException on configuration error
	 */
	public static TestSet getMergedTestConfig(TestSet defaultTestSet,
			String globalTestCfgFile, String localTestCfgFile, Task logTask) {
		// Both strings are resolved with the same file, resource and URL rules as initialize()
		// before merging.
		return getMergedTestConfig(defaultTestSet, getURL(globalTestCfgFile), getURL(
				localTestCfgFile), logTask);
	}

	/**
	 * Return a merged <code>TestSet</code> from given test variant files.
	 * <br>
	 * If the local file parameter is <code>null</code> or an invalid file, it will
	 * be ignored.
	 * 
	 * @param defaultTestSet default configuration for All tests specified in the tests
	 *          descriptor file without changes
	 * @param globalTestCfgFile a "jar resoure" or an URL pointing to an existing
	 *          global test configuration
	 * @param localTestCfgFile a "jar resoure" or an URL pointing to an existing local
	 *          test configuration
	 * @param logTask ant task for logging
	 * @return merged TestSet
	 * @throws BuildException on configuration error
	 */
	public static TestSet getMergedTestConfig(TestSet defaultTestSet,
			URL globalTestCfgFile, URL localTestCfgFile, Task logTask) {

		// An available global config is the base. Without one, an empty set named "EMPTY" is used,
		// and an error result goes to errorResponse so that run() writes JLResults_1001.xml and
		// skips processing.
		TestSet testSet = null;
		if (isAvailable(globalTestCfgFile)) {
			testSet = readTestSet(globalTestCfgFile);
			logTask.log("[JLin] Using test config \"" + testSet.getName()
					+ "\" from " + globalTestCfgFile.toExternalForm() + " version "
					+ testSet.getVersion());
		} else {
			// fall back to an empty test set and report the missing config
			testSet = new TestSet("EMPTY", new Test[0]);
			logTask.log("[JLin] global test config could not be found!",
					Project.MSG_WARN);
			Result result = new Result("Internal JLin Error", // testName
					"Java file list", // objectKey
					"43", // messageKey
					null, // parameter description set
					0, // priority
					1, // confidence
					"Cannot find global test config: " + globalTestCfgFile, // message
					new Properties()); // properties
			// Static callers may get here after run() has cleared the shared response, so it is
			// created first.
			if (errorResponse == null) {
				errorResponse = new PerformResponse("Response for Request no. Xc");
			}
			errorResponse.addResult(result);
		}

		// The local fatal level wins only if it is positive and higher: global 2 with local 3
		// gives 3, while local 1 or 0 keeps 2. Only active local tests whose names are missing
		// from the global set are added, so for a shared name the global test wins.
		if (isAvailable(localTestCfgFile)) {
			TestSet localTestSet = readTestSet(localTestCfgFile);
			int localFatalLevel = localTestSet.getFatalPrioLevel();
			if (localFatalLevel > 0) {
				if (localFatalLevel > testSet.getFatalPrioLevel()) {
					testSet.setFatalPrioLevel(localFatalLevel);
				}
			}

			// merge with local variant
			Test[] localTests = localTestSet.getActiveTests();
			for (int i = 0; i < localTests.length; i++) {
				if (testSet.getTest(localTests[i].getName()) == null) {
					testSet.addTest(localTests[i]);
				}
			}
		}

		return testSet;
	}

	private static TestSet readTestSet(URL cfgUrl) {
		// file: URLs go through TESTCONFIG_CACHE, keyed by the file, and a copy of the cached set is
		// returned, so merging never changes it. Every other URL is opened and parsed again on each
		// call.
		if ("file".equals(cfgUrl.getProtocol())) {
			try {
				return new TestSet(TESTCONFIG_CACHE.getModel(new File(cfgUrl.getPath())).toStructureTree());
			} catch (ModelProviderException e) {
				throw new BuildException(e);
			} catch (BadTreeException e) {
				throw new BuildException(e);
			}
		}
		// Failures to open, parse, build the tree or close the stream all become BuildException,
		// which stops the merge.
		TestSet testSet = null;
		InputStream in = null;
		try {
			in = cfgUrl.openStream();
			testSet = new TestSet(XMLTool.parseStream(in));
		} catch (IOException e) {
			throw new BuildException(e);
		} catch (BadTreeException e) {
			throw new BuildException(e);
		} catch (XMLParseException e) {
			throw new BuildException(e);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					throw new BuildException(e);
				}
			}
		}
		return testSet;
	}

	/**
	 * Overwrites any file with the same index. Write failures are traced and not thrown, so run()
	 * goes on to the next request.
	 */
	private void saveResponse(PerformResponse performResponse,
			int currentRequestIndex) {
		File outputFile = new File(projectLogDir, RESULTFILE_PREFIX
				+ String.valueOf(currentRequestIndex) + ".xml"); //$NON-NLS-1$
		OutputStream outStream = null;
		try {
			outStream = new BufferedOutputStream(new FileOutputStream(outputFile));
			XMLTool.writeDocument(performResponse.toStructureTree(), outStream);
		} catch (Exception e) {
			Log.FRWK_TRC.traceThrowableT(
					500,
					"Exception caught saving response file " + outputFile,
					e);
		} finally {
			if (outStream != null) {
				try {
					outStream.close();
				} catch (IOException e) {
					Log.FRWK_TRC.traceThrowableT(
							500,
							"Exception caught closing response file "
									+ outputFile,
							e);
				}
			}
		}
		Log.FRWK_TRC.infoT("Perform response saved to file "
				+ outputFile.getAbsolutePath());
	}

	/**
	 * run() normally creates the response before this point; the fallback builds one through the
	 * processor's response handler. Project properties are attached before processing so they
	 * appear in the saved file.
	 */
	private void performRequest(PerformRequest performRequest, int reqNo) {
		if (errorResponse == null) {
			errorResponse = processor.getResponseHandler().createResponse(
					"Response for Request no. B " + reqNo);
		}

		Properties p = getProjectProperties();
		errorResponse.setProperties(p);

		try {
			Log.FRWK_TRC.infoT("Starting perform request...");
			processor.process(performRequest, errorResponse);
			Log.FRWK_TRC.infoT("Request processed");
		} catch (Exception e) {
			// Processing failures are only traced, so run() still saves the partial response and
			// goes on to the next request.
			Log.FRWK_TRC.traceThrowableT(
					500,
					"Exception caught during processing of request "
							+ performRequest.getName(),
					e);
		}
	}

	/**
	 * Built fresh on every call from Ant properties with defaults. The path is made of depot,
	 * project and release: d, P and R give "//d/P/R", and with none set it gives
	 * "//unknown_depot/unknown_project/unknown_release". The retry and sleep entries are the raw
	 * property strings, not the parsed values.
	 */
	private Properties getProjectProperties() {
		Properties p = new Properties();
		String csnComponent = getProjectProperty("CSN_COMPONENT", S_NOT_SPEC);
		p.setProperty(JLIN_PROP_ACHASSIGNMENT, csnComponent);
		String mailResponsible = getProjectProperty("MAIL_RESPONSIBLE", S_NOT_SPEC);
		p.setProperty(JLIN_PROP_MAIL_RESPONSIBLE, mailResponsible);
		String perforceServer = getProjectProperty("sync.info.port", S_NOT_SPEC);
		p.setProperty(JLIN_PROP_PERFORCE_SERVER, perforceServer);
		// this is the (dbstring) name of the project (e.g. SCA_CORE_138)
		String projectName = getProjectProperty(JLIN_PROP_PROJECT, UNKNOWN_PROJECT);
		p.setProperty(JLIN_PROP_PROJECT, projectName);
		p.setProperty("verbose", getProjectProperty("verbose", "false"));
		String perforceDepot = getProjectProperty("sync.info.depot", "unknown_depot");
		String release = getProjectProperty(JLIN_PROP_RELEASE, "unknown_release");

		String path = String.format("//%s/%s/%s", perforceDepot, projectName, release);
		p.setProperty(JLIN_PROP_PATH, path);

		String retryCount = getProjectProperty(ANT_PROPERTY_RETRY_COUNT, String
				.valueOf(DEFAULT_RETRY_COUNT));
		p.setProperty(ANT_PROPERTY_RETRY_COUNT, retryCount);

		String sleepTime = getProjectProperty(ANT_PROPERTY_SLEEP_TIME, String
				.valueOf(DEFAULT_SLEEP_TIME));
		p.setProperty(ANT_PROPERTY_SLEEP_TIME, sleepTime);

		// set jlin log dir
		String jlinLogProperty = getProjectProperty(ANT_PROPERTY_JLIN_LOG, "unknown");

		// fall back to the log dir set via setLogDir()
		if ("unknown".equals(jlinLogProperty) && jlinLogDir != null) {
			jlinLogProperty = jlinLogDir;
		}

		p.setProperty(ANT_PROPERTY_JLIN_LOG, jlinLogProperty);

		// set project name
		p.setProperty(ANT_PROPERTY_PROJECT_NAME, getProjectProperty(
				ANT_PROPERTY_PROJECT_NAME, UNKNOWN_PROJECT));

		// set inventory generation on/off
		p.setProperty(ANT_PROPERTY_JLIN_INVENTORY_GENERATION, getProjectProperty(
				ANT_PROPERTY_JLIN_INVENTORY_GENERATION, "false"));

		// set source directory
		String srcDir = javacTask.getSrcdir().toString();

		// Ant's Path.toString joins several source dirs with the platform path separator, so this
		// can hold more than one directory.
		p.setProperty(JLIN_PROP_SRC_DIR, srcDir);

		fillInAdditonalProps(p);

		return p;
	}

	private static final String S_NOT_SPEC = "Not Specified"; //$NON-NLS-1$

	/**
	 * @param key the ant property name
	 * @param defaultValue value used if the property is not set
	 * @return the String value of a project property
	 */
	private String getProjectProperty(String key, String defaultValue) {
		// A property set to an empty string is returned as empty, not replaced by the default.
		String currentValue = javacTask.getProject().getProperty(key);

		return (currentValue != null ? currentValue : defaultValue);
	}

	private void saveRequest(PerformRequest performRequest, int currentRequestIndex) {

		// Written next to the result file as JLRequest_<n>.xml; only IOException is caught here.
		File reqFile = new File(projectLogDir, REQUESTFILE_PREFIX
				+ String.valueOf(currentRequestIndex) + ".xml");
		OutputStream outStream = null;
		try {
			outStream = new BufferedOutputStream(new FileOutputStream(reqFile));
			XMLTool.writeDocument(performRequest.toStructureTree(), outStream);
		} catch (IOException ioe) {
			Log.FRWK_TRC.traceThrowableT(
					500,
					"IOException caught saving request file " + reqFile,
					ioe);
		} finally {
			if (outStream != null) {
				try {
					outStream.close();
				} catch (IOException e) {
					Log.FRWK_TRC.traceThrowableT(
							500,
							"IOException caught closing request file "
									+ reqFile,
							e);
				}
			}
		}
		Log.FRWK_TRC.infoT("Perform request saved to file " + reqFile.getAbsolutePath());
	}

	/**
	 * CheckConfiguration is added first unless an active test has exactly that name after
	 * trimming; the active tests then follow in the merged set's order.
	 */
	private void addTests(PerformRequest performRequest) {
		Test[] tests = mergedTests.getActiveTests();
		boolean checkConfigurationIsConfigured = false;
		for (Test test : tests) {
			String name = test.getName().trim();
			if ("CheckConfiguration".equals(name)) {
				checkConfigurationIsConfigured = true;
			}
		}
		if (!checkConfigurationIsConfigured) {
			System.out.println("Adding Test CheckConfiguration");
			performRequest.addTest(new Test("CheckConfiguration", new ParameterInterface[0]));
		} else {
			System.out.println("Test CheckConfiguration is configured");
		}

		for (Test test : tests) {
			performRequest.addTest(test);
		}
	}

	/**
	 * Compile classpath entries are sorted by kind: jar or zip files become libraries, directories
	 * count as both source and class folders, and anything else is warned about and dropped. The
	 * srcdirs are then added as source folders. Class folders get the destdir or, without one, the
	 * srcdirs. Backslashes are turned into forward slashes throughout.
	 */
	private void setSearchPaths() {

		List<String> jarLibraries = new ArrayList<String>();
		List<String> sourceFoldersList = new ArrayList<String>();
		List<String> classFoldersList = new ArrayList<String>();

		// getCompileClasspath puts the boot classpath or the Java runtime first, so the runtime
		// jars also end up in the library list.
		String[] mixedLibraries = getCompileClasspath(javacTask.getClasspath())
				.list();
		for (int i = 0; i < mixedLibraries.length; i++) {
			File cpFile = new File(mixedLibraries[i]);
			if (cpFile.isFile()) {
				String lcName = mixedLibraries[i].toLowerCase(Locale.US);
				if (lcName.endsWith(JAR_EXTENSION) || lcName.endsWith(ZIP_EXTENSION)) {
					jarLibraries.add(mixedLibraries[i].replace('\\', '/'));
				} else {
					log("classpath entry: \""
							+ mixedLibraries[i]
							+ "\" is not recognized as jar or zip and will be ignored.",
							Project.MSG_WARN);
				}
			} else if (cpFile.isDirectory()) {
				sourceFoldersList.add(mixedLibraries[i].replace('\\', '/'));
				classFoldersList.add(mixedLibraries[i].replace('\\', '/'));
			} else {
				log("classpath entry: \"" + mixedLibraries[i]
						+ "\" does not exist and will be ignored.", Project.MSG_WARN);
			}
		}

		String[] sources = javacTask.getSrcdir().list();
		for (int i = 0; i < sources.length; i++) {
			sourceFoldersList.add(sources[i].replace('\\', '/'));
		}

		File destDir = javacTask.getDestdir();
		if (destDir == null) {
			for (int i = 0; i < sources.length; i++) {
				classFoldersList.add(sources[i].replace('\\', '/'));
			}
		} else {
			classFoldersList.add(destDir.toString().replace('\\', '/'));
		}

		javaLibraries = ParameterTool.createParameter(PARAMETER_JAVA_LIBRARIES,
				"STRING[]", jarLibraries.toArray(new String[jarLibraries
						.size()]));

		classFolders = ParameterTool.createParameter(PARAMETER_CLASS_FOLDERS,
				"STRING[]", classFoldersList
						.toArray(new String[classFoldersList.size()]));

		sourceFolders = ParameterTool.createParameter(PARAMETER_SOURCE_FOLDERS,
				"STRING[]", sourceFoldersList
						.toArray(new String[sourceFoldersList.size()]));

		if (javacTask.getEncoding() != null) {
			sourceEncodingParam = ParameterTool.createParameter(
					PARAMETER_SOURCE_ENCODING, "STRING", javacTask
							.getEncoding());
		}

		// "5" becomes "1.5", "1.4" stays "1.4", and any other value such as "8" gives null: then
		// no compliance parameter is built, a message goes to stderr, and the log line shows
		// "null".
		if (javacTask.getSource() != null) {
			String sourceLevelChecked = null;
			String trimmedSourceLevel = javacTask.getSource().trim();
			if ("1.3".equals(trimmedSourceLevel) || "1.4".equals(trimmedSourceLevel)) {
				sourceLevelChecked = trimmedSourceLevel;
			} else if ("1.5".equals(trimmedSourceLevel)
					|| "5".equals(trimmedSourceLevel)) {
				sourceLevelChecked = "1.5";
			} else if ("1.6".equals(trimmedSourceLevel)
					|| "6".equals(trimmedSourceLevel)) {
				sourceLevelChecked = "1.6";
			} else if ("1.7".equals(trimmedSourceLevel)
					|| "7".equals(trimmedSourceLevel)) {
				sourceLevelChecked = "1.7";
			}

			log("Using compiler source compliance level: " + sourceLevelChecked);
			if (sourceLevelChecked != null) {
				sourceComplianceLevelParam = ParameterTool.createParameter(
						"Source compliance level", "STRING",
						sourceLevelChecked);
			} else {
				System.err.println(
						"javac does tell the source version, but it can not be "
						+ "interpreted " + trimmedSourceLevel);
			}
		}
	}

	/**
	 * A null srcdir or classpath is treated as empty. Building the creator loads the
	 * classification and runs checkClassification again, which replaces warningResponse.
	 */
	private FindBugsTestObject[] getFindBugsTestObjects() {
		Path srcdir = javacTask.getSrcdir();
		String[] srcDirs = srcdir != null ? srcdir.list() : new String[0];

		Path cp = javacTask.getClasspath();
		String[] classPath = cp != null ? cp.list() : new String[0];

		File destDir = javacTask.getDestdir();
		// Without a destdir there is no class folder to hand on.
		if (destDir == null) {
			return new FindBugsTestObject[0];
		}

		FindBugsTestObjectCreator creator = getFindBugsTestObjCreator();

		return creator.createTestObject(Arrays.asList(srcDirs), destDir
				.getAbsolutePath(), Arrays.asList(classPath));
	}

	/**
	 * Paths are canonicalized and optionally limited to writable files. Each file is then assigned
	 * to the first srcdir it lies under and stored relative to it: srcdir /p/src with
	 * /p/src/a/B.java gives "a/B.java". Files under no srcdir are dropped. An IOException gives no
	 * test objects at all.
	 */
	private JavaFileArrayTestObject[] getTestObjects(boolean includeWritableFilesOnly) {
		String[] srcDirs = javacTask.getSrcdir().list();
		HashMap<String, String[]> fileMap = new HashMap<String, String[]>(srcDirs.length);
		List<JavaFileList> javaFileBundleList = new ArrayList<JavaFileList>();
		File[] compileList = javacTask.getFileList();
		List<String> srcFiles = new ArrayList<String>(compileList.length);
		try {
			for (int i = 0; i < compileList.length; i++) {
				String path = compileList[i].getCanonicalPath();
				if (checkWritableOnly) {
					if (compileList[i].canWrite()) {
						srcFiles.add(path);
					}
				} else {
					srcFiles.add(path);
				}
			}

			for (int i = 0; i < srcDirs.length; i++) {
				List<String> matchingFiles = new ArrayList<String>();
				String srcDir = project.resolveFile(srcDirs[i]).getCanonicalPath();
				srcDir = srcDir.replace('\\', '/');
				// matched files are removed through the iterator, so each file is
				// assigned to one source folder only
				for (Iterator<String> iter = srcFiles.iterator(); iter.hasNext();) {
					String src = iter.next().replace('\\', '/');
					// The trailing "/" stops /p/src from claiming files in a sibling folder such
					// as /p/src2.
					if (src.startsWith(srcDir + "/")) {
						matchingFiles.add(src.substring(srcDir.length() + 1));
						iter.remove();
					}
				}
				fileMap.put(srcDir, matchingFiles.toArray(new String[matchingFiles
						.size()]));
			}

			// HashMap order is unspecified, so the order of the bundles, and so of the requests,
			// can differ between runs.
			for (Iterator<String> iter = fileMap.keySet().iterator(); iter.hasNext();) {
				String baseDir = iter.next();
				String[] files = fileMap.get(baseDir);
				// split large folders into file lists of at most FILE_NUMBER_MAX files
				if (files.length < FILE_NUMBER_MAX) {
					javaFileBundleList.add(new JavaFileList(baseDir, files));
				} else {
					int fileCount = 0;
					// 450 files are split into lists of 200, 200 and 50; a folder of exactly 200
					// files goes through this branch and gives a single list.
					while ((fileCount < files.length)) {
						int size = fileCount + FILE_NUMBER_MAX < files.length
								? FILE_NUMBER_MAX
								: files.length - fileCount;

						String[] current = new String[size];

						System.arraycopy(files, fileCount, current, 0, size);
						javaFileBundleList.add(new JavaFileList(baseDir, current));
						fileCount = fileCount + size;
					}

				}
			}

			JavaTestObjectCreator creator = getTestObjCreator();
			return creator.createJavaTestObjects(javaFileBundleList
					.toArray(new JavaFileList[] {}));
		} catch (IOException e) {
			Log.FRWK_TRC.traceThrowableT(500, "IOException caught", e);
			return new JavaFileArrayTestObject[0];
		}
	}

	private FindBugsTestObjectCreator getFindBugsTestObjCreator() {
		CodeClassification classification = getClassification(new File(
				classificationFileName));
		checkClassification(classification);

		Properties p = new Properties();
		// A snapshot of all Ant project properties at this moment is handed to the creator.
		p.putAll(javacTask.getProject().getProperties());
		return new FindBugsTestObjectCreator(classification, p);
	}

	private JavaTestObjectCreator getTestObjCreator() {
		CodeClassification classification = getClassification(new File(
				classificationFileName));
		checkClassification(classification);

		// Same setup as for FindBugs: the cached classification, a pattern check that resets
		// warningResponse, and a snapshot of the project properties.
		Properties p = new Properties();
		p.putAll(javacTask.getProject().getProperties());
		return new JavaTestObjectCreator(classification, p);
	}

	private void checkClassification(CodeClassification classification) {
		// Reset on every call, so only the most recent check decides whether warnings are copied
		// into responses.
		warningResponse = null;
		String[] malformedPatterns = classification.getMalFormedPatterns();
		StringBuffer patternString = new StringBuffer("");
		// Malformed patterns p1 and p2 are joined as "p1, p2" into the PATTERN property of one
		// warning result.
		if (malformedPatterns.length > 0) {
			for (int i = 0; i < malformedPatterns.length; i++) {
				if (i > 0) {
					patternString.append(", ");
				}
				patternString.append(malformedPatterns[i]);
			}
			warningResponse = new PerformResponse(
					"Response for checking CodeClassification");
			Properties prop = new Properties();
			prop.put("PATTERN", patternString.toString());
			// Without CheckCodeClassification in the merged test set, the hardcoded prio is kept.
			Test test = mergedTests.getTest("CheckCodeClassification"); //$NON-NLS-1$
			ITestMessageDescription[] messages = test != null ? test.getMessages()
					: new ITestMessageDescription[0];
			// The priority is 3 unless the merged set has a CheckCodeClassification test with a
			// message keyed checkCodeClassification; if several messages match, the last one wins.
			int prio = 3;
			for (ITestMessageDescription message : messages) {
				if ("checkCodeClassification".equals(message.getKey())) {
					prio = message.getPriority();
					System.out
							.println("Overriding hardcoded prio of test CheckCodeClassification with value from configuration "
									+ prio);
				}
			}
			ResultInterface result = new Result("CheckCodeClassification", // testName
					"Java file list", // objectKey //$NON-NLS-1$
					"43", // messageKey
					null, // parameterdescription
					prio, // priority
					1, // confidence
					"checkCodeClassification", // message //$NON-NLS-1$
					prop // properties
			);
			warningResponse.addResult(result);
		}

	}

	/**
	 * Both a missing file and a file that cannot be read give the match-all classification, so
	 * every test runs on every source; a read failure is also logged as an Ant error.
	 */
	protected CodeClassification getClassification(File classificationFile) {
		if (!classificationFile.isFile()) {
			log(classificationFileName + " not found. All tests will be run on "
					+ "all sources.", Project.MSG_INFO);
			return CodeClassification.MATCHALL_CLASSIFICATION;
		}

		log(classificationFile.toString() + " will be used to classify sources.",
				Project.MSG_INFO);
		try {
			return CLASSIFICATION_CACHE.getModel(classificationFile);
		} catch (ModelProviderException e) {
			javacTask.log("exception caught reading " + classificationFile.toString()
					+ ": " + e.toString(), Project.MSG_ERR);
			javacTask.log("All tests will be run on all sources.", Project.MSG_ERR);
			return CodeClassification.MATCHALL_CLASSIFICATION;
		}
	}

	protected boolean empty(String string) {
		// A string of only whitespace also counts as empty.
		return string == null || string.trim().equals(""); //$NON-NLS-1$
	}


	/**
	 * Adds a message with default severity of <code>Project.MSG_INFO</code>.
	 *
	 * @param message The message
	 */
	protected void log(String message) {
		log(message, Project.MSG_INFO);
	}

	/**
	 * Adds a message to the build file logging.
	 *
	 * @param message The message
	 * @param severity One of the severity constants defined in the
	 *          <code>Project</code> class
	 */
	protected void log(String message, int severity) {
		// Each message goes to the Ant log with a "[JLin] " prefix and to the trace. The trace
		// level is 100 for debug, 300 for verbose and info, 400 for warn and 500 for error; any
		// other Ant level stays at 300.
		javacTask.log("[JLin] " + message, severity);

		int sapSeverity = 300;
		switch (severity) {
			case Project.MSG_DEBUG:
				sapSeverity = 100;
				break;
			case Project.MSG_VERBOSE:
				sapSeverity = 300;
				break;
			case Project.MSG_INFO:
				sapSeverity = 300;
				break;
			case Project.MSG_WARN:
				sapSeverity = 400;
				break;
			case Project.MSG_ERR:
				sapSeverity = 500;
				break;
		}

		Log.FRWK_TRC.logT(sapSeverity, Log.FRWK_CAT, message);
	}

	/**
	 * Needs mergedTests and processor, so it must run after initialize(). With a project name the
	 * files go under jlin.log.dir; without one, projectLogDir is the log dir itself, so they go
	 * under its parent. Both files are written again if either is missing, and any failure becomes
	 * a BuildException that ends run().
	 */
	protected void copyConfigFilesIfNecessary() {
		String logRootDir;
		if (jlinProjectName == null) {
			logRootDir = new File(projectLogDir).getParent();
		} else {
			logRootDir = jlinLogDir;
		}
		File testconfigFile = new File(logRootDir, JLIN_SETTINGS_DIRNAME
				+ "/variants/testconfig.xml");
		File testDescriptorFile = new File(logRootDir, JLIN_SETTINGS_DIRNAME
				+ "/tests/tests.xml");
		// When both files already exist they are kept as they are, even if the merged
		// configuration has changed.
		if (testconfigFile.isFile() && testDescriptorFile.isFile()) {
			return;
		}

		OutputStream testConfigStream = null;
		OutputStream testDefinitionStream = null;
		try {
			testconfigFile.getParentFile().mkdirs();
			testConfigStream = new BufferedOutputStream(new FileOutputStream(
					testconfigFile));
			XMLTool.writeDocument(mergedTests.toStructureTree(), testConfigStream);

			// write jlin_settings/tests/tests.xml
			TestProviderInterface testProvider = processor.getTestProvider();
			testDescriptorFile.getParentFile().mkdirs();
			testDefinitionStream = new BufferedOutputStream(new FileOutputStream(
					testDescriptorFile));
			XMLTool.writeDocument(testProvider.getTestDescriptionSet()
					.toStructureTree(), testDefinitionStream);
		} catch (Exception e) {
			throw new BuildException(e);
		} finally {
			if (testConfigStream != null) {
				try {
					testConfigStream.close();
				} catch (IOException e) {
					throw new BuildException(e);
				}
			}
			if (testDefinitionStream != null) {
				try {
					testDefinitionStream.close();
				} catch (IOException e) {
					throw new BuildException(e);
				}
			}
		}
	}

	/**
	 * Builds the classpath used for compiling: boot classpath (or the Java
	 * runtime), extension dirs, the destination dir and the task classpath.
	 */
	protected Path getCompileClasspath(Path compileClasspath) {
		// Ant's addExisting drops entries that do not exist. When includeantruntime is set, the
		// system classpath is appended after the task classpath; otherwise it is left out.
		Path classpath = new Path(project);

		// add dest dir to classpath so that previously compiled and
		// untouched classes are on classpath

		if (javacTask.getDestdir() != null) {
			classpath.setLocation(javacTask.getDestdir());
		}

		// Combine the build classpath with the system classpath, in an
		// order determined by the value of build.sysclasspath

		Path cp = compileClasspath;
		if (cp == null) {
			cp = new Path(project);
		}
		if (javacTask.getIncludeantruntime()) {
			classpath.addExisting(cp.concatSystemClasspath("last"));
		} else {
			classpath.addExisting(cp.concatSystemClasspath("ignore"));
		}

		Path bootClassPath = javacTask.getBootclasspath();
		Path newClassPath = new Path(javacTask.getProject());
		if (bootClassPath == null) {
			newClassPath.addJavaRuntime();
		} else {
			newClassPath.add(bootClassPath);
		}
		if (javacTask.getExtdirs() != null) {
			newClassPath.addExtdirs(javacTask.getExtdirs());
		}
		newClassPath.append(classpath);

		return newClassPath;
	}


	// for HTTP URLs of the form user:password@host set up a default authenticator
	// and strip the credentials from the URL
	private static String handleUserAndPass(String url) {
		if (url != null && url.startsWith("http://")) {
			int atIdx = url.indexOf('@');
			if (atIdx == -1) {
				return url;
			}
			if (atIdx < 7 || url.length() < 8) {
				return url;
			}
			String userPass = url.substring(7, atIdx);
			int colonIdx = userPass.indexOf(':');
			if (colonIdx == -1) {
				return url;
			}
			final String user = userPass.substring(0, colonIdx);
			Log.FRWK_TRC.infoT("HTTP user: \"" + user + "\"");
			final String pass = userPass.substring(colonIdx + 1);
			Log.FRWK_TRC.infoT("HTTP password: \"****\"");
			Authenticator.setDefault(new Authenticator() {
				@Override
				protected PasswordAuthentication getPasswordAuthentication() {
					return new PasswordAuthentication(user, pass.toCharArray());
				}
			});
			String trimmedUrl = "http://" + url.substring(atIdx + 1);
			Log.FRWK_TRC.infoT("trimmed URL: \"" + trimmedUrl + "\"");
			return trimmedUrl;
		}
		return url;
	}

	/**
	 * @return the global test configuration URL, or <code>null</code> if none
	 *         could be resolved
	 */
	public URL getGlobalTestConfigURL() {
		// Null until initialize() runs, and also null when the global config property was unset or
		// could not be turned into a URL.
		return globalTestConfigURL;
	}
}
