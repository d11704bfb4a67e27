/*
 * Runs the class file minimizer as an Ant task. Attributes and nested class path elements fill the
 * fields, and execute validates them, turns them into a parameter map and drives a minimizer
 * through setReportStream, setClassPaths, initialize, analyze and stripAll. Messages go to the Ant
 * log through LogAdapter. An optional log file receives the report stream and is closed when
 * execute ends. A run does nothing unless mode is 'wd-only' or 'max', and a non-fatal minimizer
 * error only logs a warning unless skipping is turned off.
 */
package com.sap.tools.webdynpro.smart;

import com.sap.tc.webdynpro.basesrvc.bytecode.util.StringUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.types.Path;

public class ClassFileMinimizerTask extends Task {

  private Path projectCP;
  private Path frameworkCP;
  /**
   * The default layout is nointf, unlike the console's standard.
   */
  private int layout = WDHelper.CLASS_LAYOUT_NO_INTERFACE;
  private boolean preview = false;
  /**
   * When true, a NonFatalException ends execute with a warning instead of failing the build.
   */
  private boolean skipOnNonFatalError = true;
  private File logFile = null;
  private File destDir = new File(".");
  private String ppfilelist = null;
  private int debugInfos = ClassFileMinimizer.DEBUG_DEFAULT;
  /**
   * MODE_NONE stands for both 'auto' and 'no', and execute() skips minimization for it. So the
   * task does nothing unless mode is 'max' or 'wd-only'.
   */
  private int mode = ClassFileMinimizer.MODE_NONE;
  /**
   * Null until execute, which fills in WDClassFileMinimizer when nothing was set.
   */
  private String minimizerClassName = null;
  
  
  /**
   * Maps a keep list to the debug-info bit mask. "none" gives DEBUG_NONE and "all" gives
   * DEBUG_ALL, which sets every bit. Otherwise tokens are comma-separated and case-insensitive, and
   * unknown tokens are ignored: "source,vars" gives DEBUG_SOURCE | DEBUG_VARS.
   */
  static int parseDebugInfos(String debugInfos) {
    if ("none".equalsIgnoreCase(debugInfos)) {
        return ClassFileMinimizer.DEBUG_NONE;
    } else if ("all".equalsIgnoreCase(debugInfos)) {
        return ClassFileMinimizer.DEBUG_ALL;
    } else {
        // Bits are only added to DEBUG_NONE, so a list with no known token, such as 'lines', keeps
        // no debug info.
        int result = ClassFileMinimizer.DEBUG_NONE;
        String[] tokens = StringUtil.divide(debugInfos, ",");
        for (int i = 0; i < tokens.length; i++) {
            if ("line".equalsIgnoreCase(tokens[i])) {
                result |= ClassFileMinimizer.DEBUG_LINE;
            } else if ("source".equalsIgnoreCase(tokens[i])) {
                result |= ClassFileMinimizer.DEBUG_SOURCE;
            } else if ("vars".equalsIgnoreCase(tokens[i])) {
                result |= ClassFileMinimizer.DEBUG_VARS;
            }
        }
        return result;
    }
}

  
  /**
   * Ant calls this for each nested classpath element. The Path is created once and returned again
   * on later calls, so several elements add their entries to the same path.
   */
  public Path createClasspath() {
    if (projectCP==null) {
      projectCP = new Path(getProject());
    }
    return projectCP;
  }

  
  /**
   * Works the same for nested fwkclasspath elements. Without any, frameworkCP stays null and the
   * external class path is passed as null.
   */
  public Path createFwkClasspath() {
    if (frameworkCP==null) {
      frameworkCP = new Path(getProject());
    }
    return frameworkCP;
  }
  
  /**
   * The names are case-sensitive, and an unknown value leaves the layout unchanged without an
   * error.
   */
  public void setClasslayout(String layout) {
    if ("standard".equals(layout)) {
      this.layout = WDHelper.CLASS_LAYOUT_STANDARD;
    } else if ("genproxy".equals(layout)) {
      this.layout = WDHelper.CLASS_LAYOUT_GENERIC_PROXY;
    } else if ("nointf".equals(layout)) {
      this.layout = WDHelper.CLASS_LAYOUT_NO_INTERFACE;
    }
  }
  
  public void setMinimizerClass(String minimizer) {
    this.minimizerClassName = minimizer;
  }

  /**
   * Matching is case-insensitive, and any other value fails the build as soon as the attribute is
   * set.
   */
  public void setMode(String mode) {
    if ("auto".equalsIgnoreCase(mode)) {
      this.mode = ClassFileMinimizer.MODE_NONE;
    } else if ("wd-only".equalsIgnoreCase(mode)) {
      this.mode = ClassFileMinimizer.MODE_WD_ONLY;
    } else if ("max".equalsIgnoreCase(mode)) {
      this.mode = ClassFileMinimizer.MODE_MAXIMUM;
    } else if ("no".equalsIgnoreCase(mode)) {
      this.mode = ClassFileMinimizer.MODE_NONE;
    } else {
      throw new BuildException("unsupported mode '"+mode+"'");
    }
  }
  
