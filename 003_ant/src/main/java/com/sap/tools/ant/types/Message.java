/*
 * An Ant data type that gathers the attributes of one check finding through setters and nested
 * property elements, then turns them into a jtci Result in getResult. The setters may run in any
 * order, but getResult needs text and prio to be set first. It uses the text as the error message
 * key when no key is given. It wraps the file name, line and column in a FilePosition only when a
 * file name exists, and adds the product standard to the collected properties before handing them
 * to the Result.
 */
package com.sap.tools.ant.types;

import com.sap.tc.jtools.jtci.response.Result;
import com.sap.tc.jtools.jtci.response.ResultInterface;
import com.sap.tc.jtools.jtci.testobject.FilePosition;
import com.sap.tc.jtools.jtci.testobject.TestObjectPosition;

import java.util.Properties;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.taskdefs.Property;
import org.apache.tools.ant.types.DataType;

/**
 * JLIN result.
 */
public class Message extends DataType {

    /**
     * Default test name, used unless setTestName replaces it.
     */
    private String          testName        = "JLin Ant Message Adapter";
    private String          text;
    private String          errorMessageKey;
    private Integer         prio;
    private Integer         severity        = new Integer(2);
    /**
     * Line and column default to -1 and reach the FilePosition unchanged when no attribute sets
     * them.
     */
    private Integer         line            = new Integer(-1);
    private Integer         column          = new Integer(-1);
    private String          productStandard = "not assigned";
    private String          fileName;
    /**
     * Filled by nested property elements and passed to the Result as this same object, not a copy.
     */
    private Properties      props           = new Properties();

    /**
     * Adds a property.
     */
    public void addConfiguredProperty(Property prop) {
       // A second property with the same name overwrites the earlier value, since Properties keeps
       // one value per key.
       props.setProperty(prop.getName(), prop.getValue());
    }


    /**
     * Sets the column of the message.
     */
    public void setColumn(Integer column) {
        this.column = column;
    }

    /**
     * Sets the file name.
     */
    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /**
     * Sets the line of the message.
     */
    public void setLine(Integer line) {
        this.line = line;
    }

    /**
     * Sets the prio.
     */
    public void setPrio(Integer prio) {
        // Only values of 1 or more pass, so a prio of 0 fails with "prio 0 is not a positive
        // integer".
        if (prio.intValue() < 1) {
            throw new BuildException("prio " + prio.intValue() + " is not a positive integer");
        }
        this.prio = prio;
    }

    /**
     * Sets the product standard.
     */
    public void setProductStandard(String productStandard) {
        this.productStandard = productStandard;
    }

    /**
     * Sets the text.
     */
    public void setText(String text) {
        this.text = text;
    }

    /**
     * Sets the error message key.
     */
    public void setErrorMessageKey(String errorMessageKey) {
        this.errorMessageKey = errorMessageKey;
    }

    /**
     * Returns the result.
     */
    public ResultInterface getResult() {

        // check mandatory settings
        if (this.text == null) {
            throw new BuildException("message attribute \"text\" must be set");
        }
        if (this.prio == null) {
            throw new BuildException("message attribute \"prio\" must be set");
        }

        // manage errorMessageKey
        if (this.errorMessageKey == null) {
            // The default is stored in the field, so a later call keeps this key even if the text
            // has changed since.
            this.errorMessageKey = this.text;
        }

        // The position is null when no file name was set.
        ResultInterface result = new Result(this.testName, "Java file list", "44", getPosition(), this.prio, this.severity, this.errorMessageKey, getProps());
        result.setErrorText(this.text);
        return result;
    }

    /**
     * Returns the property set including the product standard.
     */
    private Properties getProps() {
        // Runs on every getResult call and overwrites any nested property that uses this reserved
        // key.
        this.props.setProperty("__PRODUCT_STANDARD", this.productStandard);
        return this.props;
    }

    /**
     * Returns the position.
     */
    private TestObjectPosition getPosition() {
        // Without a file name, any line and column values are dropped.
        if (this.fileName == null) {
            return null;
        }
        else {
            return new FilePosition(this.fileName, this.line, this.column);
        }
    }

    /**
     * Sets the test name.
     */
    public void setTestName(String testName) {
        this.testName = testName;
    }

    /**
     * Sets the severity.
     */
    public void setSeverity(Integer severity) {
        this.severity = severity;
    }

}
