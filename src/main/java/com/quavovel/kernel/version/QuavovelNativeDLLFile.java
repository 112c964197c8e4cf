/*
 * Handles a native library that cannot be replaced in place while this process is running. When
 * verify() finds the file out of date, it queues the file with UpdateHandler and schedules a
 * restart with the file's absolute path, so a separate process does the swap. doUpdateFile() then
 * only reports whether the downloaded copy passes verification. toXML() copies the inherited
 * attributes under this class's root tag.
 */
package com.quavovel.kernel.version;

import java.io.File;
import java.util.Iterator;

import org.apache.log4j.Logger;
import org.jdom.Attribute;
import org.jdom.Element;

public class QuavovelNativeDLLFile extends QuavovelFile {

    private static Logger logger = Logger.getLogger(QuavovelNativeDLLFile.class);

    public static String ROOT_TAG = "QuavovelNativeDLLFile";

    // /////////////////////////////////////////////////////////////
    // ///////////// Constructors ///////////////////////
    // /////////////////////////////////////////////////////////////

    public QuavovelNativeDLLFile(QuavovelDirectory parentDirectory) {
        super(parentDirectory);
    }

    public QuavovelNativeDLLFile(File file) {
        super(file);
    }

    // /////////////////////////////////////////////////////////////
    // ///////// Implementation of inherited abstract methods ///////
    // /////////////////////////////////////////////////////////////
    public void verify() {

        // A file that passes verification is neither queued nor restarted.
        if (!isVerified()) {
            logger.info("File '" + getName()
                    + "' needs to be updated, PEER will try to spawn another process to update it.");
            UpdateHandler.getInstance().addDirtyFile(this);

            // The absolute path lets the restart find the file no matter what the working
            // directory is.
            UpdateHandler.getInstance().scheduleExecutableRestart(this.myFile.getAbsolutePath());
        }

    }

    public Element toXML() {
        Element xml = new Element(ROOT_TAG);
        Element parentXml = super.toXML();

        for (Iterator iterator = parentXml.getAttributes().listIterator(); iterator.hasNext();) {
            Attribute attr = (Attribute) iterator.next();
            xml.setAttribute((Attribute) attr.clone());
        }

        return xml;
    }

    protected boolean doUpdateFile(File newFile) {
        // Returns true only when the new copy passes verification; the file is not moved here, and
        // a failed copy returns false.
        if (isVerified(newFile)) {
            logger.info("'" + newFile + "' is downloaded already. It will be updated by subsquence spawn process.");
            return true;
        }
        return false;
    }
}
