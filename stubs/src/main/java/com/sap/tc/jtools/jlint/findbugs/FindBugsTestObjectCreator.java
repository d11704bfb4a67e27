/*
 * Plain stand-in for the code-check framework's bridge to a bytecode checker, which no registry
 * serves (see README.md, "stubs/"): creates no test objects.
 */
package com.sap.tc.jtools.jlint.findbugs;

import java.util.List;
import java.util.Properties;

import com.sap.tc.jtools.jlint.classification.CodeClassification;

public class FindBugsTestObjectCreator {

	public FindBugsTestObjectCreator(CodeClassification aClassification, Properties aProperties) {
	}

	public FindBugsTestObject[] createTestObject(List<String> aSrcDirs, String aDestDir, List<String> aClassPath) {
		return new FindBugsTestObject[0];
	}
}
