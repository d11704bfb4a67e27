/*
 * Runs a dictionary generator that is reached only through reflection, so this task needs no
 * compile-time link to it. execute first loads the generator class through getGeneratorClass and
 * createClassLoader, then fills the vendor default. It registers this task with the generator's
 * static setLoggerObject and builds an argument array from the task attributes. It then calls the
 * static main, checks isErrorIndicator and calls clearLoggerObject. Each command-line flag is read
 * from a public static String field of the generator, and the class loader is released through
 * destroyClassLoader on the success path and before most failures are rethrown as BuildException.
 */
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
import org.apache.tools.ant.Project;
import org.apache.tools.ant.types.Path;

public class DDGenAntTask extends GenerationAntTaskBase {
    /**
     * Loaded by name at run time. Every later interaction (logger hooks, flag constants, main,
     * error indicator) goes through reflection on this class.
     */
    private static final String GENERATOR_CLASS_NAME = "com.sap.dictionary.generation.ant.GenerationAnt"; //$NON-NLS-1$
    public static final String TASK_NAME = "ddgen"; //$NON-NLS-1$

    /**
     * String attributes start as empty strings so that execute can test them with length() > 0 and
     * treat an unset attribute as omitted. The setters for package, simpletype, structure, dbtable
     * and dbview ignore null to keep these fields non-null.
     */
    private String mPackage = ""; //$NON-NLS-1$
    private String mDbTable = ""; //$NON-NLS-1$
    private String mDbView = ""; //$NON-NLS-1$
    private String mSimpleType = ""; //$NON-NLS-1$
    private String mStructure = ""; //$NON-NLS-1$
    private String mProjectLanguage = ""; //$NON-NLS-1$
    private boolean mGenerateS2X = false;

    //------------------------------------------------------------------------------------------------------------------

    public DDGenAntTask() {
        // Setting the name here means Ant log lines from this task carry the "ddgen" prefix even
        // when the task is created without a taskdef name.
        setTaskName(TASK_NAME);
    }

    //------------------------------------------------------------------------------------------------------------------

