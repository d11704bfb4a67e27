/*
 * Small working replacement for the code-check framework's logging, which no registry serves
 * (see README.md, "stubs/"). Traces go to a file in the system temp folder; beDebug() is true
 * with -Djlin.trace.debug=true; errors traced at severity 500 or more while a log listener is
 * registered are counted per category.
 */
package com.sap.tc.jtools.jlint.log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class Log {

	public static final Category FRWK_CAT = new Category("framework"); //$NON-NLS-1$
	private static final Category TEST_CAT = new Category("test"); //$NON-NLS-1$
	private static final Category UI_CAT = new Category("ui"); //$NON-NLS-1$
	public static final Trace FRWK_TRC = new Trace(FRWK_CAT);

	private static final int ERROR = 500;
	private static File logFile;
	private static PrintWriter writer;
	private static int listeners;

	private Log() {
	}

	public static synchronized void configureStandaloneFileLog() {
		if (writer != null) {
			return;
		}
		try {
			logFile = File.createTempFile("jlin_trace_", ".log"); //$NON-NLS-1$ //$NON-NLS-2$
			writer = new PrintWriter(new OutputStreamWriter(new FileOutputStream(logFile, true), "UTF-8"), true);
		} catch (IOException e) {
			System.err.println("JLin trace file cannot be created: " + e);
		}
	}

	public static synchronized String getCurrentFileLogLocation() {
		return logFile == null ? null : logFile.getAbsolutePath();
	}

	public static synchronized void registerLogListener() {
		listeners++;
	}

	public static synchronized void removeLogListener() {
		if (listeners > 0) {
			listeners--;
		}
	}

	public static synchronized int getFrwkErrors() {
		return FRWK_CAT.errors;
	}

	public static synchronized int getTestErrors() {
		return TEST_CAT.errors;
	}

	public static synchronized int getUiErrors() {
		return UI_CAT.errors;
	}

	static synchronized void write(int aSeverity, Category aCategory, String aMessage, Throwable aThrowable) {
		if (aSeverity >= ERROR && listeners > 0) {
			aCategory.errors++;
		}
		if (writer != null) {
			writer.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()) + " [" + aSeverity
					+ "] " + aCategory.name + ": " + aMessage);
			if (aThrowable != null) {
				aThrowable.printStackTrace(writer);
			}
		}
	}

	public static final class Category {

		private final String name;
		private int errors;

		Category(String aName) {
			name = aName;
		}
	}

	public static final class Trace {

		private final Category category;

		Trace(Category aCategory) {
			category = aCategory;
		}

		public boolean beDebug() {
			return Boolean.getBoolean("jlin.trace.debug"); //$NON-NLS-1$
		}

		public void infoT(String aMessage) {
			write(300, category, aMessage, null);
		}

		public void logT(int aSeverity, Category aCategory, String aMessage) {
			write(aSeverity, aCategory, aMessage, null);
		}

		public void traceThrowableT(int aSeverity, String aMessage, Throwable aThrowable) {
			write(aSeverity, category, aMessage, aThrowable);
		}
	}
}
