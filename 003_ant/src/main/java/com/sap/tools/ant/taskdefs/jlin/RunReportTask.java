/*
 * Ant task that builds a JLin HTML report from result files in a log directory tree. execute first
 * validates attributes and reads Ant properties through initialize. It then merges each project
 * subdirectory's response files into an index file and builds a Run, either from settings stored
 * in the log directory or from the default processor's tests plus the merged test set, and hands
 * it to RunReportManager. Afterwards it logs and stores the priority counts, can merge inventory
 * files, and compares warnings against the merged test set's fatal priority level. Depending on
 * configuration, that comparison can write a mail template and fail the build.
 */
package com.sap.tools.ant.taskdefs.jlin;

import com.sap.tc.jtools.jlint.TestDescriptionSet;
import com.sap.tc.jtools.jlint.jom.inventory.JLinInventoryMerger;
import com.sap.tc.jtools.jlint.log.Log;
import com.sap.tc.jtools.jlint.report.dataprovider.ProjectRunInterface;
import com.sap.tc.jtools.jlint.report.dataprovider.RunInterface;
import com.sap.tc.jtools.jlint.report.dataprovider.RunSummaryInterface;
import com.sap.tc.jtools.jlint.report.dataprovider.ff.impl.Run;
import com.sap.tc.jtools.jlint.report.html.RunReportConfiguration;
import com.sap.tc.jtools.jlint.report.html.RunReportManager;
import com.sap.tc.jtools.jlint.statistics.MetricResult;
import com.sap.tc.jtools.jlint.statistics.TestSummary;
import com.sap.tc.jtools.jtci.clientapi.IRequestProcessor;
import com.sap.tc.jtools.jtci.clientapi.IResponseHandler;
import com.sap.tc.jtools.jtci.clientapi.ProcessorCache;
import com.sap.tc.jtools.jtci.exceptions.ExecutionException;
import com.sap.tc.jtools.jtci.exceptions.ToolInitializationException;
import com.sap.tc.jtools.jtci.response.PerformResponse;
import com.sap.tc.jtools.jtci.response.ResultInterface;
import com.sap.tc.jtools.jtci.test.TestSet;
import com.sap.tc.jtools.jtci.testobject.FilePosition;
import com.sap.tc.jtools.jtci.testobject.TestObjectPosition;
import com.sap.tc.jtools.util.xml.XMLParseException;
import com.sap.tc.jtools.util.xml.XMLTool;
import com.sap.tools.ant.JLinRunner;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;

/**
 * This task generates a JLin HTML report based on the JLin result files in a directory/subdirectories.
 */
public class RunReportTask extends AbstractJLinTask {

  /**
   * Ant property names read in createSubstVars to fill the mail template.
   */
  private static final String JAPRO_RELEASE_KEY = "RELEASE";
  private static final String JAPRO_PROJECT_KEY = "PROJECT";
  /**
   * Marker file per project directory; its presence means that directory's responses were already
   * merged.
   */
  private static final String RESULT_INDEX_FILENAME = "index.xml";
  private static final String PROJECT_ID_KEY = "ProjectId";
  private static final String RESULTS_PROPS_FILENAME = "jlin_stat.props";

  /**
   * Taken from the processor in initialize and used only by collectResultsIfNecessary, so
   * initialize must run before collectResults.
   */
  private IResponseHandler collector;
  private File configFile;
  private File outputDir;
  private File jlinLogDirRoot;
  private IRequestProcessor processor = null;
  private String globalTestCfgFile;
  private String localTestCfgFile;
  /**
   * Merged from the default test set and the global and local test config files; its fatal prio
   * level drives fatalWarningCount, getFatalResults and fail.
   */
  private TestSet mergedTestSet;
  /**
   * Stays true unless jlin.failonfatal is "false" or "off".
   */
  private boolean failBuild = true;
  private boolean checkWritableOnly = false;
  private boolean jlinInventoryGeneration;

