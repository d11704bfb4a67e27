/*
 * Small working replacement for the code-check framework's inventory merger, which no registry
 * serves (see README.md, "stubs/"): joins the *.inventory files found under the target file's
 * folder into the target file.
 */
package com.sap.tc.jtools.jlint.jom.inventory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;

public class JLinInventoryMerger {

	private final File target;

	public JLinInventoryMerger(File aTarget) {
		target = aTarget.getAbsoluteFile();
	}

	public void mergeInventoryFiles() throws IOException {
		OutputStream lOut = new FileOutputStream(target);
		try {
			append(target.getParentFile(), lOut);
		} finally {
			lOut.close();
		}
	}

	private void append(File aDir, OutputStream aOut) throws IOException {
		File[] lFiles = aDir.listFiles();
		if (lFiles == null) {
			throw new IOException("cannot read folder " + aDir);
		}
		Arrays.sort(lFiles);
		for (File lFile : lFiles) {
			if (lFile.isDirectory()) {
				append(lFile, aOut);
			} else if (lFile.getName().endsWith(".inventory") && !lFile.equals(target)) { //$NON-NLS-1$
				aOut.write(Files.readAllBytes(lFile.toPath()));
			}
		}
	}
}
