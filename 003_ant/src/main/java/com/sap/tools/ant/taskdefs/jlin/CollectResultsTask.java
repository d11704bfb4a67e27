package com.sap.tools.ant.taskdefs.jlin;

import com.sap.tc.jtools.jlint.log.Log;
import com.sap.tc.jtools.jtci.clientapi.IResponseHandler;
import com.sap.tc.jtools.jtci.clientapi.ProcessorCache;
import com.sap.tc.jtools.jtci.exceptions.ExecutionException;
import com.sap.tc.jtools.jtci.exceptions.ToolInitializationException;
import com.sap.tc.jtools.jtci.response.PerformResponse;
import com.sap.tc.jtools.jtci.response.ResultInterface;
import com.sap.tc.jtools.jtci.testobject.FilePosition;
import com.sap.tc.jtools.jtci.testobject.TestObjectPosition;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DirectoryScanner;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.taskdefs.Property;
import org.apache.tools.ant.types.DirSet;

/**
 * The CollectResultTask aggregates JLin result files.<br>
 * Without nested dirsets the task expects the results to be under <code><jlin.log.dir></code><br>
 * The aggregated results are deposited into a new index.xml file 
 */
public class CollectResultsTask extends AbstractJLinTask {

  /**
   * Set by initialize(), which execute() always calls before any merge.
   */
  protected IResponseHandler collectRes;
  protected String resultsDir;

  private List props = new ArrayList();
  private List dirSets = new ArrayList();

  protected boolean verbose = false;

  /**
   * Running totals over every directory this task instance handles. Nothing resets them between
   * directories.
   */
  protected int suppressedCount = 0;
  protected int errorCount = 0;
  protected int warningCount = 0;
  protected int infoCount = 0;

  public CollectResultsTask() {
    super();
  }

  /**
   * Executes the task.
   * @throws BuildException 
   */
  public void execute() throws BuildException {
    logJLinAntProperties(Project.MSG_VERBOSE);
    
    initialize();

    // create directory if necessary (to avoid ugly exception):
    if (resultsDir != null) {
      // resultsDir is only set when no dirsets are nested, so this step is skipped when dirsets
      // are given.
      File dir = new File(resultsDir);
      if (!dir.isDirectory()) {
        dir.mkdirs();
      }
    }

    File[] dirsToBeCollected;

    // Nested dirsets take precedence. Without them, the single directory built from jlin.log.dir
    // and jlin.project.name is collected.
    if (!dirSets.isEmpty()) {
      List dirList = new ArrayList();

      Iterator iter = dirSets.iterator();
      while (iter.hasNext()) {
        DirSet dirSet = (DirSet) iter.next();

        DirectoryScanner scanner = dirSet.getDirectoryScanner(getProject());
        scanner.scan();

        File baseDir = scanner.getBasedir();
        String[] dirs = scanner.getIncludedDirectories();

        for (int i = 0; i < dirs.length; i++) {
          // Scanner paths are relative to the dirset base, so they are resolved against it.
          dirList.add(new File(baseDir, dirs[i]));
        }
      }

      dirsToBeCollected = (File[]) dirList.toArray(new File[0]);

    } else {
      dirsToBeCollected = new File[]{new File(resultsDir)};
    }

    for (int i = 0; i < dirsToBeCollected.length; i++) {

      // Each collected directory gets its own merged index.xml, written inside it.
      File mergedFile = new File(dirsToBeCollected[i], "index.xml");

      log(
        "Collecting all JLin result files from "
          + dirsToBeCollected[i].getAbsolutePath()
          + " to "
          + mergedFile.getAbsolutePath());

      try {
        String dirPath = dirsToBeCollected[i].getAbsolutePath();
        Properties prop = getProperties();
        PerformResponse mergedResponse = collectRes.mergeResponseFiles(dirPath, mergedFile, prop, false); 

        logMessageStatistics(mergedResponse, dirsToBeCollected[i]);

        if (this.verbose) {
          logDetails(mergedResponse);
        }
      } catch (ExecutionException e) {
        // A merge failure stops the build, so later directories are not collected.
        throw new BuildException(e);
      }
    }

  }

  /**
   * Logs details of each message to the ant log.
   * @param mergedResponse response containing the entire collection of results to be logged
   */
  private void logDetails(PerformResponse mergedResponse) {
    log("Message Details sorted by Prio:", Project.MSG_INFO);

    // sort and log the merged results:
    List resultList = new ArrayList(Arrays.asList(mergedResponse.getResults()));
    // Sorts a copy so the array held by the response keeps its order.
    Collections.sort(resultList, PRIO_COMPARATOR);
    for (Iterator iter = resultList.iterator(); iter.hasNext();) {
      ResultInterface result = (ResultInterface) iter.next();
      RunReportTask.logDetails(result, this);
    }
  }

