/*
 * Small working replacement for the code-check framework's code classification, which no
 * registry serves (see README.md, "stubs/"). Read from <classification><pattern>regex</pattern>
 * ...</classification>; malformed patterns are those that do not compile as regular expressions.
 */
package com.sap.tc.jtools.jlint.classification;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import com.sap.tc.jtools.util.xml.XMLNode;

public class CodeClassification {

	/** Classifies every source alike: no patterns. */
	public static final CodeClassification MATCHALL_CLASSIFICATION = new CodeClassification(new XMLNode(
			"classification"));

	private final List<String> malformed = new ArrayList<String>();

	public CodeClassification(XMLNode aTree) {
		for (XMLNode lPattern : aTree.getChildren("pattern")) {
			String lText = lPattern.getText() == null ? "" : lPattern.getText().trim();
			try {
				Pattern.compile(lText);
			} catch (PatternSyntaxException e) {
				malformed.add(lText);
			}
		}
	}

	public String[] getMalFormedPatterns() {
		return malformed.toArray(new String[malformed.size()]);
	}
}
