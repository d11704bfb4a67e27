/*
 * Small working replacement for the generation framework's file helper, which no registry serves
 * (see README.md, "stubs/"). Only the members that the generation tasks call.
 */
package com.sap.ide.generationfwk.util.file;

import java.io.File;

public final class FileService {

	private FileService() {
	}

	/**
	 * @return the name part of a path: what follows its last separator
	 */
	public static String getFileName(String aPath) {
		return new File(aPath).getName();
	}

	/**
	 * @return the folder part of a path, "" when it has none
	 */
	public static String getFilePath(String aPath) {
		String lParent = new File(aPath).getParent();
		return lParent == null ? "" : lParent; //$NON-NLS-1$
	}
}
