package com.quavovel.common.util;

import com.quavovel.common.include.ITransportable;
import com.quavovel.common.include.XMLParseException;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import org.apache.log4j.Logger;
import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

/**
 * The TransportableInputStream class takes an InputStream as a  constructor 
 * argument and reads in an xml document converting it to an object derived 
 * from ITransportable.  It relies on the SAXBuilder, IO, and JDOM packages.
 */
public class TransportableInputStream extends InputStream {
    static Logger logger = Logger.getLogger(
            TransportableInputStream.class.getName());
    private InputStream input;
    private SAXBuilder builder;
    private ClassLoader cl = null;


    /**
     * TransportableInputStream constructor. Takes an input stream, initializes
     * the in-memory builder.  The expectation here is that the object which
     * was loaded into the XML document acutally is either a request or
     * response.  The stream will be parsed and populated based on the
     * the ClassName Attribute of the first element in the XML document.
     *
     * @param   in  InputStream
     */
    public TransportableInputStream(InputStream in) {
        this(in, null);
    }//end constructor

    /**
     * TransportableInputStream constructor. Takes an input stream, initializes
     * the in-memory builder.  The expectation here is that the object which
     * was loaded into the XML document acutally is either a request or
     * response.  The stream will be parsed and populated based on the
     * the ClassName Attribute of the first element in the XML document.
     *
     * Classloader is needed if working between libraries.
     *
     * @param   in  InputStream
     * @param   cl  ClassLoader
     */
    public TransportableInputStream(InputStream in, ClassLoader cl) {
        builder = new SAXBuilder();
        // do not resolve external entities from received documents
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        input = in;
        this.cl = cl;
    }//end constructor

    @Override
    public int read() throws IOException {
        return input.read();
    }//end read
    
    private String getClassName(Attribute att) {
    	String className = null;
    	if (att == null) {
    		className = "com.quavovel.kernel.KernelState";
        } else if (att.getValue().equals("com.quavovel.common.UpdateUserInfoRequest")) {
    		className = "com.quavovel.common.state.UpdateUserInfoRequest";
    	} else {
    		className = att.getValue();
    	}
    	
    	return className;
    }

    /**
     * readTransportable
     *
     * readTransportable goes out and reads from the input stream and figures
     * out what class of object the ITransportable was sent.
     *
     *
     * @return ITransportable - the derived subclass
     * @throws IOException
     */
    public ITransportable readTransportable() throws IOException {
        String className = null;
        ITransportable postOp = null;
        Class c = null;
        Constructor con = null;

        try {
            Document responseDoc = builder.build(this);

            //if running @ DEBUG then convert the doc to string 
            //for logging
            Utils.logXML(responseDoc);

            Element message = responseDoc.getRootElement();

            className = getClassName(message.getAttribute("ClassName"));
            logger.debug("Received class: " + className);

            if (cl == null) {
                cl = getClass().getClassLoader();
            }//endif

            c = Class.forName(className, false, cl);
            if (!ITransportable.class.isAssignableFrom(c)) {
                logger.error("Received class is not transportable: " +
                                      className);
                throw new IOException("Not an ITransportable class: " +
                                      className);
            }//endif
            con = c.getConstructor();
            postOp = (ITransportable) con.newInstance();

            // For top level objects, there may be no "ClassName" attribute
            // Just unwrap Message object to _look_ like the former world
            if (message.getName().equals("Message")) {
                message = (Element) message.getChildren().get(0);
            }

            postOp.populate(message);
        } catch (ClassNotFoundException e) {
            logger.error("ClassNotFoundException creating Request: " +
                                  e.getMessage());
            logger.error("caught an exception", e);

            throw new IOException("ClassNotFoundException: " + e.getMessage());
        } catch (ExceptionInInitializerError e) {
            logger.error("ExceptionInInitializerError creating " +
                                  "Request: " + e.getMessage());
            logger.error("caught an exception", e);

            throw new IOException("ExceptionInInitializerError: " +
                                  e.getMessage());
        } catch (LinkageError e) {
            logger.error("LinkageError creating Request: " +
                                  e.getMessage());
            logger.error("caught an exception", e);

            throw new IOException("LinkageError: " + e.getMessage());
        } catch (IllegalAccessException e) {
            logger.error("IllegalAccessException: " +
                                  e.getMessage());
            logger.error("caught an exception", e);

            throw new IOException("IllegalAccessException: " +
                                  e.getMessage());
        } catch (InvocationTargetException e) {
            logger.error("InvocationTargetException: " +
                                  e.getMessage());
            logger.error("caught an exception", e);

            throw new IOException("InvocationTargetException: " +
                                  e.getMessage());
        } catch (NoSuchMethodException e) {
            logger.error("NoSuchMethodException: " +
                                  e.getMessage());
            logger.error("caught an exception", e);

            throw new IOException("NoSuchMethodException: " + e.getMessage());
        } catch (InstantiationException e) {
            logger.error("InstantiationException: " +
                                  e.getMessage());
            logger.error("caught an exception", e);

            throw new IOException("InstantiationException: " +
                                  e.getMessage());
        } catch (JDOMException e) {
            logger.error("JDOMException: " + e.getMessage());
            logger.error("caught an exception", e);

            throw new IOException("JDOMException: " + e.getMessage());
        } catch (NullPointerException e) {
            logger.error("caught an exception", e);
            logger.error("NullPointerException: " +
                                  e.getMessage());
            logger.error("caught an exception", e);

            throw new IOException("NullPointerException: " + e.getMessage());
        } catch (XMLParseException e) {
            logger.error("caught an exception", e);
            logger.error("XMLParseException: " +
                                  e.getMessage());
            logger.error("caught an exception", e);

            throw new IOException("XMLParseException: " + e.getMessage());
        }

        return postOp;
    }//end readTransportable
}//end class
