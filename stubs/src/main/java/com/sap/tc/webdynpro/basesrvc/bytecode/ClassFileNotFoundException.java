/*
 * Small working replacement for the bytecode library, which no registry serves (see
 * README.md, "stubs/"); it hands reading and writing of class files on to ASM. Only the members
 * that 004_smart calls.
 */
package com.sap.tc.webdynpro.basesrvc.bytecode;

/**
 * No loader knows the class, or its class file cannot be read.
 */
public class ClassFileNotFoundException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ClassFileNotFoundException(String aClassName) {
		super(aClassName);
	}

	public ClassFileNotFoundException(String aClassName, Throwable aCause) {
		super(aClassName, aCause);
	}
}
