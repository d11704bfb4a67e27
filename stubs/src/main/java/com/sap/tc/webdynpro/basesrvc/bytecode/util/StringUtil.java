/*
 * Small working replacement for the bytecode library, which no registry serves (see
 * README.md, "stubs/"); it hands reading and writing of class files on to ASM. Only the members
 * that 004_smart calls.
 */
package com.sap.tc.webdynpro.basesrvc.bytecode.util;

import java.util.ArrayList;
import java.util.List;

public final class StringUtil {

	private StringUtil() {
	}

	/**
	 * Splits at each occurrence of the separator: divide("a,,b", ",") gives "a", "", "b".
	 */
	public static String[] divide(String aText, String aSeparator) {
		return divide(aText, aSeparator, false);
	}

	/**
	 * @param aSkipEmpty whether empty parts are left out: divide("a,,b", ",", true) gives "a", "b"
	 */
	public static String[] divide(String aText, String aSeparator, boolean aSkipEmpty) {
		List<String> lParts = new ArrayList<String>();
		int lStart = 0;
		while (true) {
			int lEnd = aText.indexOf(aSeparator, lStart);
			String lPart = aText.substring(lStart, lEnd < 0 ? aText.length() : lEnd);
			if (!aSkipEmpty || lPart.length() > 0) {
				lParts.add(lPart);
			}
			if (lEnd < 0) {
				return lParts.toArray(new String[lParts.size()]);
			}
			lStart = lEnd + aSeparator.length();
		}
	}

	public static boolean isEmpty(String aText) {
		return aText == null || aText.length() == 0;
	}
}
