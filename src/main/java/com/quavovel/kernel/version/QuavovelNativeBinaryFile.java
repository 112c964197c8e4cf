/*
 * Keeps a list of native binaries current and loads its entries into the shared NativeBinaryCache
 * singleton. verify() records whether the local copy passed the inherited check and queues this
 * file with UpdateHandler when the cache is still empty. update() then downloads through the
 * superclass only if that check failed, and always parses the file into cache entries. So verify()
 * must run before update(), because update() reads the flag that verify() sets.
 */
package com.quavovel.kernel.version;

import com.quavovel.common.include.XMLParseException;
import com.quavovel.common.modules.nativeBinary.NativeBinaryCache;
import com.quavovel.common.modules.nativeBinary.NativeBinaryInfo;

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

public class QuavovelNativeBinaryFile extends QuavovelFile {

    static Logger logger = Logger.getLogger(QuavovelNativeBinaryFile.class.getName());

    public static final String ROOT_TAG = "QuavovelNativeBinaryFile";

    private boolean isVerifiedFile;

    /**
     * Constructor.
     * 
     * @param parent
     */
    public QuavovelNativeBinaryFile(QuavovelDirectory parent) {
        super(parent);
    }

    public QuavovelNativeBinaryFile(File file) {
        super(file);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.quavovel.kernel.version.QuavovelFile#getPriority()
     */
    public int getPriority() {
        // A priority of -1 means none was set, so 75 is used; any other value is returned as it
        // is.
        return priority != -1 ? priority : 75;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.quavovel.kernel.version.QuavovelFile#verify()
     */
    public void verify() {
        // The result is kept so that update() can skip the inherited download when the local copy
        // already passed.
        isVerifiedFile = super.isVerified();

        logger.warn("Testing to see if native binaries have been loaded");

        // The file is queued even when it is verified, because an empty cache means the binaries
        // were never loaded; update() then skips the download but still fills the cache.
        if (NativeBinaryCache.getInstance().isEmpty()) {

            logger.warn("Adding native binary cache to dirty queue");

            UpdateHandler.getInstance().addDirtyFile(this);
        }
    }

    @Override
    public void update() throws InterruptedException {

        // Call the superclass for downloads and module calculations
        if (!isVerifiedFile) {
            super.update();
        }

        // Load the native binary info objects
        NativeBinaryCache cache = NativeBinaryCache.getInstance();

        try {
            SAXBuilder builder = new SAXBuilder();
            Document doc = builder.build(new FileInputStream(myFile));

            // Only children of the root named NativeBinaryInfo are read, and each becomes one
            // cache entry keyed by its ID; other children are ignored.
            for (Iterator<Element> it = doc.getRootElement().getChildren("NativeBinaryInfo").listIterator(); it
                    .hasNext();) {
                NativeBinaryInfo info = new NativeBinaryInfo();
                info.populate(it.next());
                logger.warn("Adding " + info.getID() + " to native binary cache");
                cache.addNativeBinary(info.getID(), info);
            }
        } catch (FileNotFoundException e) {
            logger.fatal("Error reading native binary list file");
        } catch (JDOMException e) {
            logger.fatal("Error reading native binary xml");
        } catch (XMLParseException e) {
            logger.fatal("Unable to parse native binary info xml");
        } catch (IOException e) {
            logger.fatal("Unable to parse native binary info xml: IOException");
        }
    }

    public Element toXML() {
        Element xml = new Element(ROOT_TAG);

        // Only the parent's attributes are copied onto the new element; any child elements of the
        // parent's XML are dropped.
        Element parentXml = super.toXML();
        for (Iterator iterator = parentXml.getAttributes().listIterator(); iterator.hasNext();) {
            Attribute attr = (Attribute) iterator.next();
            xml.setAttribute((Attribute) attr.clone());
        }

        return xml;
    }

}
