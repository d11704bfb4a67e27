/*
 * Small working replacement for the code-check framework's file position, which no registry
 * serves (see README.md, "stubs/"). A missing line or column reads as -1.
 */
package com.sap.tc.jtools.jtci.testobject;

import com.sap.tc.jtools.util.xml.XMLNode;

public class FilePosition implements TestObjectPosition {

	private final String file;
	private final int line;
	private final int column;

	public FilePosition(String aFile, Integer aLine, Integer aColumn) {
		file = aFile;
		line = aLine == null ? -1 : aLine.intValue();
		column = aColumn == null ? -1 : aColumn.intValue();
	}

	public String getFile() {
		return file;
	}

	public int getLine() {
		return line;
	}

	public int getColumn() {
		return column;
	}

	public XMLNode toStructureTree() {
		return new XMLNode("position").setAttribute("file", file).setAttribute("line", line)
				.setAttribute("column", column);
	}

	public static FilePosition fromStructureTree(XMLNode aNode) {
		return aNode == null ? null : new FilePosition(aNode.getAttribute("file"),
				aNode.getInt("line", -1), aNode.getInt("column", -1));
	}
}
