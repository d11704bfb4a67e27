/*
 * Runs the jlin Ant jobs (jlin, javac with the JlinAdapter13 compiler, jlinmessage, jlincollect
 * and jlinreport) in a build inside a temporary folder. Each test then checks the files and log
 * lines they leave behind, and finally the rules behind them: config merging, fatal levels,
 * request splitting and message checks. setUp gives each test a global config and one source file.
 * run splices target XML into the jlin-build.xml resource, sets user properties, and captures INFO
 * output in log. Result, request and index files are read from logs/p under that folder.
 */
package com.sap.tools.ant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sap.tc.jtools.jtci.test.TestSet;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;
import java.util.Scanner;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DefaultLogger;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.apache.tools.ant.Task;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The five jlin jobs run from a build file, then the rules they rest on.
 */
public class JLinJobsTest {

  /**
   * A fresh folder per test; run makes it the project's base directory, so files from one test
   * never reach another.
   */
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Root that every relative path in write and in the build files resolves against.
   */
  private File dir;
  /**
   * Folder where the jobs leave the JLResults_n, JLRequest_n and index.xml files that the tests
   * read.
   */
  private File logDir;
  /**
   * Replaced on each run, so after several builds in one test it holds only the last build's
   * messages.
   */
  private StringBuilder log;

  @Before
  public void setUp() throws IOException {
    dir = tmp.getRoot();
    logDir = new File(dir, "logs/p");
    // Default global config with fatal prio level 1 and one test; several tests overwrite or
    // bypass it.
    writeConfig("global.xml", 1, "<test name=\"CheckConfiguration\"/>");
    // The one source file that the jlin and javac jobs check.
    write("src/demo/A.java", "package demo; public class A { }");
  }

  // --- one test per job ---

  @Test
  public void jlinWritesResultsAndSettings() throws IOException {
    run("<target name='t'><jlin srcdir='src' destdir='classes' includeantruntime='false'/></target>");
    // The first result file of a clean folder is numbered 0.
    assertTrue(new File(logDir, "JLResults_0.xml").isFile());
    assertTrue(new File(dir, "logs/jlin_settings/tests/tests.xml").isFile());
    // The variants file carries the global config's test name, which shows the config reached the
    // run.
    assertTrue(read(new File(dir, "logs/jlin_settings/variants/testconfig.xml")).contains("CheckConfiguration"));
  }

  @Test
  public void javacWithJlinAdapterCompilesAndChecks() throws IOException {
    // Ant's javac takes the adapter class as its compiler, so one task both compiles and checks.
    run("<target name='t'><javac compiler='com.sap.tools.ant.JlinAdapter13' srcdir='src' destdir='classes'"
        + " includeantruntime='false'/></target>");
    // The class file proves compilation happened, and the result file proves the check ran.
    assertTrue(new File(dir, "classes/demo/A.class").isFile());
    assertTrue(new File(logDir, "JLResults_0.xml").isFile());
  }

  @Test
  public void jlinmessageWritesNextFreeResultFileAndLogsMessages() throws IOException {
    // A JLResults_0.xml already exists, so jlinmessage must take the next free number, 1.
    write("logs/p/JLResults_0.xml", "<response name='old'/>");
    run("<target name='t'><jlinmessage><message text='too long' prio='2' filename='A.java' line='3'/>"
        + "</jlinmessage></target>");
    String lResults = read(new File(logDir, "JLResults_1.xml"));
    assertTrue(lResults, lResults.contains("too long") && lResults.contains("prio=\"2\""));
    // The log line has the form file:line [Prio n] adapter name: text.
    assertTrue(log.toString(), log.toString().contains("A.java:3 [Prio 2] JLin Ant Message Adapter: too long"));
  }

  @Test
  public void jlincollectMergesIntoIndexAndLogsSortedDetails() throws IOException {
    // Two jlinmessage jobs give two result files, which jlincollect with verbose merges into
    // index.xml and lists in detail.
    run("<target name='t'><jlinmessage><message text='second' prio='2'/></jlinmessage>"
        + "<jlinmessage><message text='first' prio='1' filename='B.java' line='9'/></jlinmessage>"
        + "<jlincollect verbose='true'/></target>");
    String lIndex = read(new File(logDir, "index.xml"));
    assertTrue(lIndex, lIndex.contains("first") && lIndex.contains("second"));
    String lLog = log.toString();
    assertTrue(lLog, lLog.contains("Collected JLin messages total: 2"));
    assertTrue(lLog, lLog.contains("prio 1: 1") && lLog.contains("prio 2: 1"));
    // The detail section must exist, and in it the prio 1 message from B.java:9 comes before the
    // prio 2 message, though it was written second.
    int lDetails = lLog.indexOf("Message Details sorted by Prio:");
    assertTrue(lLog, lDetails > 0
        && lLog.indexOf("B.java:9 [Prio 1]", lDetails) < lLog.indexOf("JLin Ant Message Adapter: second", lDetails));
  }

