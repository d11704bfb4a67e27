package com.sap.tools.ant.taskdefs;

import com.sap.ide.generationfwk.ant.GenerationAntTaskBase;
import com.sap.ide.generationfwk.util.file.FileService;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Vector;

import org.apache.tools.ant.AntClassLoader;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.BuildListener;
import org.apache.tools.ant.types.Path;

/**
 * The class CMGen implements the Ant task that can be used to generate the deployment context and the entity classes.<br>
 * If the task is invoked it <br>
 * 1) dynamically adjusts the classpath<br>
 * 2) sets the provided parameters as attributes at the beginning<br>
 * 3) invokes the generation class<br>
 * 4) cleans up the classpath
 * 
 */

public class CMGenAntTask 
   extends 
      GenerationAntTaskBase
{
   public static final String  TASK_NAME = "cmgen";
   
   /**
    * This is the name of the CMGen generation class.
    */   
   private static final String  GENERATOR_CLASS_NAME = "com.sap.ide.cmi.generation.ant.GenerationAnt";

   private String mPackage   = "";
   private String mModel     = "";
   private String mProjectLanguage = "";
   private boolean mGenerateS2X = false;

   public CMGenAntTask()
   {
      setTaskName(TASK_NAME);
   }

   /**
    * Invokes the generation class.
    *
    * @exception org.apache.tools.ant.BuildException
    *            BuildException when invoking the generation class fails
    */
   public final void execute()
      throws
         BuildException
   {
      log("");
      
      super.checkParameters();

      // Retrieve the class of the tool to be started
      Class lGenerationClass = getGeneratorClass(getClasspath(),GENERATOR_CLASS_NAME);

      // set default values
      setDefaultValues(lGenerationClass);
      
      // Calls the static method setLoggerObject(Object) in the generation class in order to 
      // inform the generation class on the current ant task.
      
      try
      {
         // getMethod matches declared parameter types exactly, so the generator must declare a
         // public static setLoggerObject(Object). Object is the same class in every loader, so
         // this lookup does not depend on where the generator's Ant classes come from.
         Method lMethod = lGenerationClass.getMethod("setLoggerObject", new Class[]{Object.class});
         lMethod.invoke(null, new Object[]{this});
      }
      catch (BuildException be)
      {
         destroyClassLoader(lGenerationClass);
         throw (be);
      }
      catch (Exception e)
      {
         log("[Error]   Method setLoggerObject(java.lang.Object) of class " + lGenerationClass.getName() + " not found", org.apache.tools.ant.Project.MSG_ERR);
         logStackTrace(e);
         destroyClassLoader(lGenerationClass);
         throw new BuildException("[Error]   Generation failed!", e);
      }

      // create the argument vector which will be passed to the main method of the
      // generation class
      Vector<String> lArgumentVector = new Vector<String>();

      // An empty sourcepath is not rejected here. The sourcepath flag is simply left out of the
      // arguments.
      if (getSourcepath().length() > 0)
      {
         log("[Info]    Property sourcepath ...");
         Path lSourcepath = getSourcepathAsPath();
         
         for (int i = 0; i < lSourcepath.list().length; i++)
         {
            log("[Info]       " + lSourcepath.list()[i]);
         }
         
         // Flag names come from public static String fields of the generator, and each value
         // follows its flag. Example: sourcepath "src", test=true, deployment off and everything
         // else empty give the sourcepath flag, "src", then the test flag, which takes no value.
         lArgumentVector.add(getStringConstantValue(lGenerationClass,"COMMAND_PARAMETER_SOURCEPATH"));
         lArgumentVector.add(getSourcepath());
      }
      

      // pass targetpath, if it is not empty
      if (getTargetpath().length() > 0)
      {
         log("[Info]    Property targetpath: " + getTargetpath());
         
         lArgumentVector.add(getStringConstantValue(lGenerationClass,"COMMAND_PARAMETER_TARGETPATH"));
         lArgumentVector.add(getTargetpath());
      }

      // Add deployment, if it is set to true
      if (isDeployment()) 
      {
         // archivename, vendor, dcname and generates2x are only passed under the deployment
         // switch. Without it they are ignored.
         lArgumentVector.add(getStringConstantValue(lGenerationClass,"COMMAND_PARAMETER_DEPLOYMENT"));

         // pass archivename, if it is not empty
         if (getArchivename().length() > 0)
         {
            log("[Info]    Property archivename: " + getArchivename());
            
            lArgumentVector.addElement(getStringConstantValue(lGenerationClass,"COMMAND_PARAMETER_ARCHIVE_NAME"));
            lArgumentVector.addElement(getArchivename());
         }
         
         // pass vendor, if it is not empty
         if (getVendor().length() > 0)
         {
            log("[Info]    Property vendor: " + getVendor());

            lArgumentVector.addElement(getStringConstantValue(lGenerationClass,"COMMAND_PARAMETER_VENDOR"));
            lArgumentVector.addElement(getVendor());
         }

         // pass dcname, if it is not empty
         if (getDcname().length() > 0)
         {
            log("[Info]    Property dcname: " + getDcname());

            lArgumentVector.addElement(getStringConstantValue(lGenerationClass,"COMMAND_PARAMETER_DC_NAME"));
            lArgumentVector.addElement(getDcname());
         }

         // If attribute generates2x=true or generates2x=yes, the generation of S2X files is switched on.
         if (getGenerates2x())
         {
            log("[Info]    Property generates2x is true: S2X files will be generated");

            lArgumentVector.add(getStringConstantValue(lGenerationClass,"COMMAND_PARAMETER_GENERATE_S2X"));
         }
         else
         {
            log("[Info]    Property generates2x is false: S2X files will not be generated");
         }
      }

      // Add model parameter
      if (getModel().length() > 0) 
      {
         log("[Info]    Property model: " + getModel());

         lArgumentVector.add(getStringConstantValue(lGenerationClass,"COMMAND_PARAMETER_MODEL"));
         lArgumentVector.add(getModel());
      }

      // Add package parameter
      if (getPackage().length() > 0) 
      {
         log("[Info]    Property package: " + getPackage());

         lArgumentVector.add(getStringConstantValue(lGenerationClass,"COMMAND_PARAMETER_PACKAGE"));
         lArgumentVector.add(getPackage());
      }

      // Add test switch, if it is set to true
      if (isTest()) 
      {
         log("[Info]    Property test is true: Test mode is switched on!");

         lArgumentVector.add(getStringConstantValue(lGenerationClass,"COMMAND_PARAMETER_TEST"));
      }

      // Add project language parameter
      if (getProjectlanguage().length() > 0) 
      {
         log("[Info]    Property projectlanguage: " + getProjectlanguage());

         lArgumentVector.add(getStringConstantValue(lGenerationClass,"COMMAND_PARAMETER_PROJECT_LANGUAGE"));
         lArgumentVector.add(getProjectlanguage());
      }

      // Add language parameter
      if (getLanguage().length() > 0) 
      {
         log("[Info]    Property language: " + getLanguage());

         lArgumentVector.add(getStringConstantValue(lGenerationClass,"COMMAND_PARAMETER_LANGUAGE"));
         lArgumentVector.add(getLanguage());
      }
      else
      {
         log("[Info]    Property language: Available languages are automatically determined!");
      }

      // pass the addpaths, if the addpaths are not empty
      if (getAddpaths().length() > 0)
      {
         log("[Info]    Property addpaths ...");
         Path lAddpaths = getAddpathsAsPath();
         
         for (int i = 0; i < lAddpaths.list().length; i++)
         {
            log("[Info]       " + FileService.getFileName(lAddpaths.list()[i]) + " - " + FileService.getFilePath(lAddpaths.list()[i]));
         }
         lArgumentVector.add(getStringConstantValue(lGenerationClass,"COMMAND_PARAMETER_ADDPATHS"));
         lArgumentVector.add(getAddpaths());
      }
      else
      {
         log("[Warning] Optional property addpaths is empty.",org.apache.tools.ant.Project.MSG_WARN);
      }

      // pass the i18npaths, if the i18npaths are not empty
      if (getI18npath().length() > 0)
      {
         log("[Info]    Property i18npath ...");
         Path lI18npath = getI18npathAsPath();
         
         for (int i = 0; i < lI18npath.list().length; i++)
         {
            log("[Info]       " + lI18npath.list()[i]);
         }
         lArgumentVector.add(getStringConstantValue(lGenerationClass,"COMMAND_PARAMETER_I18NPATH"));
         lArgumentVector.add(getI18npath());
      }
      else
      {
         log("[Info]    Optional property i18npath is empty");
      }

      // convert the arguments into an array and invoke the main method of the 
      // generation class.
      // The empty array only supplies the element type. The returned array has exactly the
      // vector's size.
      String[] lArguments = lArgumentVector.toArray(new String[0]);

      // Run the generation class and check for errors
      try
      {
         Method lMethod =
            lGenerationClass.getMethod("main", new String[0].getClass());
         // Wrapping the array in an Object[] makes it the single String[] argument. Passed
         // directly, its elements would be spread as separate arguments.
         lMethod.invoke(null, new Object[] { lArguments });
      }
      catch (InvocationTargetException it)
      {
         destroyClassLoader(lGenerationClass);
         // Reflection wraps everything main throws, including a BuildException. An Error is
         // rethrown with only its message. Any other exception is logged and replaced by a generic
         // message.
         if ((it.getTargetException() != null) && (it.getTargetException() instanceof Error)) 
         {
            throw new BuildException(it.getTargetException().getMessage());
         }
         else 
         {      
            log("[Error]   Calling method main(String[]) of class "+ lGenerationClass.getName() + " failed", org.apache.tools.ant.Project.MSG_ERR);
            logStackTrace(it);
            throw new BuildException( "[Error]   Generation failed!");
         }
      }
      catch (BuildException be)
      {
         destroyClassLoader(lGenerationClass);
         throw (be);
      }
      catch (Exception e)
      {
         log("[Error]   Calling method main(String[]) of class "+ lGenerationClass.getName() + " failed", org.apache.tools.ant.Project.MSG_ERR);
         logStackTrace(e);
         destroyClassLoader(lGenerationClass);
         // The original exception is kept as the cause, so its stack trace stays attached to the
         // build failure.
         throw new BuildException( "[Error]   Generation failed!", e);
      }

      // Get errorIndicator from generation class and check if an error has happened.
      try
      {
         Method lMethod = lGenerationClass.getMethod("isErrorIndicator");
         // A null or non-Boolean result fails the cast or unboxing and ends in the handler below.
         Boolean lBoolean = (Boolean) lMethod.invoke(null);
         if (lBoolean.booleanValue())
         {
            destroyClassLoader(lGenerationClass);
            throw new BuildException( "[Error]   Generation failed!");
         }
      }
      catch (BuildException be)
      {
         // The BuildException raised for a set error indicator is caught here and rethrown
         // unchanged rather than reported as a missing method.
         destroyClassLoader(lGenerationClass);
         throw (be);
      }
      catch (Exception e)
      {
         log("[Error]   Method isErrorIndicator() of class " + lGenerationClass.getName() + " not found", org.apache.tools.ant.Project.MSG_ERR);
         logStackTrace(e);
         destroyClassLoader(lGenerationClass);
         throw new BuildException( "[Error]   Generation failed!", e);
      }

      // Call the static method clearLoggerObject() in the generation class in order to 
      // inform the generation class that the task is over.
      try
      {
         // This point is reached only after main ran and the error indicator was false, because
         // every failure above throws first.
         Method lMethod = lGenerationClass.getMethod("clearLoggerObject");
         lMethod.invoke(null);
      }
      catch (BuildException be)
      {
         destroyClassLoader(lGenerationClass);
         throw (be);
      }
      catch (Exception e)
      {
         log("[Error]   Method clearLoggerObject() of class " + lGenerationClass.getName() + " not found", org.apache.tools.ant.Project.MSG_ERR);
         logStackTrace(e);      
         destroyClassLoader(lGenerationClass);
         throw new BuildException( "[Error]   Generation failed!", e);
      }

      // Cleanup classloader
      destroyClassLoader(lGenerationClass);

      log("");
   }


   /**
    * Load the class with the given class name
    * 
    * @param aClasspath classpath from which the class is loaded first
    * @param aClassName name of the class which has to be loaded
    * 
    * @exception org.apache.tools.ant.BuildException  BuildException if the class could not be found
    *  
    */
   private Class getGeneratorClass(String aClasspath, String aClassName)
      throws
         BuildException
   {
      ClassLoader lClassLoader = createClassLoader(aClasspath);

      if (lClassLoader != null)
      {
         try
         {
            // initialize=true runs static initializers under the new loader now. A failure there
            // escapes as an Error, not as ClassNotFoundException.
            return Class.forName(aClassName, true, lClassLoader);
         }
         catch (ClassNotFoundException e)
         {
            // Class.forName could not find the class in the given classpath
            // ClassNotFoundException is only a warning here
            logStackTrace(e);     
            log("[Warning] Class " + aClassName + " could not be loaded from specified classpath", org.apache.tools.ant.Project.MSG_WARN);
         }
      }

      // Fall back to the class loader of the task
      try
      {
         // This is reached when the classpath is empty, when the isolated loader lacks the class,
         // or when no loader was created.
         Class lClass = this.getClass().getClassLoader().loadClass(aClassName);
         destroyClassLoader(lClassLoader);
         return lClass;
      }
      catch (ClassNotFoundException e)
      {
         log("[Error]   Class " + aClassName + " could not be loaded", org.apache.tools.ant.Project.MSG_ERR);
         logStackTrace(e);
         destroyClassLoader(lClassLoader);
         throw new BuildException("[Error]   Generation failed!");
      }
   }


   /**
    * Create classloader
    *
    * @param aClasspath  adjusted classpath
    *
    * @return Created classloader
    */
   private ClassLoader createClassLoader(String aClasspath)
   {
      if (aClasspath != null && aClasspath.length() > 0)
      {
         Path lPath = new Path(getProject(), aClasspath);
         log("[Info]    Classpath ...");

         for (int i = 0; i < lPath.list().length; i++)
         {
            log("[Info]       " + FileService.getFileName(lPath.list()[i]) + " - " + FileService.getFilePath(lPath.list()[i]));
         }

         // The loader is created with the project, so it registers itself as a build listener.
         // destroyClassLoader removes it again.
         AntClassLoader lClassLoader = new AntClassLoader(null,  getProject(), lPath, false);
         // In isolated mode a class missing from this classpath raises ClassNotFoundException
         // instead of being delegated. getGeneratorClass then retries with the task's own loader.
         lClassLoader.setIsolated(true);

         return lClassLoader;
      }
      else
      {
         return this.getClass().getClassLoader();
      }
   }
   
   /**
    * Cleans up the classloader
    * 
    */
   private void destroyClassLoader(Class clazz)
   {
      destroyClassLoader(clazz.getClassLoader());
   }

   private void destroyClassLoader(ClassLoader aClassLoader)
   {
      // Only an AntClassLoader is released. Any other loader is left alone.
      if (aClassLoader instanceof AntClassLoader)
      {
         ((AntClassLoader) aClassLoader).cleanup();
         // This drops the listener registration made when the loader received the project.
         // Otherwise the project keeps the loader for the rest of the build.
         getProject().removeBuildListener((BuildListener) aClassLoader);
      }
   }
   

   /**
    * Returns the value of the constant with the given name
    * 
    * @param aClass  Class from which the constant should be read
    * @param aConstName  Name of the needed constant
    * 
    * @return  Value of the needed constant
    * 
    */
   private String getStringConstantValue(Class aClass, String aConstName) 
      throws 
         BuildException
   {
      String lStrConstant = "";

      try
      {
         // Read the value of the desired constant
         Field lField = aClass.getField(aConstName);
         // get(null) requires a static field. A missing, non-public or non-static field, or a
         // non-String value, ends in the handler below and aborts the task.
         lStrConstant = (String) lField.get(null);
      }
      catch (Exception e)
      {
         log("[Error]   Attribute " + aConstName + " of class " + aClass.getName() + " not found", org.apache.tools.ant.Project.MSG_ERR);
         logStackTrace(e);
         // Every caller relies on this: a missing constant releases the loader and ends the task.
         destroyClassLoader(aClass);
         throw new BuildException("[Error]   Generation failed!");
      }

      return lStrConstant;
   }


   private void setDefaultValues(Class aClass) 
      throws 
         BuildException
   {
      // Read out the vendor from the generation class
      if (getVendor() == null)
      {
         // Only a null vendor gets the default. An empty vendor stays empty and the vendor flag is
         // omitted.
         this.setVendor(getStringConstantValue(aClass,"DEFAULT_VENDOR"));
      }

   }

   private String getPackage()
   {
      return mPackage;
   }

   private String getModel()
   {
      return mModel;
   }

   /**
    * Methods for task attributes
    */
   public final void setPackage(String aPackage)
   {
      // Null is ignored so mPackage stays non-null for the length() check in execute().
      if (aPackage != null)
      {
         this.mPackage = aPackage;
      }
   }
   
   public final void setModel(String aModel)
   {
      // Null is ignored so mModel stays non-null for the length() check in execute().
      if (aModel != null)
      {
         this.mModel = aModel;
      }
   }

   public final void setProjectlanguage(String aProjectLanguage)
   {
      this.mProjectLanguage = aProjectLanguage;
   }
  
   private String getProjectlanguage()
   {
      return this.mProjectLanguage;
   }

   public final void setGenerates2x(boolean aGenerateS2X)
   {
      // Ant converts the attribute text first. Only true, yes or on give true.
      this.mGenerateS2X = aGenerateS2X;
   }
  
   private boolean getGenerates2x()
   {
      return this.mGenerateS2X;
   }

}