  /**
   * Order matters: initialize sets processor, collector and mergedTestSet, which collectResults,
   * createDefaultRun and the fatal check read.
   */
  public void execute() throws BuildException {
    try {
      logJLinAntProperties(Project.MSG_VERBOSE); // log current options

      initialize();

      // initialize has already verified this is a directory, so an empty one ends the task with a
      // warning and no report.
      if (jlinLogDirRoot.listFiles().length == 0) {
        log("No JLin result files found in " + jlinLogDirRoot, Project.MSG_WARN);
        return;
      }

      try {
        collectResults();
      } catch (ExecutionException e1) {
        throw new BuildException(e1);
      }

      RunReportConfiguration rc;
      // The report configuration is optional; parse and I/O failures become BuildException so they
      // escape the catch-all below and fail the build.
      if (configFile != null) {
        try (InputStream in = new FileInputStream(configFile)) {
          rc = new RunReportConfiguration(XMLTool.parseStream(in));
        } catch (FileNotFoundException e) {
          throw new BuildException(e);
        } catch (IOException e) {
          throw new BuildException(e);
        } catch (XMLParseException e) {
          throw new BuildException(e);
        }
      } else {
        rc = new RunReportConfiguration();
      }

      RunReportManager report = new RunReportManager(rc);

      //
      // for the report generation: use the existing (hopefully consistant) settings files in the logs dir!
      //
      File testDefinitionsDir = new File(jlinLogDirRoot, "jlin_settings/tests");
      File testConfigFile = new File(jlinLogDirRoot, "jlin_settings/variants/testconfig.xml");

      RunInterface run = null;
      // The saved settings are used only when both the test definitions directory and the variant
      // file exist; otherwise the run is built from the live processor and mergedTestSet.
      if (testDefinitionsDir.isDirectory() && testConfigFile.isFile()) {
        run = new Run(jlinLogDirRoot);
      } else {
        run = createDefaultRun(jlinLogDirRoot);
      }
      if (checkWritableOnly) {
        run.setProperty("jlin.checkwritableonly", "true");
      }
      
      log("Generating HTML report for JLin result files in " + jlinLogDirRoot.getAbsolutePath() + " to output dir "
        + outputDir.getAbsolutePath(), Project.MSG_INFO);

      // The report is written under outputDir, and the returned summary feeds both the console
      // statistics and the props file.
      RunSummaryInterface runSummary = report.createRunReport(run, outputDir.getAbsolutePath());
      logStatistics(runSummary);
      
      File statisticsPropsFile = new File(jlinLogDirRoot, RESULTS_PROPS_FILENAME);
      logStatisticsToPropsFile(statisticsPropsFile, runSummary);
      
      if (jlinInventoryGeneration) {
        // Runs only when jlin.inventory.generation parsed as true in initialize.
        JLinInventoryMerger merger = new JLinInventoryMerger(new File(jlinLogDirRoot, "jlin.inventory"));
        merger.mergeInventoryFiles();
      }

      try {
        // Counted from the run's global summary, not from runSummary, so the fatal decision and
        // the logged statistics come from different objects.
        int fatalWarningCount = fatalWarningCount(run.getGlobalResults().getTestSummary());
        if (fatalWarningCount > 0) {
          String fatalMessageDetails = getFatalWarningDetails(mergedTestSet.getFatalPrioLevel(), run);
          log(fatalMessageDetails);
          createMailTemplate(fatalWarningCount, fatalMessageDetails);
          // fail throws a BuildException; the finally block still prints the report location
          // before it propagates.
          if (failBuild) {
            fail();
          }
        }
      } finally {
        log("**********************************************************************************");
        log("For full JLin message details, see the HTML report in "
          + new File(outputDir.getAbsolutePath(), "jlin/summary.html").getAbsolutePath());
        log("**********************************************************************************");
      }
    } catch (BuildException be) {
      throw be; // necessary for failing the build if jlin.failonfatal is on ant detects the exception
    } catch (VirtualMachineError vme) {
      throw vme;
    } catch (ThreadDeath td) {
      throw td;
    } catch (Throwable t) {
      log("Unexpected error during JLin RunReportTask execution"); // do not let the build fail due to JLin problems in build environment
      t.printStackTrace();
    }
  }

  /**
   * Writes mail.xml into the log directory root. An IOException is wrapped in RuntimeException,
   * which execute's catch-all logs; because this runs before fail, the build then does not fail.
   */
  private void createMailTemplate(int fatalWarningCount, String fatalMessageDetails) {
    MailFile mailFile = new MailFile(createSubstVars(fatalWarningCount, fatalMessageDetails));
    OutputStream os = null;
    try {
      os = new BufferedOutputStream(new FileOutputStream(new File(jlinLogDirRoot, "mail.xml")));
      mailFile.serialize(os);
    } catch (IOException e) {
      throw new RuntimeException(e);
    } finally {
      try {
        if (os != null) {
          os.close();
        }
      } catch (IOException e) {
        throw new RuntimeException(e);
      }
    }
  }

