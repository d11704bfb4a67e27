/*
 * Small working replacement for the bytecode library, which no registry serves (see
 * README.md, "stubs/"); it hands reading and writing of class files on to ASM. Only the members
 * that 004_smart calls.
 */
package com.sap.tc.webdynpro.basesrvc.bytecode.filters;

/**
 * Base of filters that select class files by their names.
 */
public abstract class ClassFileFilter extends Filter {
}
