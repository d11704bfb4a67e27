/*
 * Small working replacement for the code-check framework's Java file test object, which no
 * registry serves (see README.md, "stubs/"): one file list; its component count is the number of
 * its files.
 */
package com.sap.tc.jtools.jlint.java;

import com.sap.tc.jtools.jtci.testobject.TestObject;
import com.sap.tc.jtools.util.xml.XMLNode;

public class JavaFileArrayTestObject implements TestObject {

	private final JavaFileList fileList;

	public JavaFileArrayTestObject(JavaFileList aFileList) {
		fileList = aFileList;
	}

	public int getComponentCount() {
		return fileList.getFiles().length;
	}

	public XMLNode toStructureTree() {
		XMLNode lNode = new XMLNode("source").setAttribute("type", "java").setAttribute("basedir",
				fileList.getBaseDir());
		for (String lFile : fileList.getFiles()) {
			lNode.addChild("file").setText(lFile);
		}
		return lNode;
	}
}
