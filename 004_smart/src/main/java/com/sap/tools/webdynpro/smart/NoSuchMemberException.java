package com.sap.tools.webdynpro.smart;

/**
 * Unchecked, so member lookups can throw it without declaring it.
 */
public class NoSuchMemberException extends RuntimeException {
  private static final long serialVersionUID = -5747585321374219557L;

  /**
   * Signals that a referenced member (field or method) could not be found.
   * 
   * @see NoSuchFieldError
   */
  public NoSuchMemberException(String message) {
    super(message);
  }

}
