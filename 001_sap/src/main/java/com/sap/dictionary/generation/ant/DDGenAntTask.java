/*
 * Runs a dictionary code generator from an Ant build by loading the generator class by name,
 * optionally from an isolated classpath, and driving it through reflection. The flow in execute
 * is: load the class, register this task with it, turn each non-empty task property into a flag
 * and value pair, call its static main, check its static error indicator, then clear the task
 * reference. Every flag string is read from a public static constant of the generator class, so
 * this task never hard-codes the command syntax. The class loader is released in a finally block,
 * whether generation succeeds or fails.
 */
package com.sap.dictionary.generation.ant;

import com.sap.ide.generationfwk.ant.GenerationAntTaskBase;
import com.sap.ide.generationfwk.util.file.FileService;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Vector;

import org.apache.tools.ant.AntClassLoader;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.BuildListener;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.types.Path;

public class DDGenAntTask extends GenerationAntTaskBase {

	public static final String TASK_NAME = "ddgen";

	private static final String GENERATOR_CLASS_NAME = "com.sap.dictionary.generation.ant.GenerationAnt";

  /**
   * Properties default to an empty string rather than null, so the length() checks in execute
   * treat an unset property as absent.
   */
  private String mPackage      = "";
  private String mDbTable      = "";
  private String mDbView       = "";
  private String mSimpleType   = "";
  private String mStructure    = "";
  private String mMetadataPath = "";
  private String mProjectLanguage = "";
  /**
   * Only consulted when deployment mode is on; otherwise it has no effect on the arguments.
   */
  private boolean mGenerateS2X = false;

	public DDGenAntTask() {
	  setTaskName(TASK_NAME);
	}

