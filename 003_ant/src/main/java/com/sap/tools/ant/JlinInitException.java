package com.sap.tools.ant;

import com.sap.tc.jtools.jtci.exceptions.NestableException;

/**
 * This exception is thrown if an error occurs during the initialization process of JLin.
 *
 */
public class JlinInitException extends NestableException {

  /**
   * Constructor for JlinInitException.
   * @param msg
   */
  public JlinInitException(String msg) {
    // Message only; no cause is attached.
    super(msg);
  }

  /**
   * Constructor for JlinInitException.
   * @param msg
   * @param cause
   */
  public JlinInitException(String msg, Throwable cause) {
    // Keeps the underlying failure together with the message.
    super(msg, cause);
  }

  /**
   * Constructor for JlinInitException.
   * @param cause
   */
  public JlinInitException(Throwable cause) {
    super(cause);
  }

  /**
   * Constructor for JlinInitException.
   */
  public JlinInitException() {
		super();
	}
}
