/*
 * Small working replacement for the code-check framework's model provider interface, which no
 * registry serves (see README.md, "stubs/").
 */
package com.sap.tc.jtools.util.collections;

import java.io.File;

public interface IModelProvider<T> {

	T createModel(File aFile) throws ModelProviderException;
}