    public final void execute() throws BuildException {
        log(""); //$NON-NLS-1$

        log("[Warning] AntTask com.sap.tools.ant.taskdefs.DDGenAntTask is deprecated"); //$NON-NLS-1$

        //---
        // Check parameters
        //---
        super.checkParameters();

        //---
        // Get generator class
        //---
        Class lGenerationClass = getGeneratorClass(getClasspath(), GENERATOR_CLASS_NAME);

        //---
        // Set default values
        //---
        setDefaultValues(lGenerationClass);

        //---
        // Set reference to logger object in generation class
        //---
        try {
            // The call uses a null receiver, so only a static setLoggerObject(Object) works. An
            // instance method, a missing method or an access failure all land in the generic catch
            // below.
            Method lMethod = lGenerationClass.getMethod("setLoggerObject", new Class[] { Object.class }); //$NON-NLS-1$
            lMethod.invoke(null, new Object[] { this });
        } catch (BuildException be) {
            destroyClassLoader(lGenerationClass);
            throw be;
        } catch (Exception e) {
            log("[Error]   Method setLoggerObject(java.lang.Object) of class " + lGenerationClass.getName() + " not found", Project.MSG_ERR); //$NON-NLS-1$ //$NON-NLS-2$
            logStackTrace(e, e.getMessage());
            // The class loader is released before the failure propagates, so the isolated loader
            // built from the classpath does not stay open or stay registered with the project.
            destroyClassLoader(lGenerationClass);
            throw new BuildException("[Error]   Generation failed!", e); //$NON-NLS-1$
        }

        //---
        // Convert parameters into generator command line format
        //---
        Vector<String> lArgumentVector = new Vector<>();

        // Every optional attribute below follows the same pattern: when the value is non-empty,
        // the flag text (read from the generator's constant) is appended, then the raw value as a
        // separate element. For example, targetpath "gen" adds two elements: the
        // COMMAND_PARAMETER_TARGETPATH value, then "gen". Arguments appear in the order of these
        // blocks.
        if (getSourcepath().length() > 0) {
            log("[Info]    Property sourcepath ..."); //$NON-NLS-1$
            // The path is parsed only to log each entry. The unparsed sourcepath string is what
            // the generator receives.
            Path lSourcepath = getSourcepathAsPath();
            for (int i = 0; i < lSourcepath.list().length; i++) {
                log("[Info]       " + lSourcepath.list()[i]); //$NON-NLS-1$
            }
            lArgumentVector.add(getStringConstantValue(lGenerationClass, "COMMAND_PARAMETER_SOURCEPATH")); //$NON-NLS-1$
            lArgumentVector.add(getSourcepath());
        }

        if (getTargetpath().length() > 0) {
            log("[Info]    Property targetpath: " + getTargetpath()); //$NON-NLS-1$
            lArgumentVector.add(getStringConstantValue(lGenerationClass, "COMMAND_PARAMETER_TARGETPATH")); //$NON-NLS-1$
            lArgumentVector.add(getTargetpath());
        }

        // Deployment adds a flag with no value. Archivename, vendor and dcname are only logged
        // here and never become arguments. The S2X flag is appended only when deployment and
        // generates2x are both true.
        if (isDeployment()) {
            lArgumentVector.add(getStringConstantValue(lGenerationClass, "COMMAND_PARAMETER_DEPLOYMENT")); //$NON-NLS-1$

            if (getArchivename().length() > 0) {
                log("[Info]    Property archivename: " + getArchivename()); //$NON-NLS-1$
            }

            if (getVendor().length() > 0) {
                log("[Info]    Property vendor: " + getVendor()); //$NON-NLS-1$
            }

            if (getDcname().length() > 0) {
                log("[Info]    Property dcname: " + getDcname()); //$NON-NLS-1$
            }

            if (getGenerates2x()) {
                log("[Info]    Property generates2x is true: S2X files will be generated"); //$NON-NLS-1$
                lArgumentVector.add(getStringConstantValue(lGenerationClass, "COMMAND_PARAMETER_GENERATE_S2X")); //$NON-NLS-1$
            } else {
                log("[Info]    Property generates2x is false: S2X files will not be generated"); //$NON-NLS-1$
            }
        }

        /*
         * SimpleType parameter
         */
        if (getSimpletype().length() > 0) {
            log("[Info]    Property simpleType: " + getSimpletype()); //$NON-NLS-1$
            lArgumentVector.add(getStringConstantValue(lGenerationClass, "COMMAND_PARAMETER_SIMPLE_TYPE")); //$NON-NLS-1$
            lArgumentVector.add(getSimpletype());
        }

        /*
         * Structure parameter
         */
        if (getStructure().length() > 0) {
            log("[Info]    Property structure: " + getStructure()); //$NON-NLS-1$
            lArgumentVector.add(getStringConstantValue(lGenerationClass, "COMMAND_PARAMETER_STRUCTURE")); //$NON-NLS-1$
            lArgumentVector.add(getStructure());
        }

        /*
         * DbTable parameter
         */
        if (getDbtable().length() > 0) {
            log("[Info]    Property dbTable: " + getDbtable()); //$NON-NLS-1$
            lArgumentVector.add(getStringConstantValue(lGenerationClass, "COMMAND_PARAMETER_DB_TABLE")); //$NON-NLS-1$
            lArgumentVector.add(getDbtable());
        }

        /*
         * DbView parameter
         */
        if (getDbview().length() > 0) {
            log("[Info]    Property dbView: " + getDbview()); //$NON-NLS-1$
            lArgumentVector.add(getStringConstantValue(lGenerationClass, "COMMAND_PARAMETER_DB_VIEW")); //$NON-NLS-1$
            lArgumentVector.add(getDbview());
        }

        if (getPackage().length() > 0) {
            log("[Info]    Property package: " + getPackage()); //$NON-NLS-1$
            lArgumentVector.add(getStringConstantValue(lGenerationClass, "COMMAND_PARAMETER_PACKAGE")); //$NON-NLS-1$
            lArgumentVector.add(getPackage());
        }

        // The test flag takes no value; its presence alone switches the generator into test mode.
        if (isTest()) {
            log("[Info]    Property test is true: Test mode is switched on!"); //$NON-NLS-1$
            lArgumentVector.add(getStringConstantValue(lGenerationClass, "COMMAND_PARAMETER_TEST")); //$NON-NLS-1$
        }

        if (getProjectlanguage().length() > 0) {
            log("[Info]    Property projectlanguage: " + getProjectlanguage()); //$NON-NLS-1$
            lArgumentVector.add(getStringConstantValue(lGenerationClass, "COMMAND_PARAMETER_PROJECT_LANGUAGE")); //$NON-NLS-1$
            lArgumentVector.add(getProjectlanguage());
        }

        /*
         * Language parameter
         */
        if (getLanguage().length() > 0) {
            // When language is empty, no language argument is passed at all, and the log line
            // notes that the generator determines the languages itself.
            log("[Info]    Property language: " + getLanguage()); //$NON-NLS-1$
            lArgumentVector.add(getStringConstantValue(lGenerationClass, "COMMAND_PARAMETER_LANGUAGE")); //$NON-NLS-1$
            lArgumentVector.add(getLanguage());
        } else {
            log("[Info]    Property language: Available languages are automatically determined!"); //$NON-NLS-1$
        }

        /*
         * Addpaths parameter
         */
        if (getAddpaths().length() > 0) {
            log("[Info]    Property addpaths ..."); //$NON-NLS-1$
            Path lAddpaths = getAddpathsAsPath();
            for (int i = 0; i < lAddpaths.list().length; i++) {
                log("[Info]       " + FileService.getFileName(lAddpaths.list()[i]) + " - " + FileService.getFilePath(lAddpaths.list()[i])); //$NON-NLS-1$ //$NON-NLS-2$
            }
            lArgumentVector.add(getStringConstantValue(lGenerationClass, "COMMAND_PARAMETER_ADDPATHS")); //$NON-NLS-1$
            lArgumentVector.add(getAddpaths());
        } else {
            // A missing addpaths is reported at warning level, while a missing i18npath below is
            // only logged as info. Neither stops generation.
            log("[Warning] Optional property addpaths is empty.", Project.MSG_WARN); //$NON-NLS-1$
        }

        if (getI18npath().length() > 0) {
            log("[Info]    Property i18npath ..."); //$NON-NLS-1$
            Path lI18npath = getI18npathAsPath();
            for (int i = 0; i < lI18npath.list().length; i++) {
                log("[Info]       " + lI18npath.list()[i]); //$NON-NLS-1$
            }
            lArgumentVector.add(getStringConstantValue(lGenerationClass, "COMMAND_PARAMETER_I18NPATH")); //$NON-NLS-1$
            lArgumentVector.add(getI18npath());
        } else {
            log("[Info]    Optional property i18npath is empty"); //$NON-NLS-1$
        }

        // toArray with a String[0] seed yields a real String[], which is the parameter type main
        // is looked up with below.
        String[] lArguments = lArgumentVector.toArray(new String[0]);

        //---
        // Call generator main
        //---
        try {
            // The array is wrapped in an Object[] so that invoke passes it as main's single
            // String[] argument instead of spreading its elements as separate arguments.
            Method lMethod = lGenerationClass.getMethod("main", new Class[] { new String[0].getClass() }); //$NON-NLS-1$
            lMethod.invoke(null, new Object[] { lArguments });
        } catch (InvocationTargetException it) {
            destroyClassLoader(lGenerationClass);
            // An Error thrown inside main becomes a BuildException carrying only its message, with
            // no stack trace logged. Any other exception from main is logged with its trace before
            // failing the build.
            if (it.getTargetException() != null && it.getTargetException() instanceof Error) {
                throw new BuildException(it.getTargetException().getMessage());
            }
            log("[Error]   Calling method main(String[]) of class " + lGenerationClass.getName() + " failed", Project.MSG_ERR); //$NON-NLS-1$ //$NON-NLS-2$
            logStackTrace(it);
            throw new BuildException("[Error]   Generation failed!"); //$NON-NLS-1$
        } catch (BuildException be) {
            destroyClassLoader(lGenerationClass);
            throw be;
        } catch (Exception e) {
            log("[Error]   Calling method main(String[]) of class " + lGenerationClass.getName() + " failed", Project.MSG_ERR); //$NON-NLS-1$ //$NON-NLS-2$
            logStackTrace(e);
            destroyClassLoader(lGenerationClass);
            throw new BuildException("[Error]   Generation failed!", e); //$NON-NLS-1$
        }

        //---
        // Get error indicator and if set throw build exception
        //---
        try {
            Method lMethod = lGenerationClass.getMethod("isErrorIndicator"); //$NON-NLS-1$
            // The static result is unboxed directly. A null return would throw
            // NullPointerException at booleanValue and be reported through the generic catch as a
            // missing method.
            Boolean lBoolean = (Boolean) lMethod.invoke(null);
            if (lBoolean.booleanValue()) {
                destroyClassLoader(lGenerationClass);
                throw new BuildException("[Error]   Generation failed!"); //$NON-NLS-1$
            }
        } catch (BuildException be) {
            destroyClassLoader(lGenerationClass);
            throw be;
        } catch (Exception e) {
            log("[Error]   Method isErrorIndicator() of class " + lGenerationClass.getName() + " not found", Project.MSG_ERR); //$NON-NLS-1$ //$NON-NLS-2$
            logStackTrace(e);
            destroyClassLoader(lGenerationClass);
            throw new BuildException("[Error]   Generation failed!", e); //$NON-NLS-1$
        }

        //---
        // Reset logger object in generation class
        //---
        try {
            // Generation has succeeded by this point. Every earlier failure throws before reaching
            // this block, so clearLoggerObject is not called on those paths.
            Method lMethod = lGenerationClass.getMethod("clearLoggerObject"); //$NON-NLS-1$
            lMethod.invoke(null);
        } catch (BuildException be) {
            destroyClassLoader(lGenerationClass);
            throw be;
        } catch (Exception e) {
            log("[Error]   Method clearLoggerObject() of class " + lGenerationClass.getName() + " not found", Project.MSG_ERR); //$NON-NLS-1$ //$NON-NLS-2$
            logStackTrace(e);
            destroyClassLoader(lGenerationClass);
            throw new BuildException("[Error]   Generation failed!", e); //$NON-NLS-1$
        }

        // This is the normal-completion release of the loader that owns the generator class.
        destroyClassLoader(lGenerationClass);

        log(""); //$NON-NLS-1$
    }

