package com.sap.tools.ant.taskdefs.jlin;

/**
 * Constants used in AntTasks. This interface also defines all necessary Ant properties. 
 * 
 *
 */
public interface JLinConstants {

  /**
   * Ant property to indicate the name of the project under which the results of the JLin analysis of the 
   * project are stored.<br>
   * Note: This project name is NOT necessarily identical to the ant project name.
   */
  public static final String PROJECT_NAME = "jlin.project.name";
  
  /**
   * Ant property to indicate the root directory of the JLin analysis results.
   */
  public static final String JLIN_LOG = "jlin.log.dir";
  
  /**
   * Ant property to indicate the compiler used by the javac task.
   */
  public static final String BUILD_COMPILER = "build.compiler";

  /**
   * Directory name for JLin temporary settings.
   */
  public static final String JLIN_SETTINGS_DIRNAME = "jlin_settings";
  /**
   * Name of the testDescriptor XML file.
   */
  public static final String TESTDESCRIPTOR_FILENAME = "tests.xml";


}
