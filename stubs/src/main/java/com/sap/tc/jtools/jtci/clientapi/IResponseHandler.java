/*
 * Small working replacement for the code-check framework's response handler interface, which no
 * registry serves (see README.md, "stubs/").
 */
package com.sap.tc.jtools.jtci.clientapi;

import java.io.File;
import java.util.Properties;

import com.sap.tc.jtools.jtci.exceptions.ExecutionException;
import com.sap.tc.jtools.jtci.response.PerformResponse;

public interface IResponseHandler {

	PerformResponse createResponse(String aName);

	/**
	 * Puts the results of every JLResults*.xml of the folder (and of its subfolders when
	 * recursive) into one response with the given properties, writes it to the merged file and
	 * returns it.
	 */
	PerformResponse mergeResponseFiles(String aDir, File aMergedFile, Properties aProperties, boolean aRecursive)
			throws ExecutionException;
}