    //------------------------------------------------------------------------------------------------------------------

    private Class getGeneratorClass(String classpath, String className) throws BuildException {
        // Loading is tried first from the task classpath. On ClassNotFoundException the task only
        // warns and retries with the loader of this task class. When the classpath is empty,
        // createClassLoader already returns that same loader, so both attempts use it.
        ClassLoader lClassLoader = createClassLoader(classpath);
        if (lClassLoader != null) {
            try {
                // Passing true initializes the class, so its static initializers run before any
                // reflective call.
                return Class.forName(className, true, lClassLoader);
            } catch (ClassNotFoundException e) {
                logStackTrace(e);
                log("[Warning] Class " + className + " could not be loaded from specified classpath", Project.MSG_WARN); //$NON-NLS-1$ //$NON-NLS-2$
            }
        }

        try {
            Class lClass = this.getClass().getClassLoader().loadClass(className);
            // The class came from the task's own loader, so the loader created from the classpath
            // is no longer needed and is released here.
            destroyClassLoader(lClassLoader);
            return lClass;
        } catch (ClassNotFoundException e) {
            logStackTrace(e);
            log("[Error]   Class " + className + " could not be loaded", Project.MSG_ERR); //$NON-NLS-1$ //$NON-NLS-2$
            destroyClassLoader(lClassLoader);
            throw new BuildException("[Error]   Generation failed!", e); //$NON-NLS-1$
        }
    }

