/*
 * Loads mail properties from the MailTemplate.properties resource next to this class and replaces
 * each ${name} placeholder in every value with the matching substitution variable. It then returns
 * the resulting subject and body, or writes all entries out as a properties XML document.
 * Substitution runs only once, in the constructor, so later changes to the passed Properties do
 * not reach the template.
 */
package com.sap.tools.ant.taskdefs.jlin;

import com.sap.tc.jtools.jlint.log.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MailFile {
  
  // substitution variable names:
  final static String KEY_FATAL_WARNING_COUNT = "fatal.warning.count";
  final static String KEY_FATAL_PRIO_LEVEL    = "fatal.prio.level";
  final static String KEY_FATAL_MESSAGE_DETAILS = "fatal.message.details";
  final static String KEY_TESTCONFIG_FILE     = "testconfig.file";
  final static String KEY_PROJECT             = "project";
  final static String KEY_RELEASE             = "release";

  private Properties substVars;
  private Properties mailTemplate;
  
  public MailFile(Properties substitutionVariables) {
    this.substVars = substitutionVariables;
    
    this.mailTemplate = new Properties();

    try (InputStream in = MailFile.class.getResourceAsStream("MailTemplate.properties")) {
      this.mailTemplate.load(in);
      
    } catch (IOException e) {
      // Read errors are traced and rethrown unchecked, so no instance exists without a loaded
      // template.
      Log.FRWK_TRC.traceThrowableT(500, "", e);
      throw new RuntimeException(e);
    }
    
    replaceSubstVars();
  }
  
  private void replaceSubstVars() {
    Properties replacedMailTemplate = new Properties();
    
    for (Iterator mailIter = this.mailTemplate.entrySet().iterator(); mailIter.hasNext();) {
      Map.Entry mailEntry = (Map.Entry) mailIter.next();
      
      String replacedValue = (String) mailEntry.getValue();
      
      for (Iterator varIter = this.substVars.entrySet().iterator(); varIter.hasNext();) {
        Map.Entry substVarEntry = (Map.Entry) varIter.next();
        
        // Pattern.quote makes ${key} match literally, and Matcher.quoteReplacement keeps $ and \
        // in values literal; for example, with project=core, "Results for ${project}" becomes
        // "Results for core". A substituted value that itself holds a placeholder can be replaced
        // again by a variable visited later.
        replacedValue = replacedValue.replaceAll(Pattern.quote("${" + substVarEntry.getKey() + "}"), Matcher.quoteReplacement((String) substVarEntry.getValue()));
      }
      
      replacedMailTemplate.put(mailEntry.getKey(), replacedValue);
    }
    
    this.mailTemplate = replacedMailTemplate;
  }
  
  public String getBody() {
    return this.mailTemplate.getProperty("mail.body");
  }
  
  public String getSubject() {
    return this.mailTemplate.getProperty("mail.subject");
  }
  
  public void serialize(OutputStream os) throws IOException {
    // Writes the substituted entries, not the raw resource text.
    this.mailTemplate.storeToXML(os, "JLin mail template");
  }
}
