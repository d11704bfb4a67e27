/*
 * Small working replacement for the bytecode library, which no registry serves (see
 * README.md, "stubs/"); it hands reading and writing of class files on to ASM. Only the members
 * that 004_smart calls.
 */
package com.sap.tc.webdynpro.basesrvc.bytecode.filters;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import com.sap.tc.webdynpro.basesrvc.bytecode.ClassFile;

/**
 * Selects class files.
 */
public abstract class Filter {

	public abstract boolean accepts(ClassFile aClassFile);

	/**
	 * @return a filter that accepts a class accepted by any of the given ones (none: no class)
	 */
	public static Filter or(Collection<? extends Filter> aFilters) {
		final List<Filter> lFilters = new ArrayList<Filter>(aFilters);
		return new Filter() {
			public boolean accepts(ClassFile aClassFile) {
				for (Filter lFilter : lFilters) {
					if (lFilter.accepts(aClassFile)) {
						return true;
					}
				}
				return false;
			}

			public String toString() {
				StringBuilder lText = new StringBuilder();
				for (Filter lFilter : lFilters) {
					lText.append(lText.length() == 0 ? "" : " | ").append(lFilter); //$NON-NLS-1$ //$NON-NLS-2$
				}
				return lText.toString();
			}
		};
	}
}
