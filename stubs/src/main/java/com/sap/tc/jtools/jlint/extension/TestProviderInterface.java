/*
 * Small working replacement for the code-check framework's test provider interface, which no
 * registry serves (see README.md, "stubs/").
 */
package com.sap.tc.jtools.jlint.extension;

import com.sap.tc.jtools.jlint.TestDescriptionSet;

public interface TestProviderInterface {

	TestDescriptionSet getTestDescriptionSet();
}