  /**
   * Test config, project and release fall back to "unknown" when the Ant properties are missing.
   */
  private Properties createSubstVars(int fatalWarningCount, String fatalMessageDetails) {
    // The keys are the substitution variables handed to MailFile; fatal.message.details carries
    // the text built by getFatalWarningDetails.
    Properties props = new Properties();
    props.setProperty("fatal.warning.count", String.valueOf(fatalWarningCount));
    props.setProperty("fatal.prio.level", String.valueOf(mergedTestSet.getFatalPrioLevel()));
    props.setProperty("fatal.message.details", fatalMessageDetails);
    props.setProperty("testconfig.file", globalTestCfgFile != null ? globalTestCfgFile : "unknown");
    String project = getProject().getProperty(JAPRO_PROJECT_KEY);
    props.setProperty("project", project != null ? project : "unknown");
    String release = getProject().getProperty(JAPRO_RELEASE_KEY);
    props.setProperty("release", release != null ? release : "unknown");
    return props;
  }

  /**
   * Returns an empty string when no fatal results exist; otherwise a header line followed by one
   * line per result that getMessage renders, skipping the nulls it returns.
   */
  private String getFatalWarningDetails(int fatalPrio, RunInterface run) {
    ResultInterface[] fatalResults = getFatalResults(fatalPrio, run);
    StringWriter sw = new StringWriter();
    PrintWriter pw = new PrintWriter(sw);
    if (fatalResults.length > 0) {
      pw.println("Message details of fatal JLin warnings [fatal prio level: " + String.valueOf(fatalPrio)
        + "] :");
      for (int i = 0; i < fatalResults.length; i++) {
        String message = getMessage(fatalResults[i]);
        if (message != null) {
          pw.println(message);
        }
      }
    }
    pw.flush();
    return sw.toString();
  }

  /**
   * Logs a JLin result.
   * 
   * @param result the result to log
   * @param logger the task to perform the logging
   */
  public static void logDetails(ResultInterface result, Task logger) {
    String message = getMessage(result);
    if (message != null) {
      logger.log(message);
    }
  }

  /**
   * Result is null when the __SUPPRESSED parameter is present or the priority is not 1, 2 or 3. A
   * file position yields a prefix such as "Foo.java:10 [Prio 2] ", and a non-file result with both
   * INTERNAL_DATA and METRIC_NAME gets "[Metric] ". The test name and error text follow in every
   * case.
   */
  private static String getMessage(ResultInterface result) {
    if (result.getErrorParameters() != null && result.getErrorParameters().getProperty("__SUPPRESSED") != null) {
      return null;
    }
    int prio = result.getPriority();
    if (prio >= 1 && prio <= 3) {
      TestObjectPosition pos = result.getResultPosition();

      StringBuffer msgBuf = new StringBuffer();
      if (pos instanceof FilePosition) {
        FilePosition filePos = (FilePosition) pos;
        msgBuf.append(filePos.getFile() + ":" + filePos.getLine() + " [Prio " + String.valueOf(prio) + "] ");
      } else {
        Properties msgProps = result.getErrorParameters();
        if (msgProps != null && msgProps.getProperty("INTERNAL_DATA") != null
          && msgProps.getProperty("METRIC_NAME") != null) {
          msgBuf.append("[Metric] ");
        }
      }
      msgBuf.append(result.getTestName() + ": " + result.getErrorText());
      return msgBuf.toString();
    } else {
      return null;
    }
  }

  /**
   * Walks the priorities from fatalPrio down to 1, so with fatalPrio 3 all prio 3 results come
   * first, then prio 2, then prio 1, each grouped in project order. A fatalPrio of 0 or -1 skips
   * the loop and yields an empty array.
   */
  private ResultInterface[] getFatalResults(int fatalPrio, RunInterface run) {
    List<ResultInterface> fatalResultList = new ArrayList<ResultInterface>();
    ProjectRunInterface[] projectRuns = run.getProjectsRuns();
    for (int currentPrio = fatalPrio; currentPrio > 0; currentPrio--) {
      for (int i = 0; i < projectRuns.length; i++) {
        fatalResultList.addAll(getResultsWithPrio(projectRuns[i], currentPrio));
      }
    }
    return fatalResultList.toArray(new ResultInterface[0]);
  }

