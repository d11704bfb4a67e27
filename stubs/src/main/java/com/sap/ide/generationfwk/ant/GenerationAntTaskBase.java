/*
 * Small working replacement for the generation framework's Ant task base class, which no registry
 * serves (see README.md, "stubs/"). Only the members that the ddgen and cmgen tasks call.
 */
package com.sap.ide.generationfwk.ant;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.types.Path;

/**
 * Holds the Ant attributes shared by the generation tasks. Strings default to "", the vendor to
 * null so that a task can fill in the generator's default.
 */
public abstract class GenerationAntTaskBase extends Task {

	private String mSourcepath = "";
	private String mTargetpath = "";
	private String mClasspath = "";
	private String mArchivename = "";
	private String mVendor = null;
	private String mDcname = "";
	private String mLanguage = "";
	private String mAddpaths = "";
	private String mI18npath = "";
	private boolean mDeployment = false;
	private boolean mTest = false;

	/**
	 * Fails the build when no target path is set.
	 */
	protected void checkParameters() throws BuildException {
		if (getTargetpath() == null || getTargetpath().length() == 0) {
			throw new BuildException("[Error]   Required property targetpath is empty"); //$NON-NLS-1$
		}
	}

	protected void logStackTrace(Throwable aThrowable) {
		StringWriter lWriter = new StringWriter();
		aThrowable.printStackTrace(new PrintWriter(lWriter));
		log(lWriter.toString(), Project.MSG_VERBOSE);
	}

	protected void logStackTrace(Throwable aThrowable, String aMessage) {
		log(aMessage, Project.MSG_VERBOSE);
		logStackTrace(aThrowable);
	}

	public Path getSourcepathAsPath() {
		return new Path(getProject(), getSourcepath());
	}

	public Path getAddpathsAsPath() {
		return new Path(getProject(), getAddpaths());
	}

	public Path getI18npathAsPath() {
		return new Path(getProject(), getI18npath());
	}

	public String getSourcepath() {
		return mSourcepath;
	}

	public void setSourcepath(String aSourcepath) {
		mSourcepath = aSourcepath;
	}

	public String getTargetpath() {
		return mTargetpath;
	}

	public void setTargetpath(String aTargetpath) {
		mTargetpath = aTargetpath;
	}

	public String getClasspath() {
		return mClasspath;
	}

	public void setClasspath(String aClasspath) {
		mClasspath = aClasspath;
	}

	public String getArchivename() {
		return mArchivename;
	}

	public void setArchivename(String aArchivename) {
		mArchivename = aArchivename;
	}

	public String getVendor() {
		return mVendor;
	}

	public void setVendor(String aVendor) {
		mVendor = aVendor;
	}

	public String getDcname() {
		return mDcname;
	}

	public void setDcname(String aDcname) {
		mDcname = aDcname;
	}

	public String getLanguage() {
		return mLanguage;
	}

	public void setLanguage(String aLanguage) {
		mLanguage = aLanguage;
	}

	public String getAddpaths() {
		return mAddpaths;
	}

	public void setAddpaths(String aAddpaths) {
		mAddpaths = aAddpaths;
	}

	public String getI18npath() {
		return mI18npath;
	}

	public void setI18npath(String aI18npath) {
		mI18npath = aI18npath;
	}

	public boolean isDeployment() {
		return mDeployment;
	}

	public void setDeployment(boolean aDeployment) {
		mDeployment = aDeployment;
	}

	public boolean isTest() {
		return mTest;
	}

	public void setTest(boolean aTest) {
		mTest = aTest;
	}
}
