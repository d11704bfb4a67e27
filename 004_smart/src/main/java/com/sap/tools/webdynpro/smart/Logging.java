/*
 * Passes messages to an external log and also prints them to the report stream when one is set.
 * Each message is first prefixed with two spaces per indent level. Trace messages go only to the
 * report stream. error with a throwable prints the stack trace to the report stream and passes the
 * throwable on to the external log.
 */
package com.sap.tools.webdynpro.smart;

import java.io.PrintStream;

public class Logging {
  private final ExternalLog externalLog;
  private PrintStream out;

  protected Logging(ExternalLog log) {
    this.externalLog = log;
  }

  /**
   * May be null, which turns report output off.
   */
  void setReportStream(PrintStream out) {
    this.out = out;
  }

  /**
   * The indent level is shared by all message methods, so calls to indent and unindent need to be
   * paired.
   */
  private int indent = 0;

  public void indent() {
    indent++;
  }

  public void unindent() {
    indent--;
  }

  /**
   * Adds two spaces per level, so level 2 turns 'x' into '    x'. A level of 0 or below returns
   * the message unchanged.
   */
  private String indent(String message) {
    if (indent==0) return message;
    StringBuffer buf = new StringBuffer();
    for (int i = 0; i < indent; i++) {
      buf.append("  ");
    }
    buf.append(message);
    return buf.toString();
  }

  public void trace(String message) {
    message = indent(message);
    if (out!=null) out.println(message);
  }

  public void info(String message) {
    message = indent(message);
    if (out!=null) out.println(message);
    externalLog.info(message);
  }

  public void warning(String message) {
    message = indent(message);
    if (out!=null) out.println(message);
    externalLog.warning(message);
  }

  public void error(String message) {
    message = indent(message);
    if (out!=null) out.println(message);
    externalLog.error(message);
  }

  public void error(String message, Throwable t) {
    message = indent(message);
    if (out!=null) {
      out.println(message);
      t.printStackTrace(out);
    }
    externalLog.error(message, t);
  }

  public static interface ExternalLog {
    void trace(String message);
    void info(String message);
    void warning(String message);
    void error(String message);
    void error(String message, Throwable throwable);
  }
}
