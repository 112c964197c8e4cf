/*
 * Tracks the parameters file. verify() records whether the local copy passes base verification,
 * and it queues the file when that check fails or when the shared Parameters instance is still
 * uninitialized. update() downloads through the base class only when the recorded check failed,
 * then parses the file and populates Parameters from its root element. verify() must run before
 * update(), since isVerifiedFile starts false and would otherwise force a download.
 */
package com.quavovel.kernel.version;

import com.quavovel.common.Parameters;
import com.quavovel.common.include.XMLParseException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Iterator;

import org.apache.log4j.Logger;
import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

public class QuavovelParametersFile extends QuavovelFile {

    static Logger logger = Logger.getLogger(QuavovelParametersFile.class.getName());

    public static final String ROOT_TAG = "QuavovelParametersFile";

    private boolean isVerifiedFile;

    /**
     * Constructor.
     * 
     * @param parent
     */
    public QuavovelParametersFile(QuavovelDirectory parent) {
        super(parent);
    }

    public QuavovelParametersFile(File file) {
        super(file);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.quavovel.kernel.version.QuavovelFile#getPriority()
     */
    public int getPriority() {
        // -1 marks an unset priority, which falls back to UpdateHandler.PARAMS.
        return priority != -1 ? priority : UpdateHandler.PARAMS;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.quavovel.kernel.version.QuavovelFile#verify()
     */
    public void verify() {
        isVerifiedFile = super.isVerified();

        logger.warn("Testing to see if Parameters have been loaded or has changed");

        // The file is queued even when it is current if Parameters has not been loaded yet, so a
        // first start still loads it; update() then skips the download.
        if (!isVerifiedFile || Parameters.getInstance().isUninitialized()) {

            logger.warn("Adding Parameters to dirty queue");

            UpdateHandler.getInstance().addDirtyFile(this);
        }
    }

    @Override
    public void update() throws InterruptedException {

        // Call the superclass for downloads and module calculations
        if (!isVerifiedFile) {
            super.update();
        }

        // Load the Parameters objects
        Parameters params = Parameters.getInstance();
        // Read and parse errors are logged and not rethrown, so Parameters keeps whatever state it
        // already had.
        try {
            SAXBuilder builder = new SAXBuilder();
            Document doc = builder.build(new FileInputStream(myFile));
            params.populate(doc.getRootElement());
        } catch (FileNotFoundException e) {
            logger.fatal("Error reading Parameters list file");
        } catch (JDOMException e) {
            logger.fatal("Error reading Parameters xml");
        } catch (XMLParseException e) {
            logger.fatal("Error parsing xml to make Parameters object");
        } catch (IOException e) {
            logger.fatal("Error parsing xml to make Parameters object: IOException");
        }
    }

    @Override
    public Element toXML() {
        Element xml = new Element(ROOT_TAG);

        Element parentXml = super.toXML();
        for (Iterator iterator = parentXml.getAttributes().listIterator(); iterator.hasNext();) {
            Attribute attr = (Attribute) iterator.next();
            xml.setAttribute((Attribute) attr.clone());
        }
        // Set after the copy, so it replaces any copied priority and the XML always carries PARAMS
        // whatever the field holds.
        xml.setAttribute(PRIORITY, Integer.toString(UpdateHandler.PARAMS));
        return xml;
    }

}
