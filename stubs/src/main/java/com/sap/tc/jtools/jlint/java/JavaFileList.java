/*
 * Small working replacement for the code-check framework's Java file list, which no registry
 * serves (see README.md, "stubs/"): a base folder and the files below it.
 */
package com.sap.tc.jtools.jlint.java;

public class JavaFileList {

	private final String baseDir;
	private final String[] files;

	public JavaFileList(String aBaseDir, String[] aFiles) {
		baseDir = aBaseDir;
		files = aFiles;
	}

	public String getBaseDir() {
		return baseDir;
	}

	public String[] getFiles() {
		return files;
	}
}
