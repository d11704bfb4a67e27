/*
 * Runs the class file minimizer from the command line. main parses the options into static fields
 * and builds a parameter map from them. It hands that map, a console log and the preview flag to
 * ClassFileMinimizer.getInstance, then drives the minimizer through setReportStream,
 * setClassPaths, initialize, analyze and stripAll, in the same order as the Ant task. Finally it
 * prints the size reduction and the elapsed time. Its defaults differ from the Ant task: the
 * layout is standard, the project class path defaults to an empty string instead of being
 * required, and no mode parameter is passed.
 */
package com.sap.tools.webdynpro.smart;

import com.sap.tools.webdynpro.smart.util.CmdLineHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;

public class ClassFileMinimizerConsole {
  private static String minimizerClassName = "com.sap.tools.webdynpro.smart.WDClassFileMinimizer";
  private static String projectClassPath = "";
  /**
   * Stays null when -fwkclasspath is absent and is passed to setClassPaths as null.
   */
  private static String frameworkClassPath = null;
  private static int classLayoutVariant = WDHelper.CLASS_LAYOUT_STANDARD;
  private static File dest = new File(".");
  private static boolean preview = false;
  private static String ppfilelist = null;
  private static int debugInfos = ClassFileMinimizer.DEBUG_DEFAULT;
  /**
   * Stays null without -log and is handed to setReportStream as it is.
   */
  private static PrintStream reportStream = null;
  
  /**
   * Prints the message, if any, and the option summary to standard error, then ends the JVM. The
   * exit status is -1 when an error message is given and 0 for -help, so main never continues
   * after calling it.
   */
  public static void usage(String errorMsg) {
    if (errorMsg!=null) {
      System.err.println();
      System.err.println("**** error "+errorMsg);
      System.err.println();
    }
     
    System.err.println("Usage: ClassFileMinimizerConsole <options> <classes>...");
    System.err.println();
    System.err.println("where options include:");
    System.err.println("   -fwkclasspath <pathlist>  Specify where to find framework class files");
    System.err.println("   -classpath <pathlist>     Specify where to find user class files");
    System.err.println("   -classlayout <layout>     selects the naming scheme as used by the code generator.");
    System.err.println("                             Possible values are:");
    System.err.println("                               standard");
    System.err.println("                               genproxy");
    System.err.println("                               nointf");
    System.err.println("   -minimizer <class>        subclass of Reachability to use (defaults to WDClassFileMinimizer)");
    System.err.println("   -d <dir>                  directory to write stripped classes to");
    System.err.println("   -debug (all|none|...)     keep the specified debug infos (defaults to source,line)");
    System.err.println("   -preview                  show which methods could be removed, but don't remove them");
    System.err.println("   -log < file>               redirect log to specified file");
    System.err.println("   -help                     Print this usage message");

    System.err.println();
    System.exit( errorMsg!=null? -1 : 0 );
  }

  
  /**
   * Prefixes each message with a nine-character category tag such as '[Warning]' or '   [Info]',
   * padded on the left so the messages line up in one column.
   */
  private static class PrintStreamLog implements Logging.ExternalLog {
    private final PrintStream out;
    
    PrintStreamLog(PrintStream out) {
      this.out = out;
    }
    
    private void println(String category, String message) {
      out.print(category);
      out.println(message);
    }
    
    public void trace(String message) {
      println("  [Trace]", message);
    }
    
    public void info(String message) {
      println("   [Info]", message);
    }

    public void warning(String message) {
      println("[Warning]", message);
    }

    public void error(String message) {
      println("  [Error]", message);
    }

    public void error(String message, Throwable e) {
      println("  [Error]", message);
    }
  }
  
  public static void main(String[] args) throws IOException {
    // Taken before the arguments are parsed, so the reported time covers parsing, analysis and
    // writing.
    long t0 = System.currentTimeMillis();
    args = CmdLineHelper.expandedArgs(args);
    
    // Options are matched exactly, and each option that takes a value consumes the next argument
    // through ++i. Only the -classlayout branch first checks that such an argument exists. Any
    // argument that is neither a known option nor consumed as a value ends the run with a
    // RuntimeException.
    for(int i = 0 ; i < args.length ; i++){      
      if ( args[i].equals("-classpath") ) {
        projectClassPath = args[++i];
      } else if ( args[i].equals("-fwkclasspath") ) {
        frameworkClassPath = args[++i];
      } else if ( args[i].equals("-classlayout") ) {
        if (i+1 >= args.length) {
          usage("missing 'layout' argument for option -classlayout");
        }
        String layout = args[++i];
        if ("standard".equals(layout)) {
          classLayoutVariant = WDHelper.CLASS_LAYOUT_STANDARD;
        } else if ("genproxy".equals(layout)) {
          classLayoutVariant = WDHelper.CLASS_LAYOUT_GENERIC_PROXY;
        } else if ("nointf".equals(layout)) {
          classLayoutVariant = WDHelper.CLASS_LAYOUT_NO_INTERFACE;
        } else {
          usage("unknown class layout '"+layout+"'");
        }
      } else if ( args[i].equals("-minimizer") ) {
        minimizerClassName = args[++i];
      } else if ( args[i].equals("-preview") ) {
        preview = true;
      } else if ( args[i].equals("-ppfilelist") ) {
        ppfilelist = args[++i];
      } else if ( args[i].equals("-log") ) {
        // The log file is created as soon as this option is parsed, before later options are
        // checked.
        reportStream = new PrintStream(new FileOutputStream(args[++i]));
      } else if ( args[i].equals("-d") ) {
        dest = new File(args[++i]);
      } else if ( args[i].equals("-debug") ) {
        // Uses the Ant task's parser, so '-debug source,line' keeps DEBUG_SOURCE | DEBUG_LINE.
        debugInfos = ClassFileMinimizerTask.parseDebugInfos(args[++i]);
      } else if ( args[i].equals("-help") ) {
        usage(null);
      } else if ( args[i].startsWith("-") ) {
    	throw new RuntimeException("unsupported option " + args[i]);
      } else {
    	throw new RuntimeException("illegal argument " + args[i]);
      }
    }

    // Uses the same keys and value types as the Ant task's map: classLayout and keepDebugInfos as
    // Integer, and ppfilelist as a String only when it is given.
    Map<String, Object> parameters = new HashMap<String, Object>();
    // No "mode" key is put here, so WDClassFileMinimizer falls back to MODE_WD_ONLY.
    parameters.put("classLayout", new Integer(classLayoutVariant));
    if (ppfilelist!=null) {
      parameters.put("ppfilelist", ppfilelist);
    }
    parameters.put("keepDebugInfos", new Integer(debugInfos));

    try {
      // Minimizer messages go to System.out through PrintStreamLog, separately from the optional
      // report stream set on the next line.
      ClassFileMinimizer minimizer = ClassFileMinimizer.getInstance(minimizerClassName, new PrintStreamLog(System.out), preview, parameters);
      minimizer.setReportStream(reportStream);
      minimizer.setClassPaths(projectClassPath, frameworkClassPath);
      minimizer.initialize();
      minimizer.analyze();
      minimizer.stripAll(dest);
      long t2 = System.currentTimeMillis();
      System.out.println("Reduced total class file size by "+minimizer.getReduction()+" ("+(t2-t0)+" ms)");
    } catch (NonFatalException e) {
      System.err.println("Minimizer failed, classes have not been modified: "+e.getMessage());
      if (e.getCause()!=null) {
        e.printStackTrace();
      }
    }
  }
}
