/*
 * Represents one parity file of a large file as an XML-serializable file entry whose local path
 * lies in the large file's cache directory, and downloads and verifies its contents. An instance
 * is either built from its owning large file and then filled from XML, or wrapped around an
 * existing file.
 */
package com.quavovel.kernel.version;

import com.quavovel.common.include.XMLParseException;
import com.quavovel.common.util.NetUtils;

import java.io.File;
import java.util.Iterator;

import org.apache.log4j.Logger;
import org.jdom.Attribute;
import org.jdom.Element;

/**
 * QuavovelParityFile represents one file located in the parity directory of a
 * large file.
 */
public class QuavovelParityFile extends QuavovelFile {

    static Logger logger = Logger.getLogger(QuavovelParityFile.class.getName());

    protected static String ROOT_TAG = "QuavovelParityFile";

    private QuavovelLargeFile largeFile;

    public QuavovelParityFile(QuavovelLargeFile largeFile) {
        this.largeFile = largeFile;
    }

    public QuavovelParityFile(File file) {
        super(file);
    }

    public void populate(Element xml) throws XMLParseException {

        super.populate(xml);

        if (name != null) {
            // Resolves the parsed name against the owner's cache directory, so this path needs the
            // large-file constructor.
            myFile = new File(largeFile.getCacheDir(), name);
        }
    }

    public void update() throws InterruptedException {
        // shouldn't reach here
        logger.error("looks enter wrong way, QuavovelParityFile should not be updated by itself.");
    }

    public Element toXML() {
        Element xml = new Element(ROOT_TAG);

        Element parentXml = super.toXML();

        // Copies only the parent element's attributes onto a new element carrying this class's
        // tag. Each is cloned because a JDOM attribute can belong to just one element.
        for (Iterator it = parentXml.getAttributes().listIterator(); it.hasNext();) {
            Attribute attr = (Attribute) it.next();
            xml.setAttribute((Attribute) attr.clone());
        }

        return xml;
    }

    /**
     * Download parity file from Server side.
     * 
     * @return True if the downloaded file is verified.
     */
    public boolean download() {
        // Stays false, with no error logged, when the download yields null or a missing file.
        boolean isDownSucceed = false;

        String fromURL = getDownloadURL();
        logger.info("Downloading file to " + myFile + " from " + fromURL);

        // If the file parent doesn't exist, we should create it first:
        if (!myFile.getParentFile().exists()) {
            myFile.getParentFile().mkdirs();
        }

        File newFile = NetUtils.downloadURL(fromURL, myFile.getAbsolutePath());

        // Check created dir/file:
        if ((newFile != null) && newFile.exists()) {
            // Success needs both an existing file and isVerified accepting it.
            isDownSucceed = isVerified(newFile);
            if (!isDownSucceed) {
                logger.error("Error is occurred when downloading Parity file whose name is " + myFile);
            }
        }

        return isDownSucceed;
    }

}
