/*
 * Nested types in which B inherits field A from class A and also implements interface X, which
 * declares the constant A1.
 */
package com.sap.tools.webdynpro.smart;

public class Test {
  
  public static interface X {
    public Integer A1 = new Integer(1);
  }
  
  public static class A {
    protected String A = "1";
    public void test() {
      System.out.println(A);
    }
  }
  
  public static class B extends A implements X {
    public void test() {
      System.out.println(A);
    }
  }

}