  public final void execute() throws BuildException {

	  // --- precheck
    log("");
		// An empty sourcepath ends the task quietly, before parameter checks or class loading, so
		// a build without sources does not fail.
		if (getSourcepath().length() <= 0) {
			log("[Info]    Required property sourcepath is empty: Skipping task");
			return;
		}
		super.checkParameters();

	  // --- getting generator and default values
		Class generationClass = getGeneratorClass(getClasspath(), DDGenAntTask.GENERATOR_CLASS_NAME);
		// Must follow loading, because the default vendor is read from a constant of the loaded
		// generator class.
		setDefaultValues(generationClass);

    // --- invoking generator
    try {

			// --- set ant task
			try {
				Method method = generationClass.getMethod("setAntTask", new Class[] { Task.class });
				// A static method, so the receiver is null; the generator keeps this task so it
				// can report through it until clearAntTask runs.
				method.invoke(null, new Object[] {this});
			}
			catch (BuildException be) {
			  // Rethrown unchanged because BuildException is an Exception and the next catch would
			  // otherwise wrap it as a missing-method error.
			  throw be;
			}
			catch (Exception e) {
				log("[Error]   Method setAntTask(org.apache.tools.ant.Task) of class " + generationClass.getName() + " not found");
				logStackTrace(e);
				throw new BuildException("[Error]   Generation failed: " + e.getMessage());
			}

			// --- collecting parameters
	    List<String> arguments = new Vector<String>();

      // Arguments are added as flag then value; for sourcepath "src" the list becomes the
      // generator's COMMAND_PARAMETER_SOURCEPATH string followed by "src".
      if (getSourcepath().length() > 0) {
			  log("[Info]    Property sourcepath ...");
			  Path sourcepathPath = getSourcepathAsPath();
        for (int i = 0; i < sourcepathPath.list().length ; i++) {
			    log("[Info]       " + sourcepathPath.list()[i]);
        }
			  arguments.add(getStringConstantValue(generationClass, "COMMAND_PARAMETER_SOURCEPATH"));
			  arguments.add(getSourcepath());
      }

      if (getTargetpath().length() > 0) {
			  log("[Info]    Property targetpath: " + getTargetpath());
			  arguments.add(getStringConstantValue(generationClass, "COMMAND_PARAMETER_TARGETPATH"));
			  arguments.add(getTargetpath());
      }

			// In deployment mode only the deployment flag, metadatapath and the S2X flag reach the
			// generator; archivename, vendor and dcname are only logged here.
			if (isDeployment()) {
			  arguments.add(getStringConstantValue(generationClass, "COMMAND_PARAMETER_DEPLOYMENT"));
				if (getArchivename().length() > 0) {
				  log("[Info]    Property archivename: " + getArchivename());
				}
				if (getVendor().length() > 0) {
				  log("[Info]    Property vendor: " + getVendor());
				}
				if (getDcname().length() > 0) {
				  log("[Info]    Property dcname: " + getDcname());
				}
				if (getMetadatapath().length() > 0) {
				  log("[Info]    Property metadatapath: " + getMetadatapath());
   			  arguments.add(getStringConstantValue(generationClass, "COMMAND_PARAMETER_METADATA_PATH"));
	  		  arguments.add(getMetadatapath());
				}
				if (getGenerates2x()) {
			  	log("[Info]    Property generates2x is true: S2X files will be generated");
   			  // The S2X option is a bare flag with no value; when false nothing is added and the
   			  // generator gets no S2X argument.
   			  arguments.add(getStringConstantValue(generationClass, "COMMAND_PARAMETER_GENERATE_S2X"));
				}
				else {
			  	log("[Info]    Property generates2x is false: S2X files will not be generated");
				}
			}

			if (getSimpletype().length() > 0) {
			  log("[Info]    Property simpleType: " + getSimpletype());
			  arguments.add(getStringConstantValue(generationClass, "COMMAND_PARAMETER_SIMPLE_TYPE"));
			  arguments.add(getSimpletype());
			}

			if (getStructure().length() > 0) {
			  log("[Info]    Property structure: " + getStructure());
			  arguments.add(getStringConstantValue(generationClass, "COMMAND_PARAMETER_STRUCTURE"));
			  arguments.add(getStructure());
			}

			if (getDbtable().length() > 0) {
			  log("[Info]    Property dbTable: " + getDbtable());
			  arguments.add(getStringConstantValue(generationClass, "COMMAND_PARAMETER_DB_TABLE"));
			  arguments.add(getDbtable());
			}

			if (getDbview().length() > 0) {
			  log("[Info]    Property dbView: " + getDbview());
			  arguments.add(getStringConstantValue(generationClass, "COMMAND_PARAMETER_DB_VIEW"));
			  arguments.add(getDbview());
			}

			if (getPackage().length() > 0) {
			  log("[Info]    Property package: " + getPackage());
			  arguments.add(getStringConstantValue(generationClass, "COMMAND_PARAMETER_PACKAGE"));
			  arguments.add(getPackage());
			}

			if (isTest()) {
			  log("[Info]    Property test is true: Test mode is switched on!");
	  		arguments.add(getStringConstantValue(generationClass, "COMMAND_PARAMETER_TEST"));
			}

			if (getProjectlanguage().length()>0) {
			 	log("[Info]    Property projectlanguage: " + getProjectlanguage());
			 	arguments.add(getStringConstantValue(generationClass, "COMMAND_PARAMETER_PROJECT_LANGUAGE"));
	  		arguments.add(getProjectlanguage());
			}

			// When language is empty no language argument is passed, leaving the generator to pick
			// the available languages itself.
			if (getLanguage().length()>0) {
			 	log("[Info]    Property language: " + getLanguage());
	  		arguments.add(getStringConstantValue(generationClass, "COMMAND_PARAMETER_LANGUAGE"));
	  		arguments.add(getLanguage());
			}
			else {
			 	log("[Info]    Property language: Available languages are automatically determined");
			}

			if (getAddpaths().length()>0) {
			 	log("[Info]    Property addpaths ...");
			  Path addpathsPath = getAddpathsAsPath();
        for (int i = 0; i < addpathsPath.list().length ; i++) {
			    // Each addpaths entry is logged as file name, then its directory, but the
			    // generator receives the unsplit addpaths string.
			    log("[Info]       " + FileService.getFileName(addpathsPath.list()[i]) + " - " + FileService.getFilePath(addpathsPath.list()[i]));
        }
	  		arguments.add(getStringConstantValue(generationClass, "COMMAND_PARAMETER_ADDPATHS"));
	  		arguments.add(getAddpaths());
			}
			else {
				log("[Warning] Optional property addpaths is empty");
			}

			if (getI18npath().length()>0) {
			 	log("[Info]    Property i18npath ...");
			  Path i18nPath = getI18npathAsPath();
        for (int i = 0; i < i18nPath.list().length ; i++) {
			    log("[Info]       " + i18nPath.list()[i]);
        }
	  		arguments.add(getStringConstantValue(generationClass, "COMMAND_PARAMETER_I18NPATH"));
	  		arguments.add(getI18npath());
			}
			else {
				log("[Info]    Optional property i18npath is empty");
			}

	  	// --- run generation
	    String[] argumentArray = arguments.toArray(new String[0]);
	    Method method = null;
    	try {
    		// main is looked up with a String[] parameter and invoked statically; the array is
    		// wrapped in an Object[] so it is passed as one argument rather than spread as
    		// varargs.
    		method = generationClass.getMethod("main", new Class[] { (new String[0]).getClass() } );
    		method.invoke(null, new Object[] {argumentArray});
    	}
    	catch(InvocationTargetException it) {
        // An Error thrown inside main becomes a BuildException carrying only its message, with no
        // stack trace logged; any other failure is logged in full and reported as a generic
        // generation failure.
        if (it.getTargetException() != null && it.getTargetException() instanceof Error) {
        	throw new BuildException(it.getTargetException().getMessage());
        }
    		log("[Error]   Calling method main(String[]) of class " + generationClass.getName() + " failed");
    		logStackTrace(it);
    		throw new BuildException("[Error]   Generation failed!");
    	}
    	catch (BuildException be) {
    		throw be;
    	}
  		catch (Exception e) {
    		log("[Error]   Calling method main(String[]) of class " + generationClass.getName() + " failed");
    		logStackTrace(e);
    		throw new BuildException("[Error]   Generation failed!");
    	}

			// --- compare Error Indicator
			try {
      	Method method2 = generationClass.getMethod("isErrorIndicator");
      	// A failure flag the generator sets during main; a true value fails the build even though
      	// main returned normally.
      	Boolean errorIndicator = (Boolean) method2.invoke(null);
    		if (errorIndicator.booleanValue())
    			throw new BuildException("[Error]   Generation failed!");
			}
	    catch (BuildException be) {
	      throw be;
	    }
	    catch (Exception e) {
				log("[Error]   Method isErrorIndicator() of class " + generationClass.getName() + " not found");
				logStackTrace(e);
				throw new BuildException("[Error]   Generation failed!");
			}

			// --- clear ant task
			try {
				// Skipped whenever an earlier step throws, so the generator keeps its task
				// reference in that case; the class loader is still released in the finally block.
				Method method2 = generationClass.getMethod("clearAntTask", new Class[] {});
				method2.invoke(null);
			}
			catch (BuildException be) {
			  throw be;
			}
			catch (Exception e) {
				log("[Error]   Method clearAntTask() of class " + generationClass.getName() + " not found");
				logStackTrace(e);
				throw new BuildException("[Error]   Generation failed!");
			}
    }
    finally {
  	  // Releases the loader that defined the generator class; it has an effect only when that
  	  // loader is an AntClassLoader.
  	  destroyClassLoader(generationClass);
    }
    log("");
  }

