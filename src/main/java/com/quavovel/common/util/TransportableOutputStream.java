package com.quavovel.common.util;

import com.quavovel.common.include.ITransportable;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * The TransportableOutputStream class is designed to take in an OuputStream
 * and converts it into an OutputStream which sends a request or a 
 * response as an XML document.
 */

public class TransportableOutputStream extends OutputStream {
    static Logger logger = Logger.getLogger(
            TransportableOutputStream.class.getName());

    private OutputStream output;
    private XMLOutputter xmlOutputter;
    private boolean wrapMessage = true;

    /**
     * TransportableOutputStream constructor takes in the OutputStream and 
     * stores it, writing XML in pretty format.
     */
    public TransportableOutputStream(OutputStream out) {
        // Pretty format adds line breaks and indentation between elements.
        this(out, new XMLOutputter(Format.getPrettyFormat()));
    }

    /**
     * TransportableOutputStream constructor takes in the OutputStream and 
     * stores it along with the XMLOutputter to use.
     */
    public TransportableOutputStream(OutputStream out, XMLOutputter xmlOut) {
        output = out;
        xmlOutputter = xmlOut;
    }

    /**
     * Set the stream to either a wrapping mode or non-wrapping mode.  In wrapping
     * mode, objects whose root element is not "Message" are wrapped in a "Message"
     * element carrying their class name in the "ClassName" attribute.  In
     * non-wrapping mode the object's XML is written as is.
     *
     * @param tf boolean - setting to true enables wrapping
     */
    public void setMessageWrapping(boolean tf) {
        wrapMessage = tf;
    }

    /**
     * writes the byte to the underlying output stream.
     */
    @Override
    public void write(int b) throws IOException {
        // OutputStream's array writes fall back to this method, so every byte reaches the target
        // one at a time. That is cheap for an in-memory target but slow on an unbuffered one.
        output.write(b);
    }

    /**
     * flushes the underlying output stream.
     */
    @Override
    public void flush() throws IOException {
        // close is not overridden. The inherited close does nothing, so closing this stream leaves
        // the target open.
        output.flush();
    }

    /**
     * Get the rootElement.  If the root element is already Message, no need to wrap
     * it up again.
     *
     * @param it the Transportable object
     */
    private Element getRootElement(ITransportable it) {
        Element root;
        Element el = it.toXML();

        // Only the root name is checked. A root already named Message is written unchanged and
        // gets no ClassName attribute. Otherwise the wrapper records the concrete runtime class,
        // not the declared type.
        if (!el.getName().equals("Message")) {
            root = new Element("Message").setAttribute("ClassName",
                                                       it.getClass().getName()).
                    addContent(el);
        } else {
            root = el;
        }

        return root;
    }

    /**
     * writeTransportable
     * <p/>
     * Converts an ITransportable object into an XML Document, then sends it to the
     * objects output stream.
     *
     * @param it ITransportable
     * @param type - message type, currently unused
     * @throws IOException
     */
    public void writeTransportable(ITransportable it, char type) throws
            IOException {
        // With wrapping off, the object's own element becomes the document root.
        Element root = wrapMessage ? getRootElement(it) : it.toXML();
        Document doc = new Document(root);

        logger.info("About to write");
        String className = it.getClass().getName();
        logger.info("Outputting object of type: " +
                                className);

        // Output goes through this stream rather than straight to the target, so it passes through
        // write(int).
        xmlOutputter.output(doc, this);
    }

    /**
     * writeTransportable
     * <p/>
     * Converts an ITransportable object into an XML Document, then sends it to the
     * objects output stream.
     *
     * @param it ITransportable
     * @throws IOException
     */
    public void writeTransportable(ITransportable it) throws IOException {
        // 'M' is passed only to fill the type argument, which is ignored.
        writeTransportable(it, 'M');
    }
}//end class
