/*
 * Plain stand-in for the generators that the ddgen and cmgen tasks load by name, which are not
 * part of this repository and which no registry serves (see README.md, "stubs/"). It generates
 * nothing: it reads the options by the generator's own constants, logs each one and sets the
 * error indicator on a bad option.
 */
package com.sap.ide.generation.standin;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.tools.ant.PathTokenizer;
import org.apache.tools.ant.Task;

/**
 * The static members that both generators share. Each generator's main hands its own class to
 * {@link #run(Class, String[])}, so the flags it knows are the COMMAND_PARAMETER_ constants of that
 * class.
 */
public abstract class GenerationAntStandIn {

	public static final String COMMAND_PARAMETER_SOURCEPATH = "-sourcepath"; //$NON-NLS-1$
	public static final String COMMAND_PARAMETER_TARGETPATH = "-targetpath"; //$NON-NLS-1$
	public static final String COMMAND_PARAMETER_DEPLOYMENT = "-deployment"; //$NON-NLS-1$
	public static final String COMMAND_PARAMETER_METADATA_PATH = "-metadatapath"; //$NON-NLS-1$
	public static final String COMMAND_PARAMETER_GENERATE_S2X = "-generates2x"; //$NON-NLS-1$
	public static final String COMMAND_PARAMETER_PACKAGE = "-package"; //$NON-NLS-1$
	public static final String COMMAND_PARAMETER_TEST = "-test"; //$NON-NLS-1$
	public static final String COMMAND_PARAMETER_PROJECT_LANGUAGE = "-projectlanguage"; //$NON-NLS-1$
	public static final String COMMAND_PARAMETER_LANGUAGE = "-language"; //$NON-NLS-1$
	public static final String COMMAND_PARAMETER_ADDPATHS = "-addpaths"; //$NON-NLS-1$
	public static final String COMMAND_PARAMETER_I18NPATH = "-i18npath"; //$NON-NLS-1$
	public static final String DEFAULT_VENDOR = "example.com"; //$NON-NLS-1$

	/** The flags that take no value. */
	private static final String[] BARE_FLAGS = { "COMMAND_PARAMETER_DEPLOYMENT", //$NON-NLS-1$
			"COMMAND_PARAMETER_GENERATE_S2X", "COMMAND_PARAMETER_TEST" }; //$NON-NLS-1$ //$NON-NLS-2$

	private static Object sLogger;
	private static boolean sErrorIndicator;

	public static void setAntTask(Task aTask) {
		sLogger = aTask;
	}

	public static void clearAntTask() {
		sLogger = null;
	}

	public static void setLoggerObject(Object aLogger) {
		sLogger = aLogger;
	}

	public static void clearLoggerObject() {
		sLogger = null;
	}

	public static boolean isErrorIndicator() {
		return sErrorIndicator;
	}

	/**
	 * Reads the arguments by the constants of the given generator class and logs each option.
	 */
	protected static void run(Class<?> aGenerator, String[] aArguments) throws Exception {
		sErrorIndicator = false;
		Map<String, String> lFlags = new HashMap<String, String>();
		for (Field lField : aGenerator.getFields()) {
			if (Modifier.isStatic(lField.getModifiers()) && lField.getName().startsWith("COMMAND_PARAMETER_")) { //$NON-NLS-1$
				lFlags.put((String) lField.get(null), lField.getName());
			}
		}
		for (int i = 0; i < aArguments.length; i++) {
			String lName = lFlags.get(aArguments[i]);
			if (lName == null) {
				error("unknown option " + aArguments[i]); //$NON-NLS-1$
			} else if (Arrays.asList(BARE_FLAGS).contains(lName)) {
				log("[Generator] option " + aArguments[i]); //$NON-NLS-1$
			} else if (i + 1 >= aArguments.length) {
				error("missing value for option " + aArguments[i]); //$NON-NLS-1$
			} else {
				String lValue = aArguments[++i];
				log("[Generator] option " + aArguments[i - 1] + " " + lValue); //$NON-NLS-1$ //$NON-NLS-2$
				if (lName.equals("COMMAND_PARAMETER_SOURCEPATH")) { //$NON-NLS-1$
					for (PathTokenizer lTokens = new PathTokenizer(lValue); lTokens.hasMoreTokens();) {
						String lEntry = lTokens.nextToken();
						if (!new File(lEntry).exists()) {
							error("sourcepath entry does not exist: " + lEntry); //$NON-NLS-1$
						}
					}
				}
			}
		}
	}

	private static void error(String aMessage) throws Exception {
		sErrorIndicator = true;
		log("[Generator] error: " + aMessage); //$NON-NLS-1$
	}

	private static void log(String aMessage) throws Exception {
		if (sLogger == null) {
			System.out.println(aMessage);
		} else {
			// The logger may come from another class loader: only its log(String) is known.
			sLogger.getClass().getMethod("log", String.class).invoke(sLogger, aMessage); //$NON-NLS-1$
		}
	}
}
