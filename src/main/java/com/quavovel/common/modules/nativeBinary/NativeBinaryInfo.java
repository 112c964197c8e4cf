/*
 * Describes a native binary by its id, file name and search path, and converts it to and from a
 * JDOM element whose attributes hold those three strings. populate fills the fields from an
 * element, and toXML builds a new element using the same attribute names. main prints one instance
 * through TransportableOutputStream.
 */
package com.quavovel.common.modules.nativeBinary;

import com.quavovel.common.include.ITransportable;
import com.quavovel.common.include.XMLParseException;
import com.quavovel.common.util.TransportableOutputStream;

import org.apache.log4j.Logger;
import org.jdom.Element;

public class NativeBinaryInfo implements ITransportable {
    static Logger logger = Logger.getLogger(NativeBinaryInfo.class.getName());
    public static final String ROOT_TAG = "NativeBinaryInfo";
    private static final String ID = "id";
    private static final String SEARCH_PATH = "search_path";
    private static final String FILE_NAME = "file_name";

    private String myID;
    private String mySearchPath;
    private String myFileName;

    public NativeBinaryInfo() {
    }

    /**
     * The argument order is id, file, then search path, which differs from the order in which the
     * fields are declared.
     */
    public NativeBinaryInfo(String id, String file, String searchPath) {
        myID = id;
        mySearchPath = searchPath;
        myFileName = file;
    }

    public void populate(Element xml) throws XMLParseException {
        // If an attribute is absent, its field becomes null, because getAttributeValue returns
        // null for a missing attribute.
        mySearchPath = xml.getAttributeValue(SEARCH_PATH);
        myFileName = xml.getAttributeValue(FILE_NAME);
        myID = xml.getAttributeValue(ID);
    }

    public String getSearchPath() {
        return mySearchPath;
    }

    public String getFileName() {
        return myFileName;
    }

    public String getID() {
        return myID;
    }

    /**
     * Returns an XML object representing this object
     * 
     * @return an XML Element representing this object
     */
    public Element toXML() {
        Element rvalue = new Element(ROOT_TAG);
        rvalue.setAttribute(ID, myID);
        rvalue.setAttribute(FILE_NAME, myFileName);
        rvalue.setAttribute(SEARCH_PATH, mySearchPath);
        return rvalue;
    }

    /*
     * Command line main to test transportation
     */
    public static void main(String[] args) {
        // Expects three arguments in the order id, file name, search path. With fewer arguments
        // this throws ArrayIndexOutOfBoundsException, which the try block below does not catch.
        NativeBinaryInfo i = new NativeBinaryInfo(args[0], args[1], args[2]);

        try {
            TransportableOutputStream out = new TransportableOutputStream(System.out);
            out.writeTransportable(i);
            System.out.println();
        } catch (Exception e) {
            logger.error("caught an exception", e);
        }
    }
}
