/*
 * Configures log4j once per instance, taking the debug flag either from a string or from a
 * DebugInfo element of an XML tree. Both constructors end in setupLogging, which first probes the
 * class loader for three application classes to choose the default config path. It then loads that
 * default config when debug mode is on, and afterwards any file named by the log4j.configuration
 * system property. An XML parse failure, or none of the three classes being found, ends the
 * process with status 1.
 */
package com.quavovel.kernel;

import com.quavovel.common.include.XMLParseException;
import com.quavovel.common.util.Utils;

import java.util.Iterator;

import org.apache.log4j.Category;
import org.apache.log4j.xml.DOMConfigurator;
import org.jdom.Element;

public class DebugLogging {

    static Category logger = Category.getInstance(DebugLogging.class.getName());

    private boolean debugMode = false;

    public final static String DEBUG_ELEMENT = "DebugInfo";

    public final static String DEBUG_VALUE = "value";

    boolean isGSR = false;

    boolean isLM = false;

    boolean isPP = false;

    private static DebugLogging debugLoggingInstance = null;

    public DebugLogging (Element in) {
	try {
	    parseDebugModeFromXml(in);
	} catch (Exception e) {
	    System.out.println("Exception parsing xml:" + e);
	    System.exit(1);
	}
	setupLogging();
    }

    public DebugLogging (String debug) {
	debugMode = Utils.getBooleanFromString(debug);
	setupLogging();
    }

    /**
     * Probes in order, without initializing the classes; the first one found sets its flag and
     * skips the later probes, so at most one of isGSR, isLM and isPP ends up true.
     */
    private void determineCaller () {
	try {
	    Class.forName("com.quavovel.xaction.XAction",
		    false,
		    this.getClass().getClassLoader());
	    isGSR = true;
	} catch (Exception e) {
	}
	if (!isGSR) {
	    try {
		Class.forName("com.quavovel.lmpeergui.LMPeerGUI",
			false,
			this.getClass().getClassLoader());
		isLM = true;
	    } catch (Exception ex) {
	    }
	    if (!isLM) {
		try {
		    Class.forName("com.quavovel.privatepeergui.PrivatePeerGUI",
			    false,
			    this.getClass().getClassLoader());
		    isPP = true;
		} catch (Exception exc) {
		    System.out.println("Fatal error - "
			    + "could not determine main application");
		    System.exit(1);
		}
	    }
	}
    }

    private void setupLogging () {
	determineCaller();
	if (debugMode) {
	    if (isGSR) {
		DOMConfigurator.configure("resources/loggerprops.xml");
	    } else {
		DOMConfigurator.configure("loggerprops.xml");
	    }
	    logger.debug("DEBUG mode turned on");
	    logger.debug("Loaded default logger config");
	}

	// Checked whether or not debug mode is on, and loaded after the default config, so this file's
	// settings are applied last.
	String loggerprops = System.getProperty("log4j.configuration");

	if (loggerprops != null) {
	    DOMConfigurator.configure(loggerprops);
	    logger.debug("Loaded alternate logger config: " + loggerprops);
	}
    }

    /**
     * Reads the debug mode from the DEBUG_VALUE children of the
     * DEBUG_ELEMENT element.
     */
    @SuppressWarnings("unchecked")
	public void parseDebugModeFromXml (Element xmlinput)
	    throws XMLParseException {
	// With no DebugInfo child, debugMode is left as it was. Each value child overwrites the flag,
	// so the last one wins. For example, a value of " true " followed by a value of "no" leaves
	// debugMode false, because the match is exact and case-sensitive after trimming.
	Element xml = xmlinput.getChild(DEBUG_ELEMENT);
	if (xml != null) {
	    Iterator it = xml.getChildren().iterator();
	    while (it.hasNext()) {
		Element elem = (Element) (it.next());
		String name = elem.getName();
		if (name.equals(DEBUG_VALUE)) {
		    String value = elem.getText().trim();
		    if (value.equals("true")) {
			debugMode = true;
		    } else {
			debugMode = false;
		    }
		}
	    }
	}
    }

    public boolean getDebugMode () {
	return debugMode;
    }

    /**
     * Changes only the flag; logging is not reconfigured, since setupLogging runs only from the
     * constructors.
     */
    public void setDebugMode (boolean debug) {
	debugMode = debug;
    }

}
