/*
 * Extends the minimizer's entry points: besides the inherited ones, it marks as reachable every
 * constructor of a class whose direct superclass is ClassFileMinimizer, and every method of a
 * class for which doesImplement reports the named visitor interface.
 */
package com.sap.tools.webdynpro.smart;

import com.sap.tc.webdynpro.basesrvc.bytecode.ClassFile;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

public class TestClassFileMinimizer extends ClassFileMinimizer {
  
  public TestClassFileMinimizer(Logging.ExternalLog log, boolean preview, Map parameters) {
    super(log, preview, parameters);
  }
  
  /**
   * Casts each element to MyMethodInfo, so the collection must hold only such methods.
   */
  protected void markAll(Collection methods) {
    Iterator it = methods.iterator();
    while(it.hasNext()) {
      MyMethodInfo method = (MyMethodInfo)it.next();
      method.setReachable();
    }
  }
  
  protected void markEntryPointMethods(ClassFile clazz) {
    super.markEntryPointMethods(clazz);
    if (clazz.getSuperClassName().equals("com.sap.tools.webdynpro.smart.ClassFileMinimizer")) {
      markAll(clazz.findMethods("<init>"));
    }
    if (clazz.doesImplement("com.sap.tools.webdynpro.bytecode.ClassFileVisitor")) {
      markAll(Arrays.asList(clazz.getMethods()));
    }
  }
}