  @Test
  public void jlinreportWritesReportAndStatistics() throws IOException {
    // Full chain: a jlin run, one prio 2 message, then a report over logs written to out.
    run("<target name='t'><jlin srcdir='src' destdir='classes' includeantruntime='false'/>"
        + "<jlinmessage><message text='m' prio='2'/></jlinmessage>"
        + "<jlinreport logdir='logs' outputdir='out'/></target>");
    assertTrue(read(new File(dir, "out/jlin/summary.html")).contains("<td>p</td>"));
    Properties lStats = load(new File(dir, "logs/jlin_stat.props"));
    // A total of 1 means the jlin run adds no counted message; only the prio 2 message is counted.
    assertEquals("1", lStats.getProperty("prio2"));
    assertEquals("1", lStats.getProperty("total"));
    // (?s) lets .* cross line breaks; the prio line must come before the total line.
    assertTrue(log.toString(), log.toString().matches("(?s).*Prio 2: +1.*Total: +1.*"));
    // A prio 2 message stays below the fatal level 1 from setUp, so no mail is written.
    assertFalse(new File(dir, "logs/mail.xml").exists());
  }

  // --- rules ---

  @Test
  public void localConfigRaisesFatalLevelOnlyAndGlobalTestWins() throws IOException {
    // Global level 2, whose test A sets message k to prio 1.
    File lGlobal = writeConfig("g2.xml", 2, "<test name='A'><message key='k' prio='1'/></test>");
    // Local level 3 redefines A's message k at prio 3, adds test B and an inactive test C.
    File lLocal = writeConfig("l3.xml", 3, "<test name='A'><message key='k' prio='3'/></test>"
        + "<test name='B'/><test name='C' active='false'/>");
    // An anonymous Task bound to an empty Project is enough for the merge calls.
    Task lTask = new Task() { };
    lTask.setProject(new Project());
    TestSet lMerged = JLinRunner.getMergedTestConfig(null, lGlobal.getPath(), lLocal.getPath(), lTask);
    // The higher local level 3 replaces 2. Test A keeps the global prio 1, B comes in from the
    // local file, and inactive C is left out.
    assertEquals(3, lMerged.getFatalPrioLevel());
    assertEquals(1, lMerged.getTest("A").getMessages()[0].getPriority());
    assertTrue(lMerged.getTest("B") != null);
    assertNull(lMerged.getTest("C"));

    // With no local file, only the global level and tests apply, so B is absent.
    TestSet lGlobalOnly = JLinRunner.getMergedTestConfig(null, lGlobal.getPath(), null, lTask);
    assertEquals(2, lGlobalOnly.getFatalPrioLevel());
    assertNull(lGlobalOnly.getTest("B"));

    // Local level 1 is below global 2 and the merge keeps 2: a local config only raises the fatal
    // level.
    File lLower = writeConfig("l1.xml", 1, "");
    TestSet lKept = JLinRunner.getMergedTestConfig(null, writeConfig("g2b.xml", 2, "").getPath(),
        lLower.getPath(), lTask);
    assertEquals(2, lKept.getFatalPrioLevel());
  }

  @Test
  public void missingGlobalConfigWritesInternalErrorAndPerformsNoRequest() throws IOException {
    // Ant's property task does not override a user property, so the user property decides the
    // path, which names a file that does not exist.
    run("<target name='t'><property name='jlin.testconfig.global.file' location='none.xml'/>"
        + "<jlin srcdir='src' destdir='classes' includeantruntime='false'/></target>",
        "jlin.testconfig.global.file", new File(dir, "none.xml").getPath());
    // The internal error is written as JLResults_1001.xml, and no JLResults_0.xml appears, so no
    // check request ran.
    String lError = read(new File(logDir, "JLResults_1001.xml"));
    assertTrue(lError, lError.contains("Internal JLin Error") && lError.contains("Cannot find global test config"));
    assertFalse(new File(logDir, "JLResults_0.xml").exists());
  }