  /**
   * Matches the priority exactly and drops global metric results and suppressed ones, so only
   * per-object findings appear in the fatal details.
   */
  private List<ResultInterface> getResultsWithPrio(ProjectRunInterface run, int prio) {
    List<ResultInterface> resultList = new ArrayList<ResultInterface>();
    PerformResponse[] responses = run.getResults();
    for (int i = 0; i < responses.length; i++) {
      ResultInterface[] results = responses[i].getResults();
      for (int j = 0; j < results.length; j++) {
        if (results[j].getPriority() == prio && //
          !MetricResult.isGlobalMetricResult(results[j]) && //
          (results[j].getErrorParameters() == null || results[j].getErrorParameters().getProperty("__SUPPRESSED") == null)) {
          resultList.add(results[j]);
        }
      }
    }
    return resultList;
  }

  /**
   * Level n in 1 to 3 sums the counts of priorities 1 through n. For example, level 2 with 3
   * errors and 5 warnings returns 8. Level -1 and any level outside 1 to 3 return 0, so the build
   * is never failed for them.
   */
  private int fatalWarningCount(TestSummary summary) {
    switch (mergedTestSet.getFatalPrioLevel()) {
    case -1:
      return 0;
    case 1:
      if (summary.getTotalErrorCount() > 0) {
        return summary.getTotalErrorCount();
      }
      break;
    case 2:
      if (summary.getTotalErrorCount() > 0 || summary.getTotalWarningCount() > 0) {
        return summary.getTotalErrorCount() + summary.getTotalWarningCount();
      }
      break;
    case 3:
      if (summary.getTotalErrorCount() > 0 || summary.getTotalWarningCount() > 0 || summary.getTotalInfoCount() > 0) {
        return summary.getTotalErrorCount() + summary.getTotalWarningCount() + summary.getTotalInfoCount();
      }
      break;
    default:
      break;
    }
    return 0;
  }

  /**
   * The BuildException thrown here is rethrown by execute's first catch and is what actually fails
   * the Ant build.
   */
  private void fail() {
    throw new BuildException("Build failed due to exceeded fatal JLin Prio level: "
      + mergedTestSet.getFatalPrioLevel());
  }

  /**
   * Counts are right-aligned to 21 characters by getFormattedPrios; the internal error totals come
   * from static counters in Log.
   */
  private void logStatistics(RunSummaryInterface runSummary) {
    TestSummary testSummary = runSummary.getGlobalResults().getTestSummary();

    log("Total number of JLin warnings:");
    log("-------------------------------");
    String[] formattedPrios = getFormattedPrios(testSummary);
    log("Prio 1:  " + formattedPrios[0]);
    log("Prio 2:  " + formattedPrios[1]);
    log("Prio 3:  " + formattedPrios[2]);
    log("===============================");
    log("Total:   " + formattedPrios[3]);
    log("-------------------------------");
    log("Internal JLin errors:  ");
    log("-------------------------------");
    log("framework internal errors: " + Log.getFrwkErrors());
    log("test internal errors:      " + Log.getTestErrors());
    log("ui internal errors:        " + Log.getUiErrors());
    log("-------------------------------");
  }
  