	/**
	 * Tries the given classpath first and falls back to the loader that loaded this task; a
	 * missing class on the classpath only logs a warning, and only failure of both attempts fails
	 * the build.
	 */
	private Class getGeneratorClass(String classpath, String className) throws BuildException {

		ClassLoader classLoader = this.createClassLoader(classpath);
		if (classLoader != null) {
			try {
				// The second argument true runs the class's static initializers at load time.
				return Class.forName(className, true, classLoader);
			}
			catch (ClassNotFoundException e) {
				log("[Warning] Class " + className + " could not be loaded from specified classpath");
				logStackTrace(e);
			}
		}

		try {
			Class loadedClass = this.getClass().getClassLoader().loadClass(className);
			// On the fallback path the loader created from the classpath is unused, so it is
			// released before returning.
			this.destroyClassLoader(classLoader);
			return loadedClass;
		}
		catch (ClassNotFoundException e) {
			log("[Error]   Class " + className + " could not be loaded");
			logStackTrace(e);
			this.destroyClassLoader(classLoader);
			throw new BuildException("[Error]   Generation failed!");
		}
	}

	/**
	 * A null or empty classpath returns the task's own class loader instead of creating one, and
	 * destroyClassLoader leaves it alone unless it is an AntClassLoader.
	 */
	private ClassLoader createClassLoader(String classpath) {
		if (classpath != null && classpath.length() > 0) {
			Path path = new Path(this.getProject(), classpath);

			log("[Info]    Classpath ...");
			for (int i = 0; i < path.list().length ; i++) {
				log("[Info]       " + FileService.getFileName(path.list()[i]) + " - " + FileService.getFilePath(path.list()[i]));
			}

			// --- create class loader
			AntClassLoader antClassLoader = new AntClassLoader(null, this.getProject(), path, false);
			antClassLoader.setIsolated(Boolean.TRUE);
			return antClassLoader;
		}
		else
			return this.getClass().getClassLoader();
	}