  @Test
  public void sourceComplianceUsesPropertyOverAttribute() throws IOException {
    // The jlin.sourcecompliance user property 1.5 takes precedence over the task's source
    // attribute 1.4.
    run("<target name='t'><jlin srcdir='src' destdir='classes' source='1.4' includeantruntime='false'/></target>",
        "jlin.sourcecompliance", "1.5");
    assertTrue(log.toString(), log.toString().contains("Using compiler source compliance level: 1.5"));
  }

  @Test
  public void jlinRunsWithoutDestdirAndWithMalformedClassification() throws IOException {
    // Without destdir the jlin job still checks and writes result 0.
    run("<target name='t'><jlin srcdir='src' includeantruntime='false'/></target>");
    assertTrue(new File(logDir, "JLResults_0.xml").isFile());

    // The pattern a( has an unclosed group, so it is no valid regular expression. The run still
    // completes and reports it under checkCodeClassification in result 1.
    write("codeClassification.xml", "<classification><pattern>a(</pattern></classification>");
    run("<target name='t'><jlin srcdir='src' destdir='classes' includeantruntime='false'/></target>");
    String lResults = read(new File(logDir, "JLResults_1.xml"));
    assertTrue(lResults, lResults.contains("checkCodeClassification"));
  }

  @Test
  public void requestsAreCutAfter200Files() throws IOException {
    // 200 new files plus A.java make 201 sources, one more than a request holds.
    for (int i = 0; i < 200; i++) {
      write("src/demo/C" + i + ".java", "package demo; class C" + i + " { }");
    }
    // jlin.trace.debug is a JVM-wide system property, so it is cleared in finally to keep it from
    // other tests.
    System.setProperty("jlin.trace.debug", "true");
    try {
      run("<target name='t'><jlin srcdir='src' destdir='classes' includeantruntime='false'/></target>");
    } finally {
      System.clearProperty("jlin.trace.debug");
    }
    // The first request holds 200 files and the second the last 1. That gives results 0 and 1, and
    // no third file.
    assertEquals(200, count(read(new File(logDir, "JLRequest_0.xml")), "<file>"));
    assertEquals(1, count(read(new File(logDir, "JLRequest_1.xml")), "<file>"));
    assertTrue(new File(logDir, "JLResults_1.xml").isFile());
    assertFalse(new File(logDir, "JLResults_2.xml").exists());
  }

  @Test
  public void jlinmessageRejectsBadMessages() throws IOException {
    // prio must be a positive integer, and both text and prio are required; each bad message must
    // fail the build.
    expectFailure("<message text='x' prio='0'/>", "prio 0 is not a positive integer");
    expectFailure("<message prio='1'/>", "\"text\" must be set");
    expectFailure("<message text='x'/>", "\"prio\" must be set");
  }

  @Test
  public void suppressedAndMetricResultsAreNotCounted() throws IOException {
    // With the global config overwritten at fatal level 0, a prio 1 message passes the report
    // without failing the build.
    writeConfig("global.xml", 0, "");
    // Of three prio 1 messages only the first is counted. __SUPPRESSED marks one as suppressed.
    // METRIC_NAME with INTERNAL_DATA marks one as a metric. Neither enters the total or the prio1
    // statistic.
    run("<target name='t'><jlinmessage>"
        + "<message text='counted' prio='1'/>"
        + "<message text='suppressed' prio='1'><property name='__SUPPRESSED' value='x'/></message>"
        + "<message text='metric' prio='1'><property name='METRIC_NAME' value='n'/>"
        + "<property name='INTERNAL_DATA' value='d'/></message>"
        + "</jlinmessage><jlincollect/><jlinreport logdir='logs' outputdir='out'/></target>");
    String lLog = log.toString();
    assertTrue(lLog, lLog.contains("Collected JLin messages total: 1"));
    assertTrue(lLog, lLog.contains("Suppressed messages:           1"));
    assertEquals("1", load(new File(dir, "logs/jlin_stat.props")).getProperty("prio1"));
  }

  @Test
  public void fatalLevelFailsBuildAndWritesMail() throws IOException {
    // A prio 1 message reaches the fatal level 1 from setUp, so the report writes the mail and
    // then fails the build.
    String lTarget = "<target name='t'><jlinmessage><message text='bad' prio='1'/></jlinmessage>"
        + "<jlinreport logdir='logs' outputdir='out'/></target>";
    try {
      run(lTarget);
      fail("the fatal prio level did not fail the build");
    } catch (BuildException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("exceeded fatal JLin Prio level: 1"));
    }
    String lMail = read(new File(dir, "logs/mail.xml"));
    assertTrue(lMail, lMail.contains("mail.subject") && lMail.contains("JLin Ant Message Adapter: bad"));