  private Properties getProperties() {
    Properties p = new Properties();
    
    // get info from parameters of task:
    Iterator iter = props.iterator();

    while (iter.hasNext()) {
      Property prop = (Property) iter.next();
      // Task properties go in first. RELEASE and SERVICE_PACK from Ant then override same-named
      // entries, and the subclass hook runs last.
      p.setProperty(prop.getName(), prop.getValue());
    }

    // get information from ant properties:

    // get the release and service pack information:
    // try to figure out 2 properties: RELEASE and SERVICE_PACK in the end:
    Hashtable antProps = getProject().getProperties();
    // Upper-case RELEASE wins when both spellings are set.
    String release = (String) antProps.get("RELEASE");
    if (release == null) {
      release = (String) antProps.get("release");
    }
    if (release != null) {
      p.setProperty("RELEASE", release);
    }

    // The Ant property SP-Number is passed on under the key SERVICE_PACK.
    String spNumber = (String) antProps.get("SP-Number");
    if (spNumber != null) {
      p.setProperty("SERVICE_PACK", spNumber);
    }
    
    fillInAdditonalProps(p);

    return p;
  }
  
  /**
   * Hook for subclasses to add further properties.
   * 
   * @param p
   */
  protected void fillInAdditonalProps(Properties p) {
    
  }

  /**
   * Initializes CollectResultTask.
   * @throws BuildException
   */
  public void initialize() throws BuildException {
    try {
      collectRes = ProcessorCache.getDefaultProcessor().getResponseHandler();
    } catch (ToolInitializationException e) {
      throw new BuildException(e);
    }

    // Nested dirsets need no Ant properties at all.
    if (this.dirSets.isEmpty()) {
      String resultsRoot = getProject().getProperty(JLIN_LOG);
      String projectName = getProject().getProperty(PROJECT_NAME);

      // A whitespace-only value counts as unset.
      if (resultsRoot == null || resultsRoot.trim().length() == 0) {
        throw new BuildException("ant property " + JLIN_LOG + " not set!");
      }

      // check and set projectName:
      if (projectName == null || projectName.trim().length() == 0) {
        // An empty project name makes the results directory the log root itself.
        projectName = "";
      }
      
      this.resultsDir = new File(resultsRoot, projectName).getAbsolutePath();
    }
  }

  /**
   * @param response
   * @param aggregationDirectory
   */
  protected void logMessageStatistics(PerformResponse response, File aggregationDirectory) {
    // log some statistics:
    ResultInterface[] results = response.getResults();
    for (int i = 0; i < results.length; i++) {

      // Suppressed messages are counted only here and never in a priority bucket.
      if (isSuppressed(results[i])) {
        this.suppressedCount++;
        continue;
      }

      // Global metric results and priorities outside 1 to 3 are not counted in any bucket.
      switch (results[i].getPriority()) {
        case 1 :
          if (!isGlobalMetric(results[i])) {
            this.errorCount++;
          }
          break;
        case 2 :
          if (!isGlobalMetric(results[i])) {
            this.warningCount++;
          }
          break;
        case 3 :
          if (!isGlobalMetric(results[i])) {
            this.infoCount++;
          }
          break;
      }
    }

    // want to have the info messages under each other in the log:
    int totalCount = errorCount + warningCount + infoCount;
    // The width covers the largest possible count. For example, 7 + 120 + 3 plus 5 suppressed
    // gives 135, which is three digits wide, so "7" becomes "  7".
    int maxLen = String.valueOf(totalCount + this.suppressedCount).length();

    StringBuffer[] rightAlignedCounts = new StringBuffer[4];

    rightAlignedCounts[0] = new StringBuffer(String.valueOf(errorCount));
    rightAlignedCounts[1] = new StringBuffer(String.valueOf(warningCount));
    rightAlignedCounts[2] = new StringBuffer(String.valueOf(infoCount));
    rightAlignedCounts[3] = new StringBuffer(String.valueOf(this.suppressedCount));

    for (int i = 0; i < rightAlignedCounts.length; i++) {
      int leadingWhitespaceLength = maxLen - rightAlignedCounts[i].length();
      if (leadingWhitespaceLength > 0) {
        char[] whiteSpace = new char[leadingWhitespaceLength];
        Arrays.fill(whiteSpace, ' ');
        rightAlignedCounts[i].insert(0, whiteSpace);
      }
    }

    // finally print out the statistics:
    log("Collected JLin messages total: " + String.valueOf(totalCount));
    log("                       prio 1: " + rightAlignedCounts[0].toString());
    log("                       prio 2: " + rightAlignedCounts[1].toString());
    log("                       prio 3: " + rightAlignedCounts[2].toString());
    // These figures come from the static Log counters, not from the merged response.
    log(
      "Internal JLin errors:  framework errors: "
        + Log.getFrwkErrors()
        + "                       test errors: "
        + Log.getTestErrors()
        + "                       ui errors: "
        + Log.getUiErrors()); 
    log("Suppressed messages:           " + rightAlignedCounts[3].toString());
  }

