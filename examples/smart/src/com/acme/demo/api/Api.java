package com.acme.demo.api;

/** Listed in the public part list: keeps all its members. */
public class Api {
	public static final String VERSION = "1.0"; //$NON-NLS-1$

	public String describe() {
		return "demo api " + VERSION; //$NON-NLS-1$
	}
}