    // setUp rewrites the config and source, and the old mail and index are removed so the next
    // check sees only this run's output.
    setUp();
    new File(dir, "logs/mail.xml").delete();
    new File(logDir, "index.xml").delete();
    // jlin.failonfatal=false keeps the build going, yet the mail is still written.
    run(lTarget, "jlin.failonfatal", "false");
    assertTrue(new File(dir, "logs/mail.xml").isFile());

    // without a global config, a local one sets the fatal level
    String lLocal = writeConfig("local.xml", 1, "").getPath();
    try {
      // With noglobal set, the local config's level 1 alone fails the build, and the mail gives
      // the test configuration as unknown.
      run(lTarget, "noglobal", "true", "jlin.testconfig.local.file", lLocal);
      fail("the fatal prio level did not fail the build without a global config");
    } catch (BuildException e) {
      assertTrue(read(new File(dir, "logs/mail.xml")).contains("Test configuration: unknown"));
    } finally {
      // the report leaves the missing global config in the runner's shared error response; a jlin
      // run writes it out and clears it
      run("<target name='t'><jlin srcdir='src' destdir='classes' includeantruntime='false'/></target>",
          "noglobal", "true");
    }
  }

  // --- helpers ---

  private void expectFailure(String aMessage, String aExpected) throws IOException {
    try {
      run("<target name='t'><jlinmessage>" + aMessage + "</jlinmessage></target>");
      fail("accepted " + aMessage);
    } catch (BuildException e) {
      assertTrue(e.getMessage(), e.getMessage().contains(aExpected));
    }
  }

  private void run(String aTargets, String... aUserProperties) throws IOException {
    String lBuild;
    InputStream lIn = getClass().getResourceAsStream("jlin-build.xml");
    try (Scanner lScanner = new Scanner(lIn, "UTF-8")) {
      // The \A delimiter matches only at the start of input, so next() returns the whole resource.
      lBuild = lScanner.useDelimiter("\\A").next();
    }
    File lBuildFile = write("build.xml", lBuild.replace("@TARGETS@", aTargets));
    Project lProject = new Project();
    // Arguments are read as name, value pairs, so their count must be even.
    for (int i = 0; i < aUserProperties.length; i += 2) {
      lProject.setUserProperty(aUserProperties[i], aUserProperties[i + 1]);
    }
    // These two are set after the caller's pairs, so they always hold these values.
    lProject.setUserProperty("jlin.retrycount", "1");
    lProject.setUserProperty("jlin.sleeptime", "0");
    log = new StringBuilder();
    DefaultLogger lLogger = new DefaultLogger() {
      @Override
      protected void printMessage(String aMessage, java.io.PrintStream aStream, int aPriority) {
        log.append(aMessage).append('\n');
      }
    };
    // INFO and more urgent messages are kept; VERBOSE and DEBUG are dropped.
    lLogger.setMessageOutputLevel(Project.MSG_INFO);
    lProject.addBuildListener(lLogger);
    lProject.init();
    lProject.setBaseDir(dir); // surefire's system property basedir would win otherwise
    ProjectHelper.configureProject(lProject, lBuildFile);
    lProject.executeTarget("t");
  }

  private File writeConfig(String aName, int aFatalLevel, String aTests) throws IOException {
    // aTests is inserted verbatim, so an empty string gives a testset with no tests.
    return write(aName, "<testset name='" + aName + "' version='1' fatalpriolevel='" + aFatalLevel + "'>" + aTests
        + "</testset>");
  }

  private File write(String aPath, String aContent) throws IOException {
    File lFile = new File(dir, aPath);
    // Missing parent folders are created, and an existing file is overwritten.
    lFile.getParentFile().mkdirs();
    Files.write(lFile.toPath(), aContent.getBytes(StandardCharsets.UTF_8));
    return lFile;
  }

  private static String read(File aFile) throws IOException {
    return new String(Files.readAllBytes(aFile.toPath()), StandardCharsets.UTF_8);
  }

  private static Properties load(File aFile) throws IOException {
    Properties lProperties = new Properties();
    try (InputStream lIn = new FileInputStream(aFile)) {
      lProperties.load(lIn);
    }
    return lProperties;
  }

  private static int count(String aText, String aPart) {
    return aText.split(java.util.regex.Pattern.quote(aPart), -1).length - 1;
  }
}