    //------------------------------------------------------------------------------------------------------------------

    private ClassLoader createClassLoader(String classpath) {
        // A null or empty classpath skips creating a loader and returns the loader of this task
        // class.
        if (classpath != null && classpath.length() > 0) {
            Path lPath = new Path(getProject(), classpath);

            log("[Info]    Classpath ..."); //$NON-NLS-1$

            for (int i = 0; i < lPath.list().length; i++) {
                log("[Info]       " + FileService.getFileName(lPath.list()[i]) + " - " //$NON-NLS-1$ //$NON-NLS-2$
                        + FileService.getFilePath(lPath.list()[i]));
            }

            // Passing false selects child-first lookup, and isolated mode makes classes missing
            // from lPath fail with ClassNotFoundException instead of being delegated to the
            // parent.
            AntClassLoader lClassLoader = new AntClassLoader(null, getProject(), lPath, false);
            lClassLoader.setIsolated(true);
            return lClassLoader;
        }

        return this.getClass().getClassLoader();
    }

    //------------------------------------------------------------------------------------------------------------------

    private void destroyClassLoader(Class clazz) {
        // The loader to release is taken from the class itself, which may be the task's own loader
        // after a fallback. Only AntClassLoader instances are acted on.
        destroyClassLoader(clazz.getClassLoader());
    }