  /**
   * Looks up the class's defining loader, so it releases whichever loader actually supplied the
   * generator.
   */
  private void destroyClassLoader(Class clazz) {
		destroyClassLoader(clazz.getClassLoader());
  }

  /**
   * Removing the loader from the project's build listeners keeps the project from holding on to it
   * after generation.
   */
  private void destroyClassLoader(ClassLoader classLoader) {
		if (classLoader instanceof AntClassLoader) {
			((AntClassLoader) classLoader).cleanup();
			getProject().removeBuildListener((BuildListener) classLoader);
	  }
  }

	/**
	 * Reads a public static String field, which is why get receives null; a missing or unreadable
	 * field releases the loader and fails the build.
	 */
	private String getStringConstantValue(Class classObject, String constantName) throws BuildException {
		try {
			Field field = classObject.getField(constantName);
			return (String) field.get(null);
		}
		catch (Exception e) {
			log("[Error]   Attribute " + constantName + " of class " + classObject.getName() + " not found");
			logStackTrace(e);
			this.destroyClassLoader(classObject);
			throw new BuildException("[Error]   Generation failed!");
		}
	}

	private void setDefaultValues(Class classObject) throws BuildException {
		// The default vendor is applied only when no vendor was set at all; an empty string is
		// kept as given.
		if (getVendor() == null)
			setVendor(getStringConstantValue(classObject, "DEFAULT_VENDOR"));
	}

  // --- attributes ---

	// --- get attributes ---

  private String getPackage() {
    return mPackage;
  }

  private String getSimpletype() {
    return mSimpleType;
  }

  private String getStructure() {
    return mStructure;
  }

  private String getDbtable() {
    return mDbTable;
  }

  private String getDbview() {
    return mDbView;
  }

  private String getMetadatapath() {
    return mMetadataPath;
  }

  // --- set attributes ---

  public void setPackage(String packageName) {
  	// Null is ignored so the field keeps its empty default and the length() check in execute stays
  	// valid; the same guard is used by the setters that follow.
  	if (packageName!=null)
  	  mPackage = packageName;
  }

  public final void setSimpletype(String simpleType) {
  	if (simpleType!=null)
  	  mSimpleType = simpleType;
  }

  public final void setStructure(String structure) {
  	if (structure!=null)
      mStructure = structure;
  }

  public final void setDbtable(String dbTable) {
  	if (dbTable!=null)
      mDbTable = dbTable;
  }

  public final void setDbview(String dbView) {
  	if (dbView!=null)
      mDbView = dbView;
  }

  /**
   * Unlike the guarded setters above, this stores the value as given, without a null check.
   */
  public final void setMetadatapath(String metadataPath) {
    mMetadataPath = metadataPath;
  }

  public final void setProjectlanguage(String projectLanguage) {
    mProjectLanguage = projectLanguage;
  }

  private String getProjectlanguage() {
    return mProjectLanguage;
  }

  /**
   * Bound to the generates2x task attribute; it matters only in deployment mode.
   */
  public final void setGenerates2x(boolean generateS2X) {
    mGenerateS2X = generateS2X;
  }

  private boolean getGenerates2x() {
    return mGenerateS2X;
  }

}
