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

/**
 * Ant task around the same minimizer pipeline as the console. Nested classpath and fwkclasspath
 * elements supply the paths, and attributes arrive through the setters.
 */
public class ClassFileMinimizerTask extends Task {

  private Path projectCP;
  private Path frameworkCP;
  // 0 = standard, 1 = genproxy, 2 = nointf
  private int layout = 2;
  private boolean preview = false;
  private boolean skipOnNonFatalError = true;
  private File logFile = null;
  private File destDir = new File(".");
  private String ppfilelist = null;
  // bit mask: 1 = source, 2 = line numbers, 4 = local variables
  private int debugInfos = 3;
  /**
   * 0 stands for both 'auto' and 'no', and execute() skips minimization for 0. So the task does
   * nothing unless mode is 'max' (1) or 'wd-only' (2).
   */
  private int mode = 0;
  private String minimizerClassName = null;
  
  
  /**
   * Maps a keep list to the debug-info bit mask. "none" gives 0 and "all" gives 65535, which sets
   * every bit. Otherwise tokens are comma-separated and case-insensitive, and unknown tokens are
   * ignored: "source,vars" gives 1|4 = 5.
   */
  static int parseDebugInfos(String debugInfos) {
    if ("none".equalsIgnoreCase(debugInfos)) {
        return 0;
    } else if ("all".equalsIgnoreCase(debugInfos)) {
        return 65535;
    } else {
        int result = 0;
        String[] tokens = StringUtil.divide(debugInfos, ",");
        for (int i = 0; i < tokens.length; i++) {
            if ("line".equalsIgnoreCase(tokens[i])) {
                result |= 2;
            } else if ("source".equalsIgnoreCase(tokens[i])) {
                result |= 1;
            } else if ("vars".equalsIgnoreCase(tokens[i])) {
                result |= 4;
            }
        }
        return result;
    }
}

  
  /**
   * Ant calls this once per nested classpath element. Repeated elements all add to the same Path.
   */
  public Path createClasspath() {
    if (projectCP==null) {
      projectCP = new Path(getProject());
    }
    return projectCP;
  }

  
  public Path createFwkClasspath() {
    if (frameworkCP==null) {
      frameworkCP = new Path(getProject());
    }
    return frameworkCP;
  }
  
  /**
   * Unknown layout names are ignored silently, and the previous value stays.
   */
  public void setClasslayout(String layout) {
    if ("standard".equals(layout)) {
      this.layout = 0;
    } else if ("genproxy".equals(layout)) {
      this.layout = 1;
    } else if ("nointf".equals(layout)) {
      this.layout = 2;
    }
  }
  
  public void setMinimizerClass(String minimizer) {
    this.minimizerClassName = minimizer;
  }

  /**
   * Unsupported values fail the build at configuration time.
   */
  public void setMode(String mode) {
    if ("auto".equalsIgnoreCase(mode)) {
      this.mode = 0;
    } else if ("wd-only".equalsIgnoreCase(mode)) {
      this.mode = 2;
    } else if ("max".equalsIgnoreCase(mode)) {
      this.mode = 1;
    } else if ("no".equalsIgnoreCase(mode)) {
      this.mode = 0;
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

  public void setSkipOnNoFatalError(boolean skip) {
    this.skipOnNonFatalError = skip;
  }
  
  private void logClasspath(String comment, String classpath) {
    log(comment); 
    // A null class path is logged as "<empty>".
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
    // These checks run before the mode check, so a missing classpath or dest fails the build even
    // with mode 'no'.
    if (projectCP==null) {
      throw new BuildException("no classpath specified");
    }
    if (destDir==null || !destDir.isDirectory()) {
      throw new BuildException("dest must specify an existing directory");
    }
    if (minimizerClassName==null) {
      minimizerClassName = WDClassFileMinimizer.class.getName();
    }
    if (mode == 0) {
      log("mode is 'no', skip minimizer", Project.MSG_INFO);
      return;
    }
    PrintStream out = null;
    // The log file is created only after the mode check, so a skipped run leaves no file.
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
    // Unlike the console, the mode is passed on explicitly.
    parameters.put("mode", new Integer(mode));
    try {
      logClasspath("Start minimizer for project classpath:", projectCP.toString());
      logClasspath("external classpath:", frameworkCP==null? null : frameworkCP.toString());
      
      ClassFileMinimizer rh = ClassFileMinimizer.getInstance(minimizerClassName, new LogAdapter(), preview, parameters);
      rh.setReportStream(out);
      rh.setClassPaths(projectCP.toString(), frameworkCP==null? null : frameworkCP.toString());

      rh.initialize();
      rh.analyze();
      rh.stripAll(destDir);
      long t2 = System.currentTimeMillis();
      log("Reduced total class file size by "+rh.getReduction()+" ("+(t2-t0)+" ms)");
    } catch (NonFatalException e) {
      log("Non Fatal Error: "+e.getMessage(), Project.MSG_WARN);
      if (e.getCause()!=null) {
        e.printStackTrace();
      }
      // By default a non-fatal error only warns. Setting skipOnNoFatalError to false turns it into
      // a build failure.
      if (skipOnNonFatalError) {
        log("Warning: Minimization skipped due to non fatal errors (see above). "+
            "Classes have not been touched.", Project.MSG_WARN);
      } else {
        throw new BuildException(e);
      }
    } catch (IOException e) {
      throw new BuildException(e);
    } finally {
      if (out!=null) {
        out.close();
      }
    }

    
  }

  
  /**
   * Routes minimizer messages to the task log. Trace goes to verbose level, and the throwable of
   * error() is dropped.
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
