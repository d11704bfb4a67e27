package com.sap.tools.webdynpro.smart;

/**
 * Checked, so callers must handle it. Both front ends catch it and report that classes were left
 * unmodified.
 */
public class NonFatalException extends Exception {
  private static final long serialVersionUID = -1564817318176992461L;

  /**
   * Indicates an error that is non-fatal.
   * <p>
   * When it is thrown the minimizer aborts processing, leaving all classes untouched.
   */
  public NonFatalException(String message) {
    this(message, null);
  }
  
  public NonFatalException(String message, Throwable cause) {
    super(message, cause);
  }
}
