/*
 * Describes a project jar in the version list. populate() reads its ClassName attribute and makes
 * sure ProjectThreadHandler holds a ProjectThread under that name. verify() queues an out-of-date
 * jar and asks for a kernel restart. toXML() writes the base attributes plus the ClassName read
 * from the jar's manifest.
 */
package com.quavovel.kernel.version;

import com.quavovel.common.include.XMLParseException;
import com.quavovel.common.util.Utils;
import com.quavovel.kernel.ProjectThread;
import com.quavovel.kernel.ProjectThreadHandler;

import java.io.File;
import java.util.Iterator;

import org.apache.log4j.Logger;
import org.jdom.Attribute;
import org.jdom.Element;

public class QuavovelProjectJarFile extends QuavovelFile {

    static Logger logger = Logger.getLogger(QuavovelProjectJarFile.class.getName());

    public static final String ROOT_TAG = "QuavovelProjectJarFile";

    /**
     * The same name serves as the attribute in the version XML and as the manifest key read in
     * toXML().
     */
    public static final String CLASS_NAME = "ClassName";

    public static final String SERVER = "Server";

    public static final String PORT = "Port";

    private String className;

    /**
     * Constructor.
     * 
     * @param parent
     */
    public QuavovelProjectJarFile(QuavovelDirectory parent) {
        super(parent);
    }

    public QuavovelProjectJarFile(File file) {
        super(file);
    }

    @Override
    public void populate(Element xml) throws XMLParseException {

        ProjectThreadHandler handler = ProjectThreadHandler.getInstance();

        super.populate(xml);

        String att = xml.getAttributeValue(CLASS_NAME);
        // Trimmed so whitespace around the attribute does not produce a separate thread key.
        className = att != null ? att.trim() : null;

        // A thread is added only when none exists under the name, so repeated populate() calls
        // keep the existing one.
        if (!handler.getProjectThreads().containsKey(className)) {
            ProjectThread t = new ProjectThread(className);
            logger.warn(className + " thread not present, adding " + t.hashCode());
            handler.addNewThread(className, t);
        }
    }

    @Override
    public void verify() {

        if (!super.isVerified()) {
            // A restart is scheduled only when addDirtyFile returns true, which ties the restart
            // to the queue accepting the jar.
            if (UpdateHandler.getInstance().addDirtyFile(this)) {
                UpdateHandler.getInstance().scheduleKernelRestart();
            }
        }
    }

    /*
     * (non-Javadoc)
     * @see com.quavovel.kernel.version.QuavovelFile#getPriority()
     */
    public int getPriority() {
        // -1 means no priority was set, and the default is UpdateHandler.PROJECT.
        return priority != -1 ? priority : UpdateHandler.PROJECT;
    }

    public Element toXML() {
        Element xml = new Element(ROOT_TAG);

        // Base attributes are copied first, so the manifest ClassName set afterwards replaces any
        // copied value.
        Element parentXml = super.toXML();
        for (Iterator iterator = parentXml.getAttributes().listIterator(); iterator.hasNext();) {
            Attribute attr = (Attribute) iterator.next();
            xml.setAttribute((Attribute) attr.clone());
        }

        // Get the data from the manifest of the file
        xml.setAttribute(CLASS_NAME, Utils.getStringFromManifest(myFile.getAbsolutePath(), CLASS_NAME));
        String att = Utils.getStringFromManifest(myFile.getAbsolutePath(), SERVER);

        if (att == null) {
            logger.warn("Location value is null, defaulting to porivoapp");
            att = "service-host.example";
        }

        try {
            String intStr = Utils.getStringFromManifest(myFile.getAbsolutePath(), PORT);
            if (intStr != null) {
                Integer.parseInt(intStr);
            }

        } catch (NumberFormatException e) {
            logger.error("Failed to read port from file, defaulting to 443");
        }

        return xml;
    }

}
