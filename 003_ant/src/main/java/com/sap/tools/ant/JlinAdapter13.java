package com.sap.tools.ant;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.taskdefs.compilers.CompilerAdapter;
import org.apache.tools.ant.taskdefs.compilers.CompilerAdapterFactory;
import org.apache.tools.ant.taskdefs.compilers.DefaultCompilerAdapter;

/**
 * This Jlin adapter currently executes compilation with the normal Ant compiler
 * or with the given external compiler.<br>
 * After compilation, it launches the Jlin checker.
 */
public class JlinAdapter13 extends DefaultCompilerAdapter {

  /*
   * (non-Javadoc)
   * 
   * @see org.apache.tools.ant.taskdefs.compilers.DefaultCompilerAdapter#execute()
   */
  public boolean execute() {
    // Compilation runs first and JLin always runs afterwards, whatever the outcome. The returned
    // value is the compile result only.
    boolean success = doNormalCompile();

    JLinRunner runner = new JLinRunner(attributes);
    runner.run();

    return success;
  }

  /**
   * Does a normal compile first.
   * 
   * @return true if the compilation succeeded
   */
  protected boolean doNormalCompile() {
    
    // EXTREMELY DIRTY HACK!!! in order to avoid infinite recursion 
    
    CompilerAdapter compiler = getCompilerAdapter();
    
    // Stays false if the adapter throws. The exception still propagates once the finally block has
    // reset build.compiler.
    boolean success = false;
    
    try {
      attributes.log("Source compilation starting...", Project.MSG_INFO); 
      success = compiler.execute();
      if (success) {
        attributes.log("Source compilation successfully completed.", Project.MSG_INFO); 
      } else {
        attributes.log("Source compilation failed.", Project.MSG_ERR);
      }
    } finally {
      
      // When calling the compile process a build.compiler values is set.
      // We do this to overthrow this behaviour by setting it to this class
      // to avoid a LOOP, if in the ant build the forkedJavac attribute is
      // set which would takes us to the infinite recursion mentioned above.
      // By resetting the build.compiler value, finally the super class
      // /task will take over, as it is supposed to, when we set forkedJavac
      // attribute in the script.
      
      attributes.getProject().setProperty(BUILD_COMPILER, JlinAdapter13.class.getName());
    }
    
    return success;

  }

  /**
   * Creates the compiler adapter for the normal compile and sets build.compiler accordingly.
   * 
   * @return the compiler adapter to be used
   */
  private CompilerAdapter getCompilerAdapter() {
    
    String compilerName;
    
    // A forked javac uses the external-javac adapter. Otherwise the in-process "modern" adapter is
    // used.
    if (attributes.isForkedJavac()) {
      compilerName = EXTERNAL_JAVAC;
    } else {
      compilerName = MODERN_JAVAC;
    }

    CompilerAdapter compiler = CompilerAdapterFactory.getCompiler(compilerName, attributes);
    // Points build.compiler at the real compiler only while it runs. doNormalCompile sets it back
    // to this class afterwards.
    attributes.getProject().setProperty(BUILD_COMPILER, compilerName);
    
    compiler.setJavac(attributes);
    return compiler;
  }
  
  private static final String EXTERNAL_JAVAC = "extJavac";
  private static final String MODERN_JAVAC = "modern";
  
  /**
   * Properties to be changed when an different compiler is called.
   */
  private static final String BUILD_COMPILER = "build.compiler";
  
}