  public void setPreview(boolean preview) {
    this.preview = preview;
  }
  
  public void setLog(File logFile) {
    this.logFile = logFile;
  }

  public void setDir(File destDir) {
    this.destDir = destDir;
  }

  public void setPpfilelist(String ppfilelist) {
    this.ppfilelist = ppfilelist;
  }
  
  public void setDebug(String debugInfos) {
    this.debugInfos = parseDebugInfos(debugInfos);
  }

  /**
   * Ant derives the attribute name from this setter, so a build file must spell it
   * skipOnNoFatalError.
   */
  public void setSkipOnNoFatalError(boolean skip) {
    this.skipOnNonFatalError = skip;
  }
  
  /**
   * Logs the heading, then each path entry split at File.pathSeparator on its own indented line; a
   * null list logs '  <empty>'. For example, 'a.jar:b.jar' on a system using ':' logs '  a.jar'
   * and '  b.jar'.
   */
  private void logClasspath(String comment, String classpath) {
    log(comment); 
    String[] pathElements = classpath==null? null : StringUtil.divide(classpath, File.pathSeparator, true);
    if (pathElements != null) {
      for (int i = 0; i < pathElements.length; i++) {
        log("  "+pathElements[i]);
      }
    } else {
      log("  <empty>"); 
    }   
  }
  
  public void execute() throws BuildException {
    // These checks run before the mode check, so a missing class path or destination directory
    // fails the build even when mode is 'no'.
    if (projectCP==null) {
      throw new BuildException("no classpath specified");
    }
    if (destDir==null || !destDir.isDirectory()) {
      throw new BuildException("dest must specify an existing directory");
    }
    if (minimizerClassName==null) {
      minimizerClassName = WDClassFileMinimizer.class.getName();
    }
    // Checked before the log file is opened, so a skipped run creates no log file.
    if (mode == ClassFileMinimizer.MODE_NONE) {
      log("mode is 'no', skip minimizer", Project.MSG_INFO);
      return;
    }
    PrintStream out = null;
    if (logFile!=null) {
      try {
        out = new PrintStream(new FileOutputStream(logFile));
      } catch (FileNotFoundException e) {
        throw new BuildException(e);
      }
    }
    long t0 = System.currentTimeMillis();
    Map<String, Object> parameters = new HashMap<String, Object>();
    parameters.put("classLayout", new Integer(layout));
    if (ppfilelist!=null) {
      parameters.put("ppfilelist", ppfilelist);
    }
    parameters.put("keepDebugInfos", new Integer(debugInfos));
    // Only MODE_WD_ONLY or MODE_MAXIMUM reaches this point.
    parameters.put("mode", new Integer(mode));
    try {
      logClasspath("Start minimizer for project classpath:", projectCP.toString());
      logClasspath("external classpath:", frameworkCP==null? null : frameworkCP.toString());
      
      // LogAdapter forwards the minimizer's messages to this task's Ant log.
      ClassFileMinimizer minimizer = ClassFileMinimizer.getInstance(minimizerClassName, new LogAdapter(), preview, parameters);
      minimizer.setReportStream(out);
      minimizer.setClassPaths(projectCP.toString(), frameworkCP==null? null : frameworkCP.toString());

      minimizer.initialize();
      minimizer.analyze();
      minimizer.stripAll(destDir);
      long t2 = System.currentTimeMillis();
      log("Reduced total class file size by "+minimizer.getReduction()+" ("+(t2-t0)+" ms)");
    } catch (NonFatalException e) {
      log("Non Fatal Error: "+e.getMessage(), Project.MSG_WARN);
      if (e.getCause()!=null) {
        e.printStackTrace();
      }
      if (skipOnNonFatalError) {
        log("Warning: Minimization skipped due to non fatal errors (see above). "+
            "Classes have not been touched.", Project.MSG_WARN);
      } else {
        throw new BuildException(e);
      }
    } catch (IOException e) {
      throw new BuildException(e);
    } finally {
      // Closes the log file on every path out of execute, including failures.
      if (out!=null) {
        out.close();
      }
    }

    
  }

  
  /**
   * Non-static so it can call the enclosing task's log method; trace maps to MSG_VERBOSE and each
   * other level to the matching Ant priority.
   */
  private class LogAdapter implements Logging.ExternalLog {

    public void trace(String message) {
      log(message, Project.MSG_VERBOSE);
    }

    public void info(String message) {
      log(message, Project.MSG_INFO);
    }

    public void warning(String message) {
      log(message, Project.MSG_WARN);
    }

    public void error(String message) {
      log(message, Project.MSG_ERR);
    }

    public void error(String message, Throwable e) {
      log(message, Project.MSG_ERR);
    }
    
  }
  
}
