package com.sap.tools.ant.taskdefs.jlin;

import com.sap.tc.jtools.jtci.clientapi.IResponseHandler;
import com.sap.tc.jtools.jtci.clientapi.ProcessorCache;
import com.sap.tc.jtools.jtci.exceptions.ToolInitializationException;
import com.sap.tc.jtools.jtci.response.PerformResponse;
import com.sap.tc.jtools.jtci.response.ResultInterface;
import com.sap.tc.jtools.util.xml.XMLTool;
import com.sap.tools.ant.types.Message;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;

/**
 * Saves listed <jlinmessages/> as JLin result XML file.<br>
 * 
 *  An ant property <code>jlin.project.name</code>
 * can be used to set the project name, which is used as subdirectory
 * of <code>jlin.log.dir</code> when saving the file. If not set, the file
 * is saved directly in <code>jlin.log.dir</code>.
 */
public class MessageTask extends AbstractJLinTask {

  /**
   * Set by readAntProps at the start of each execute.
   */
  private File logDir;
  
  /** List of stored JLin messages*/
  private List jlinResults = new ArrayList();
  
  /**
   * @see org.apache.tools.ant.Task#execute()
   */
  public void execute() throws BuildException {
    readAntProps();
    
    IResponseHandler responseHandler = null;
    try {
      responseHandler = ProcessorCache.getDefaultProcessor().getResponseHandler();
    } catch (ToolInitializationException e) {
      throw new BuildException(e);
    }
    
    PerformResponse response = responseHandler.createResponse("JLin results created by jlinmessage ant task");
    // Keeps the order in which messages were added. An empty list still produces a file with no
    // results.
    ResultInterface[] results = (ResultInterface[]) this.jlinResults.toArray(new ResultInterface[] {}); 
    response.addResults(results);
        
    File resultFile = saveResponse(response);
    
    logResults(results, resultFile);
  }
  
  /**
   * Logs a set of JLin result with standard format to the ANT log.
   * @param results JLin results to be logged
   * @param resultFile File where results have been saved
   */
  private void logResults(ResultInterface[] results, File resultFile) {
    log("Logging JLin results to file: " + resultFile.getAbsolutePath());
    
    for (int i = 0; i < results.length; i++) {
      RunReportTask.logDetails(results[i], this);
    }
  }

  /**
   * Stores a JLin protocol to a file.
   * @param response PerformResponse to be saved
   * @return result file where result protocol has been stored.
   * @throws BuildException if an {@link IOException} occurs.
   */
  private File saveResponse(PerformResponse response) {
    File resultFile = getResultFile();

    // write the responsefile to disk:
    OutputStream outStream = null;
    try {
      // Always a new file name, so earlier results are never overwritten.
      outStream = new BufferedOutputStream(new FileOutputStream(resultFile));
      XMLTool.writeDocument(response.toStructureTree(), outStream);

    } catch (IOException e) {
      throw new BuildException(e);
    } finally {
      if (outStream != null) {
        try {
          outStream.close();
        } catch (IOException e) {
          // A failure on close also fails the build, even after a complete write.
          throw new BuildException(e);
        }
      }
    }
    return resultFile;
  }

  /**
   * Gets the unique file name for the next result file. 
   * @return the new, not yet existing result file.
   */
  private File getResultFile() {
    // Tries JLResults_0.xml, JLResults_1.xml and so on, and takes the first that does not exist.
    // With 0 and 1 present, this gives JLResults_2.xml.
    int i = 0;
    File fileName = null;
    while (fileName == null || fileName.exists()) {
      fileName = new File(this.logDir, "JLResults_" + String.valueOf(i) +  ".xml");
      i++;
    }
    return fileName;
  }
  
  /**
   * Reads necessary ANT property values and performs simple error handling.
   * @throws BuildException if required information are missing.
   */
  private void readAntProps() {
    Project project = getProject();

    // init from ANT properties:
    String logDirName = project.getProperty(JLIN_LOG);

    // have a final log directory
    if (logDirName == null) {
      // Only a missing property fails. A blank value is accepted here.
      throw new BuildException("ant property " + JLIN_LOG + " not set!");
    }
    
    // set a project name:
    String projectName = project.getProperty(PROJECT_NAME);
    
    // define log dir.
    if (projectName != null) {
      // Any set project name, even an empty one, is used as a subdirectory.
      this.logDir = new File(logDirName, projectName);
    } else {
      this.logDir = new File(logDirName);
    }
    
    // create log dir
    if (!this.logDir.isDirectory()) {
      // Missing directories, including parents, are created before the file is opened.
      this.logDir.mkdirs();
    }
    
  }

  /**
   * Adds JLin <jlinmessage/> from ANT build configuration. These messages are stored on demand. 
   * @param msg JLin message that will be stored during execution
   */
  public void addConfiguredMessage(Message msg) {
    // Only the result is kept, not the Message object.
    this.jlinResults.add(msg.getResult());
  }
}