  /**
   * Stores prio1, prio2, prio3 and total in the log directory. A write failure is only printed, so
   * the report run still continues.
   */
  private void logStatisticsToPropsFile(File outputFile, RunSummaryInterface runSummary) {    
    Properties props = new Properties();
    TestSummary testSummary = runSummary.getGlobalResults().getTestSummary();    
    int sum = testSummary.getTotalErrorCount() + testSummary.getTotalWarningCount() + testSummary.getTotalInfoCount();
    props.setProperty("prio1", String.valueOf(testSummary.getTotalErrorCount()));
    props.setProperty("prio2", String.valueOf(testSummary.getTotalWarningCount()));
    props.setProperty("prio3", String.valueOf(testSummary.getTotalInfoCount()));
    props.setProperty("total", String.valueOf(sum));
    try (OutputStream out = new FileOutputStream(outputFile)) {
      props.store(out, "JLin statistics");
    } catch (IOException ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Indexes 0 to 2 hold priorities 1 to 3 and index 3 holds their sum, all padded to the same
   * width.
   */
  private String[] getFormattedPrios(TestSummary testSummary) {
    int sum = testSummary.getTotalErrorCount() + testSummary.getTotalWarningCount() + testSummary.getTotalInfoCount();
    int maxLength = 21;
    String[] formattedCounts = new String[4];
    formattedCounts[0] = addLeadingSpaces(String.valueOf(testSummary.getTotalErrorCount()), maxLength);
    formattedCounts[1] = addLeadingSpaces(String.valueOf(testSummary.getTotalWarningCount()), maxLength);
    formattedCounts[2] = addLeadingSpaces(String.valueOf(testSummary.getTotalInfoCount()), maxLength);
    formattedCounts[3] = addLeadingSpaces(String.valueOf(sum), maxLength);
    return formattedCounts;
  }

  /**
   * Example: "42" with length 21 gets 19 spaces. A string already as long as length or longer
   * makes spaceCount zero or negative, so it is returned unchanged.
   */
  private static String addLeadingSpaces(String numberString, int length) {
    StringBuffer buffer = new StringBuffer();
    int spaceCount = length - numberString.length();
    for (int i = 0; i < spaceCount; i++) {
      buffer.append(' ');
    }
    buffer.append(numberString);
    return buffer.toString();
  }

  /**
   * Depends on processor and mergedTestSet having been set by initialize.
   */
  private RunInterface createDefaultRun(final File runDir) throws BuildException {
    return new Run(runDir, new TestDescriptionSet[] { processor.getTestProvider().getTestDescriptionSet() },
      mergedTestSet);
  }

  private void initialize() {
    //Note: configFile is optional
    if (outputDir == null) {
      throw new BuildException("attribute outputdir must be set!");
    }
    // Created up front so the report manager can write into it; an existing directory is left as
    // is.
    outputDir.mkdirs();
    if (configFile != null && !configFile.isFile()) {
      throw new BuildException("config file " + configFile.getAbsolutePath() + " is not a file!");
    }
    if (jlinLogDirRoot == null || !jlinLogDirRoot.isDirectory()) {
      throw new BuildException("logdir: " + jlinLogDirRoot + " is not a directory!");
    }

    globalTestCfgFile = getProject().getProperty("jlin.testconfig.global.file");
    localTestCfgFile = getProject().getProperty("jlin.testconfig.local.file");

    try {
      processor = ProcessorCache.getDefaultProcessor();
      collector = processor.getResponseHandler();
      mergedTestSet = JLinRunner.getMergedTestConfig(ProcessorCache.getDefaultTestSet(), globalTestCfgFile,
        localTestCfgFile, this);
    } catch (ToolInitializationException e) {
      throw new BuildException(e);
    }

    // check configuration: fail on fatal prio or not
    String buildFailOption = getProject().getProperty("jlin.failonfatal");
    if (buildFailOption != null) {
      // Trimmed and compared case-insensitively with a fixed locale; any value other than false or
      // off keeps the build-failing behaviour.
      String failTrimmed = buildFailOption.trim().toLowerCase(Locale.ENGLISH);
      if ("false".equals(failTrimmed) || "off".equals(failTrimmed)) {
        failBuild = false;
      }
    }

    // check global property jlin.checkwritableonly
    String checkWritableOption = getProject().getProperty("jlin.checkwritableonly");
    if (checkWritableOption != null) {
      String checkWritableTrimmed = checkWritableOption.trim().toLowerCase(Locale.ENGLISH);
      // Only "true" or "on" enable it; the flag is later passed to the run as a property in
      // execute.
      if ("true".equals(checkWritableTrimmed) || "on".equals(checkWritableTrimmed)) {
        checkWritableOnly = true;
      }
    }

    //  check global property jlin.inventory.generation
    jlinInventoryGeneration = Boolean.parseBoolean(getProject().getProperty("jlin.inventory.generation"));
  }

  private void collectResults() throws ExecutionException {
    log("Aggregating JLin result files in " + jlinLogDirRoot.getAbsolutePath(), Project.MSG_INFO);
    // Project directories are all direct subdirectories except one literally named "null", which
    // holds results from the TBAntTask.
    File[] projectDirs = jlinLogDirRoot.listFiles(new FileFilter() {
      public boolean accept(final File pathname) {
        boolean result = pathname.isDirectory();
        if ("null".equals(pathname.getName())) { // move results from TBAntTask too
          result = false;
        }
        return result;
      }
    });

    File tbAntTaskResultFolder = new File(jlinLogDirRoot, "null");
    // When other projects exist, the "null" results are copied into only the first listed one,
    // whose position depends on listFiles order. Otherwise the "null" directory itself becomes the
    // sole project.
    if (tbAntTaskResultFolder.isDirectory()) {
      if (projectDirs.length > 0) {
        moveResults(tbAntTaskResultFolder, projectDirs[0]);
        log(
          "Moving results from TBAntTask to all of " + projectDirs.length + " other subproject(s) "
            + projectDirs[0].getName(), Project.MSG_INFO);
      } else {
        log("No other project to move results from TBAntTask too. Using subproject name 'null'", Project.MSG_WARN);
        projectDirs = new File[] { tbAntTaskResultFolder };
      }
    }

    for (int i = 0; i < projectDirs.length; i++) {
      collectResultsIfNecessary(projectDirs[i]);
    }
  }

  /**
   * Copies JLResults* files; the source files stay in place. A failure on one file is logged and
   * the remaining files are still copied.
   */
  private void moveResults(final File fromFolder, final File toFolder) {
    File[] resultFiles = fromFolder.listFiles(new FileFilter() {
      public boolean accept(final File pathname) {
        return pathname.isFile() && pathname.getName().startsWith("JLResults");
      }
    });

    for (int i = 0; i < resultFiles.length; i++) {
      try {
        System.out.println("moving results file " + resultFiles[i].getAbsolutePath());
        File toFile = new File(toFolder, resultFiles[i].getName());
        copyFile(resultFiles[i], toFile);
      } catch (IOException e) {
        log(e.getMessage());
        e.printStackTrace();
      }
    }
  }

  /**
   * FileOutputStream truncates an existing destination, and transferFrom writes from offset 0 for
   * the full source size, so the target ends up as an exact copy.
   */
  private static void copyFile(File sourceFile, File destFile) throws IOException {
    if (!destFile.exists()) {
      destFile.createNewFile();
    }

    FileChannel source = null;
    FileChannel destination = null;

    try {
      source = new FileInputStream(sourceFile).getChannel();
      destination = new FileOutputStream(destFile).getChannel();
      destination.transferFrom(source, 0, source.size());
    } finally {
      // Both channels are closed in finally, which also closes their underlying streams even when
      // the transfer throws.
      if (source != null) {
        source.close();
      }
      if (destination != null) {
        destination.close();
      }
    }
  }

  /**
   * An existing index.xml skips the merge, so reruns on the same log directory reuse earlier
   * results. Otherwise the responses in the directory are merged into index.xml, tagged with the
   * directory name as ProjectId.
   */
  private void collectResultsIfNecessary(final File dir) throws ExecutionException {
    if (new File(dir, RESULT_INDEX_FILENAME).isFile()) {
      return;
    }
    Properties p = new Properties();
    p.setProperty(PROJECT_ID_KEY, dir.getName());
    collector.mergeResponseFiles(dir.getAbsolutePath(), new File(dir, RESULT_INDEX_FILENAME), p, false);
  }

  /**
   * Sets the configFile.
   * 
   * @param configFile The configFile to set
   */
  public void setConfigfile(final File configFile) {
    // Ant maps the "configfile" attribute to this setter by name.
    this.configFile = configFile;
  }

  /**
   * Sets the outputdir.
   * 
   * @param outputDir The output directory to set
   */
  public void setOutputDir(final File outputDir) {
    // Ant maps the "outputdir" attribute here; initialize rejects a null value.
    this.outputDir = outputDir;
  }

  /**
   * Sets the logdir.
   * 
   * @param logDir The logdir to set
   */
  public void setLogDir(final File logDir) {
    // Ant maps the "logdir" attribute here; initialize requires an existing directory.
    jlinLogDirRoot = logDir;
  }

}
