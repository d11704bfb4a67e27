/*
 * Small working replacement for the code-check framework's file model cache, which no registry
 * serves (see README.md, "stubs/"): keeps up to size models by file and reloads a file whose
 * modification time changed.
 */
package com.sap.tc.jtools.util.collections;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

public class FileModelCache<T> {

	private final IModelProvider<T> provider;
	private final Map<File, Object[]> models;

	public FileModelCache(IModelProvider<T> aProvider, final int aSize) {
		provider = aProvider;
		models = new LinkedHashMap<File, Object[]>(16, 0.75f, true) {
			private static final long serialVersionUID = 1L;

			protected boolean removeEldestEntry(Map.Entry<File, Object[]> aEldest) {
				return size() > aSize;
			}
		};
	}

	@SuppressWarnings("unchecked")
	public synchronized T getModel(File aFile) throws ModelProviderException {
		File lKey = aFile.getAbsoluteFile();
		Object[] lEntry = models.get(lKey);
		long lModified = lKey.lastModified();
		if (lEntry == null || ((Long) lEntry[1]).longValue() != lModified) {
			lEntry = new Object[] { provider.createModel(lKey), Long.valueOf(lModified) };
			models.put(lKey, lEntry);
		}
		return (T) lEntry[0];
	}
}
