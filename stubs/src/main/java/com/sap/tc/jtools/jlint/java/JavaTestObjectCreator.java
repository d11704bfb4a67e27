/*
 * Small working replacement for the code-check framework's Java test object factory, which no
 * registry serves (see README.md, "stubs/"): one test object per file list.
 */
package com.sap.tc.jtools.jlint.java;

import java.util.Properties;

import com.sap.tc.jtools.jlint.classification.CodeClassification;

public class JavaTestObjectCreator {

	public JavaTestObjectCreator(CodeClassification aClassification, Properties aProperties) {
	}

	public JavaFileArrayTestObject[] createJavaTestObjects(JavaFileList[] aLists) {
		JavaFileArrayTestObject[] lObjects = new JavaFileArrayTestObject[aLists.length];
		for (int i = 0; i < aLists.length; i++) {
			lObjects[i] = new JavaFileArrayTestObject(aLists[i]);
		}
		return lObjects;
	}
}