  /**
   * 
   * Comparator for < Message > elements, sorted by type (local, global), prio, filename,
   * line.<br>
   * Local before global messages, Higher prio before lower prio, earlier files before
   * later files, lower lines before higher lines.
   */
  private static class PrioComparator implements Comparator {
    public int compare(Object o1, Object o2) {
      ResultInterface result1 = (ResultInterface) o1;
      ResultInterface result2 = (ResultInterface) o2;

      // compare global and local Message:
      int metric1 = isMetricResult(result1);
      int metric2 = isMetricResult(result2);
      // The flags are 0 or 1, so local results sort before metric results.
      int metricDiff = metric1 - metric2;
      if (metricDiff != 0) {
        return metricDiff;
      }

      // result1 and result2 are globals or locals, we can assume result1 and result2 of the same kind.
      // compare priority:
      int prioDiff = result1.getPriority() - result2.getPriority();
      if (prioDiff != 0) {
        return prioDiff;
      }

      // ok, now compare files and lines:
      TestObjectPosition pos1 = result1.getResultPosition();
      TestObjectPosition pos2 = result2.getResultPosition();

      if (pos1 instanceof FilePosition) {
        if (pos2 instanceof FilePosition) {
          // compare files and lines:
          FilePosition filePos1 = (FilePosition) pos1;
          FilePosition filePos2 = (FilePosition) pos2;

          String file1 = filePos1.getFile();
          String file2 = filePos2.getFile();
          // File names compare lexically and case-sensitively.
          int fileDiff = file1.compareTo(file2);
          if (fileDiff != 0) {
            return fileDiff;
          }

          int lineDiff = filePos1.getLine() - filePos2.getLine();
          if (lineDiff != 0) {
            return lineDiff;
          }

          int colDiff = filePos1.getColumn() - filePos2.getColumn();
          return colDiff;

        } else {
          // pos2 is NOT a FilePosition, so sort o2 before o1:
          return 1;
        }
      } else {
        if (pos2 instanceof FilePosition) {
          // pos2 is a FilePosition, so sort o1 before o2:
          return -1;
        }
      }

      // unable to sort any more, the messages seem to be equal, or the metrics do not belong to any file:
      return 0;
    }

    private int isMetricResult(ResultInterface result) {
      // A metric needs both METRIC_NAME and INTERNAL_DATA, the same test that isGlobalMetric
      // applies. Null parameters mean no metric.
      Properties p = result.getErrorParameters();
      return (p != null && p.getProperty("METRIC_NAME") != null
        && p.getProperty("INTERNAL_DATA") != null)
        ? 1
        : 0;
    }
  }

  private static final PrioComparator PRIO_COMPARATOR = new PrioComparator();

  /**
   * 
   * Checks whether result is a suppressed message.
   * 
   * @param result message element to be checked
   * @return true if result is a suppressed message.
   */
  private static boolean isSuppressed(ResultInterface result) {
    Properties p = result.getErrorParameters();

    // Only the presence of __SUPPRESSED counts, not its value. Null parameters mean not
    // suppressed.
    return (p != null && p.get("__SUPPRESSED") != null);
  }

  /**
   * Checks whether result is a global metric result.
   * 
   * @param result the result to be checked
   * @return true if result is a global metric result.
   */
  private static boolean isGlobalMetric(ResultInterface result) {
    Properties p = result.getErrorParameters();

    return (
      (p != null)
        && (p.get("INTERNAL_DATA") != null)
        && (p.get("METRIC_NAME") != null));
  }

  public void addConfiguredProperty(Property prop) {
    // For duplicate names, the later nested property wins in getProperties.
    this.props.add(prop);
  }

  /**
   * Add dirset from source.
   * @param resultDirSet
   */
  public void addConfiguredDirset(DirSet resultDirSet) {
  	// Any nested dirset switches off the jlin.log.dir default.
  	this.dirSets.add(resultDirSet);
  }
  
  /**
   * Sets verbose attribute.
   * @param verbose value to be set as verbose
   */
  public void setVerbose(boolean verbose) {
    this.verbose = verbose;
  }

}
