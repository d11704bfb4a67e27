package com.sap.ide.cmi.generation.ant;

import com.sap.ide.generationfwk.ant.GenerationAntTaskBase;
import com.sap.ide.generationfwk.util.file.FileService;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Vector;

import org.apache.tools.ant.AntClassLoader;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.BuildListener;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.types.Path;

/**
 * The class CMGen implements the Ant task that can be used to<br>
 * -generate the deployment context for a deployable object as well as to<br>
 * -generate the business object class for a data model<br>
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
   private String mMetadataPath = "";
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
      
      // An empty sourcepath turns the task into a no-op. The parameters are not checked, no class
      // is loaded and the generator is not called.
      if (getSourcepath().length() <= 0)
      {
          log("[Info]    Required property sourcepath is empty: Skipping task");
          return;
      }
      
      super.checkParameters();

      // Retrieve the class of the tool to be started
      Class lGenerationClass = getGeneratorClass(getClasspath(),GENERATOR_CLASS_NAME);

      // set default values
      setDefaultValues(lGenerationClass);
      
      // Calls the static method setAntTask(Task) in the generation class in order to 
      // inform the generation class on the current ant task.
      
      try
      {
         // getMethod matches declared parameter types exactly, so the generator must declare a
         // public static setAntTask(Task). This runs before main, so the generator already knows
         // the task while it generates.
         Method lMethod = lGenerationClass.getMethod("setAntTask", new Class[]{Task.class});
         lMethod.invoke(null, new Object[]{this});
      }
      catch (BuildException be)
      {
         destroyClassLoader(lGenerationClass);
         throw (be);
      }
      catch (Exception e)
      {
         log("[Error]   Method setAntTask(org.apache.tools.ant.Task) of class " + lGenerationClass.getName() + " not found");
         logStackTrace(e);
         destroyClassLoader(lGenerationClass);
         throw new BuildException("[Error]   Generation failed: " + e.getMessage());
      }

      // create the argument vector which will be passed to the main method of the
      // generation class
      Vector<String> lArgumentVector = new Vector<String>();

      if (getSourcepath().length() > 0)
      {
         log("[Info]    Property sourcepath ...");
         Path lSourcepath = getSourcepathAsPath();
         
         for (int i = 0; i < lSourcepath.list().length; i++)
         {
            log("[Info]       " + lSourcepath.list()[i]);
         }
         
         // Every flag name is read from a public static String of the generator class, and each
         // value follows its flag. Example: sourcepath "src", test=true, deployment off and every
         // other property empty give three elements: the sourcepath flag, "src", then the test
         // flag, which takes no value.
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
         // archivename, vendor, dcname, metadatapath and generates2x are only passed under the
         // deployment switch. Without deployment they are ignored and nothing is logged for them.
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
         
         // pass metadatapath, if it is not empty
         if (getMetadatapath().length() > 0)
         {
            log("[Info]    Property metadatapath: " + getMetadatapath());
            
            lArgumentVector.add(getStringConstantValue(lGenerationClass,"COMMAND_PARAMETER_METADATA_PATH"));
            lArgumentVector.add(getMetadatapath());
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
         log("[Info]    Property language: Available languages are automatically determined");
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
         log("[Warning] Optional property addpaths is empty");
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
      // The empty array only supplies the element type. toArray returns a new array sized to the
      // vector.
      String[] lArguments = lArgumentVector.toArray(new String[0]);

      // Run the generation class and check for errors
      try
      {
         // main must be public and static. Invoking an instance method with a null receiver
         // throws, and that ends in the generic handler below.
         Method lMethod =
            lGenerationClass.getMethod("main", new String[0].getClass());
         // The array is wrapped in an Object[] so invoke passes it as the single String[]
         // parameter. Passing lArguments directly would spread its elements as separate arguments.
         lMethod.invoke(null, new Object[] { lArguments });
      }
      catch (InvocationTargetException it)
      {
         destroyClassLoader(lGenerationClass);
         // Reflection wraps everything main throws, including a BuildException. An Error from the
         // generator is rethrown with only its message. Any other exception is logged with its
         // trace and replaced by a generic message.
         if ((it.getTargetException() != null) && (it.getTargetException() instanceof Error)) 
         {
            throw new BuildException(it.getTargetException().getMessage());
         }
         else 
         {      
            log("[Error]   Calling method main(String[]) of class "+ lGenerationClass.getName() + " failed");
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
         log("[Error]   Calling method main(String[]) of class "+ lGenerationClass.getName() + " failed");
         destroyClassLoader(lGenerationClass);
         throw new BuildException( "[Error]   Generation failed!");
      }

      // Get errorIndicator from generation class and check if an error has happened.
      try
      {
         Method lMethod = lGenerationClass.getMethod("isErrorIndicator");
         // If the method returns null or a non-Boolean, the cast or the unboxing fails, and that
         // also ends in the handler below.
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
         // unchanged. Otherwise the handler below would report it as a missing method.
         destroyClassLoader(lGenerationClass);
         throw (be);
      }
      catch (Exception e)
      {
         log("[Error]   Method isErrorIndicator() of class " + lGenerationClass.getName() + " not found");
         logStackTrace(e);
         destroyClassLoader(lGenerationClass);
         throw new BuildException( "[Error]   Generation failed!");
      }

      // Call the static method clearAntTask() in the generation class in order to 
      // inform the generation class that the task is over.
      try
      {
         // This point is reached only when main ran and the error indicator was false, because
         // each failure above throws first.
         Method lMethod = lGenerationClass.getMethod("clearAntTask");
         lMethod.invoke(null);
      }
      catch (BuildException be)
      {
         destroyClassLoader(lGenerationClass);
         throw (be);
      }
      catch (Exception e)
      {
         log("[Error]   Method clearAntTask() of class " + lGenerationClass.getName() + " not found");
         logStackTrace(e);      
         destroyClassLoader(lGenerationClass);
         throw new BuildException( "[Error]   Generation failed!");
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
            // initialize=true runs the generator's static initializers here, under the new loader.
            // A failing initializer therefore throws an Error out of this method rather than
            // ClassNotFoundException.
            return Class.forName(aClassName, true, lClassLoader);
         }
         catch (ClassNotFoundException e)
         {
            // Class.forName could not find the class in the given classpath
            // ClassNotFoundException is only a warning here
            log("[Warning] Class " + aClassName + " could not be loaded from specified classpath");
            logStackTrace(e);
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
         log("[Error]   Class " + aClassName + " could not be loaded");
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
         // destroyClassLoader removes it again when the task ends or fails.
         AntClassLoader lClassLoader = new AntClassLoader(null,  getProject(), lPath, false);
         // In isolated mode a class missing from this classpath raises ClassNotFoundException
         // instead of being delegated to another loader. That is why getGeneratorClass retries
         // with the task's own loader.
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
      // Only an AntClassLoader is released. For any other loader this does nothing, so it can also
      // be called for a class that came from the task's own loader.
      if (aClassLoader instanceof AntClassLoader)
      {
         ((AntClassLoader) aClassLoader).cleanup();
         // The loader added itself as a build listener when it received the project. Without this
         // call the project keeps a reference to it for the rest of the build.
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
         // get(null) requires a static field. A missing or non-public field, a non-static field or
         // a non-String value all end in the handler below. A constant whose value is null is
         // returned as null.
         lStrConstant = (String) lField.get(null);
      }
      catch (Exception e)
      {
         log("[Error]   Attribute " + aConstName + " of class " + aClass.getName() + " not found");
         logStackTrace(e);
         // Any missing constant releases the loader and ends the task, so the call sites in
         // execute() need no cleanup of their own.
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
         // Only a null vendor is replaced. An empty vendor is kept and later leaves the vendor
         // flag out.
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

   private String getMetadatapath()
   {
      return mMetadataPath;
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

   public final void setMetadatapath(String aMetadatapath)  
   {
      this.mMetadataPath = aMetadatapath;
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
      // Ant converts the attribute text before calling this. Only true, yes or on give true, and
      // any other text gives false.
      this.mGenerateS2X = aGenerateS2X;
   }
  
   private boolean getGenerates2x()
   {
      return this.mGenerateS2X;
   }

}
