/*
 * Base for the JLin Ant tasks: it inherits the JLinConstants property names and logs the build
 * compiler and JLin project name at a chosen verbosity.
 */
package com.sap.tools.ant.taskdefs.jlin;

import org.apache.tools.ant.Task;

/**
 * Superclass for JLin Ant custom tasks
 * 
 */
public abstract class AbstractJLinTask extends Task implements JLinConstants {

  protected void logJLinAntProperties(int verbosityLevel) {
    log("JLin ant properties:", verbosityLevel);
    log(BUILD_COMPILER + ": " + this.getProject().getProperty(BUILD_COMPILER), verbosityLevel);
    log(PROJECT_NAME + ": " + this.getProject().getProperty(PROJECT_NAME), verbosityLevel);
  }
}
