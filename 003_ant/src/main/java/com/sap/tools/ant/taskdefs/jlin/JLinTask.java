package com.sap.tools.ant.taskdefs.jlin;

import com.sap.tools.ant.JLinRunner;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DirectoryScanner;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.taskdefs.Javac;

/**
 * This class extends the Javac task of Ant to perform a Jlin analysis of the source files
 * instead of compiling them.<br>
 * The source version is taken from the <code>source</code> attribute, from the output of
 * <code>executable -version</code>, or from the ant property <code>jlin.sourcecompliance</code>,
 * which has the highest priority.
 */
public class JLinTask extends Javac {

  /**
   * Java source version
   */
  private String sourceVersion = null;

  /* (non-Javadoc)
   * @see org.apache.tools.ant.taskdefs.Javac#setExecutable(java.lang.String)
   */
  public void setExecutable(String forkExec) {
    super.setExecutable(forkExec);

    // An earlier source attribute is kept. setSource called later overwrites the detected value.
    if (sourceVersion == null) {
      sourceVersion = getVersionFromJavac(forkExec);
    }
  }

  private static String getVersionFromJavac(String forkExec) {
    String result = null;
    try {
      // Any IOException while starting or reading the process leaves the version null.
      Process proc = Runtime.getRuntime().exec(new String[] { forkExec, "-version"});
      StringBuffer message = readProcessOutput(proc);
      // Exit 0 takes "1." plus the next character, e.g. "javac 1.4.2" gives "1.4". Other exit
      // codes besides 0 and 2 yield null.
      switch (waitForProcessToExit(proc)) {
        case 0 :
          int pos = message.indexOf("1.");
          if (pos >= 0) {
            result = message.substring(pos, pos + 3);
            if ("1.4".equals(result)) {
              // a 1.4 javac is treated as "1.3"
              result = "1.3";
            }
          }
          break;
        case 2 :
          // Exit code 2 still yields a version: text containing 1.5 gives 1.5, anything else 1.3.
          if (message.indexOf("1.5") != -1) {
            result = "1.5";
          } else {
            result = "1.3";
          }
          break;
      }
    } catch (IOException ignored) {}
    return result;
  }

  private static StringBuffer readProcessOutput(Process proc) throws IOException {
    StringBuffer messageOut = new StringBuffer();
    StringBuffer messageErr = new StringBuffer();
    BufferedReader stdout = null;
    BufferedReader stderr = null;
    try {
      stdout = new BufferedReader(new InputStreamReader(proc.getInputStream(), "UTF-8"));
      stderr = new BufferedReader(new InputStreamReader(proc.getErrorStream(), "UTF-8"));
      int eof;
      // Loops until both readers hit end of stream in the same pass. stderr is read before stdout
      // each time.
      do {
        eof = 0;
        sleepAtLeast(100);
        if (!readNonBlocking(stderr, messageErr)) {
          eof++;
        }
        if (!readNonBlocking(stdout, messageOut)) {
          eof++;
        }
      } while (eof != 2);

    } finally {
      if (stdout != null) {
        stdout.close();
      }
      if (stderr != null) {
        stderr.close();
      }
    }
    // stdout comes first, then a newline, then stderr, so the version search sees both.
    messageOut.append('\n').append(messageErr);
    return messageOut;
  }

  private static void sleepAtLeast(int i) {
    while (true) {
      try {
        // Interrupts are swallowed and the full sleep is retried.
        Thread.sleep(i);
        return;
      } catch (InterruptedException ignore) {}
    }
  }

  /**
   * Reads from the buffered reader into appendTo.<br>
   * return false if reader read EOF.
   */
  private static boolean readNonBlocking(BufferedReader input, StringBuffer appendTo)
    throws IOException {
    char[] buf = new char[32];
    int len;
    while ((len = input.read(buf, 0, buf.length)) > 0) {
      appendTo.append(buf, 0, len);
    }
    // read returns -1 only at end of stream, so false means EOF.
    return len != -1;
  }

  private static int waitForProcessToExit(Process proc) {
    while (true) {
      try {
        return proc.waitFor();
      } catch (InterruptedException ex) {
        // Retries until the process exits. The interrupt is not passed on to callers.
        Thread.interrupted();
      }
    }
  }
  /* (non-Javadoc)
   * @see org.apache.tools.ant.taskdefs.Javac#setSource(java.lang.String)
   */
  public void setSource(String arg) {
    super.setSource(arg);
    sourceVersion = arg;
  }

  /* (non-Javadoc)
   * @see org.apache.tools.ant.taskdefs.Javac#getSource()
   */
  public String getSource() {
    String result = super.getSource();

    // The source attribute, or the jlin.sourcecompliance property that replaces it in execute(),
    // wins. Otherwise the detected version is used.
    if (result == null) {
      result = sourceVersion;
    }
    return result;
  }

  /* (non-Javadoc)
   * @see org.apache.tools.ant.taskdefs.Javac#execute()
   */
  public void execute() throws BuildException {

    checkParameters();
    resetFileLists();

    /*
     * scan source directories to build up the compile list
     */
    String[] list = getSrcdir().list();
    for (int i = 0; i < list.length; i++) {
      File srcDir = getProject().resolveFile(list[i]);
      if (!srcDir.exists()) {
        throw new BuildException(
          "srcdir \"" + srcDir.getPath() + "\" does not exist!",
          getLocation());
      }

      DirectoryScanner ds = getDirectoryScanner(srcDir);
      String[] files = ds.getIncludedFiles();

      File baseDir = ds.getBasedir();

      // New files go to the front and earlier entries move behind them. For example, 3 old and 2
      // new files give the new ones at 0-1 and the old ones at 2-4.
      int offset = compileList.length;
      int length = files.length;
      File[] newCompileList = new File[offset + length];
      System.arraycopy(compileList, 0, newCompileList, length, offset);
      compileList = newCompileList;
      for (int j = 0; j < length; j++) {
        compileList[j] = new File(baseDir, files[j]);
      }
    }

    Project project = getProject();
    if (project != null) {
      // Which Java version was specified by the user?
      // If it was specified, this has the highest priority
      String sourceCompliance = project.getProperty("jlin.sourcecompliance");
      if (sourceCompliance != null) {
        setSource(sourceCompliance);
      }
    }

    // Runs JLin on the collected files instead of compiling them.
    JLinRunner runner = new JLinRunner(this);
    runner.run();
  }

}