    private void destroyClassLoader(ClassLoader classLoader) {
        if (classLoader instanceof AntClassLoader) {
            ((AntClassLoader) classLoader).cleanup();
            // An AntClassLoader created with a project registers itself as a build listener, so
            // cleanup must also remove that registration from the project.
            getProject().removeBuildListener((BuildListener) classLoader);
        }
    }

    //------------------------------------------------------------------------------------------------------------------

    private String getStringConstantValue(Class classObject, String constantName) throws BuildException {
        // getField finds only public fields, including inherited ones, and get(null) requires the
        // field to be static. A missing field, an instance field or a non-String value all end in
        // a BuildException, and this method releases the loader itself before throwing.
        try {
            Field lField = classObject.getField(constantName);
            return (String) lField.get(null);
        } catch (Exception e) {
            log("[Error]   Attribute " + constantName + " of class " + classObject.getName() + " not found", Project.MSG_ERR); //$NON-NLS-1$ //$NON-NLS-2$
            logStackTrace(e);
            destroyClassLoader(classObject);
            throw new BuildException("[Error]   Generation failed!", e); //$NON-NLS-1$
        }
    }

    //------------------------------------------------------------------------------------------------------------------

    private void setDefaultValues(Class classObject) throws BuildException {
        // set default vendor value
        if (getVendor() == null) {
            // The default is filled only when the vendor is null, not when it is an empty string.
            // The value comes from the generator's DEFAULT_VENDOR constant, and execute uses
            // vendor only for logging.
            setVendor(getStringConstantValue(classObject, "DEFAULT_VENDOR")); //$NON-NLS-1$
        }
    }

    //------------------------------------------------------------------------------------------------------------------

    private String getPackage() {
        // Never null, because the setter below ignores null.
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

    /**
     * A null argument leaves the previous value, empty by default, so later length() calls cannot
     * fail.
     */
    public void setPackage(String packageName) {
        if (packageName != null) {
            mPackage = packageName;
        }
    }

    public final void setSimpletype(String simpleType) {
        if (simpleType != null) {
            mSimpleType = simpleType;
        }
    }

    public final void setStructure(String structure) {
        if (structure != null) {
            mStructure = structure;
        }
    }

    public final void setDbtable(String dbTable) {
        if (dbTable != null) {
            mDbTable = dbTable;
        }
    }

    public final void setDbview(String dbView) {
        if (dbView != null) {
            mDbView = dbView;
        }
    }

    /**
     * The value is stored as given, with no null check, unlike the other string setters.
     */
    public final void setProjectlanguage(String projectLanguage) {
        mProjectLanguage = projectLanguage;
    }

    private String getProjectlanguage() {
        return mProjectLanguage;
    }

    /**
     * This flag only has an effect when deployment is on, because execute checks it only inside
     * the deployment block.
     */
    public final void setGenerates2x(boolean generateS2X) {
        mGenerateS2X = generateS2X;
    }

    private boolean getGenerates2x() {
        return mGenerateS2X;
    }
}
