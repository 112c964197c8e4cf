/*
 * Maps retriever type names to class names read from an httpretrievers.xml file, then builds
 * retrievers from that map by reflection. One shared instance is created when the class is first
 * loaded. Both static getRetriever methods use it until setFactory swaps it. If the file is
 * missing or unreadable, or gives no valid entries, the map holds a built-in pair of types
 * instead. A lookup of an unknown type name, or one that fails with one of the caught reflective
 * exceptions, falls back to an IE6HttpRetriever constructed directly.
 */
package com.quavovel.http;

import com.quavovel.http.manager.TransactionState;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Creates HTTP retrievers by type.
 */
public class HttpRetrieverFactory {

    private static final Logger logger = Logger.getLogger(HttpRetrieverFactory.class.getName());

    /**
     * Built during class initialization, so the XML file is read once per loaded class unless
     * setFactory installs another instance.
     */
    private static HttpRetrieverFactory factory = new HttpRetrieverFactory();

    /**
     * Type name to fully qualified class name. Only the constructor fills it.
     */
    private HashMap<String, String> retrieverMap;

    public HttpRetrieverFactory() {
        retrieverMap = new HashMap<String, String>();
        String retrieverFileName = "httpretrievers.xml";

        try {
            DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
            // Do not resolve external entities or DTDs from the configuration file
            builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            builderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            DocumentBuilder parser = builderFactory.newDocumentBuilder();
            
            // The relative path resolves against the process working directory.
            Document document = parser.parse(new File("httpretrievers.xml"));

            NodeList retrievers = document.getElementsByTagName("retriever");
            for (int i = 0; i < retrievers.getLength(); i++) {
                Node retriever = retrievers.item(i);
                NamedNodeMap attributes = retriever.getAttributes();
                Node retrieverNameAttribute = attributes.getNamedItem("name");
                String retrieverName = retrieverNameAttribute.getNodeValue();
                Node retrieverClassAttribute = attributes.getNamedItem("class");
                String retrieverClass = retrieverClassAttribute.getNodeValue();

                // An entry with an empty name or class is logged and skipped, and the other
                // entries still load. A repeated name keeps the class of its last entry, because
                // put overwrites.
                if (retrieverName == null ||
                    retrieverName.length() == 0 ||
                    retrieverClass == null ||
                    retrieverClass.length() == 0) {
                    logger.error("httpretrievers.xml contains an invalid entry.");
                    continue;
                }

                retrieverMap.put(retrieverName, retrieverClass);
            }
        }
        catch (FileNotFoundException ex) {
            logger.debug("Unable to find the httpretrievers.xml file.");
        }
        catch (Exception ex) {
            logger.debug("Error reading httpretrievers.xml file.", ex);
            // Any other failure drops the entries already read, so a half-read file never becomes
            // the active map. The empty map then triggers the defaults below.
            retrieverMap.clear();
        }

        // Defaults apply only when nothing was loaded. Example: a file with one valid entry named
        // Foo leaves the map holding just Foo. A call to getRetriever(state) then takes the
        // not-found path in createRetriever, which still returns an IE6HttpRetriever.
        if (retrieverMap.size() == 0) {
            logger.info("No retrievers were loaded; defaulting to built in set.");
            retrieverMap.put("SimpleHttpRetriever",
                "com.quavovel.http.SimpleHttpRetriever");
            retrieverMap.put("IE6HttpRetriever",
                "com.quavovel.http.IE6HttpRetriever");
        }
    }

    /**
     * Gets a new HTTP retriever of the default type (IE6HttpRetriever).
     *
     * @param state The TransactionState for which to get and HTTP retriever.
     */
    public static HttpRetriever getRetriever(TransactionState state) {
        
        return factory.createRetriever("IE6HttpRetriever", state);
    }

    /**
     * Gets an HTTP retriever by type.
     *
     * @param type The type of HttpRetriever to construct.
     * @param state The TransactionState for which to get and HTTP retriever.
     */
    public static HttpRetriever getRetriever(String type,
        TransactionState state) {

        return factory.createRetriever(type, state);
    }

    protected HttpRetriever createRetriever(String type,
        TransactionState state) {
        HttpRetriever retriever = null;
        // A type that is not in the map skips reflection entirely.
        String classForType = retrieverMap.get(type);

        if (classForType != null) {
            try {
                Class retrieverClass = Class.forName(classForType);

                Class[] paramClasses = {
                    Class.forName("com.quavovel.http.manager.TransactionState")
                };
                // The target class needs a public constructor whose single parameter is a
                // TransactionState. getConstructor finds only public constructors, so any other
                // shape raises NoSuchMethodException and the fallback below is used.
                Constructor constructor = retrieverClass.getConstructor(
                    paramClasses);
                // An exception thrown inside that constructor arrives wrapped as
                // InvocationTargetException, and the fallback handles it too.
                retriever = (HttpRetriever)constructor.newInstance(state);

                return retriever;
            }
            catch (ClassNotFoundException ex) {
                logger.error("Cannot find class: " + classForType +
                             ": defaulting to IE6HttpRetriever");
            }
            catch (InstantiationException ex) {
                logger.error("Cannot instantiate class " + classForType +
                             ": defaulting to IE6HttpRetriever");
            }
            catch (InvocationTargetException ex) {
                logger.error("Cannot invoke constructor for " + classForType +
                             ": defaulting to IE6HttpRetriever");
            }
            catch (IllegalAccessException ex) {
                logger.error("Unable to access class " + classForType +
                             ": defaulting to IE6HttpRetriever");
            }
            catch (NoSuchMethodException ex) {
                logger.error("No appropriate constructor for class " +
                             classForType +
                             ": defaulting to IE6HttpRetriever");
            }
        }
        else {
            logger.error("Retriever type " + type + " not found.  " +
                "Defaulting to IE6HttpRetriever.");
        }

        // Always return an IE6HttpRetriever when there is a problem.  This
        // ensures that some kind of retriever will be returned every time and
        // we won't crash for a missing retriever.
        retriever = new IE6HttpRetriever(state);
        return retriever;
    }

    /**
     * Sets the retriever factory.
     */
    public static void setFactory(HttpRetrieverFactory newFactory) {
        // Replaces the instance behind both static getRetriever methods. Later calls use the new
        // factory's map and its createRetriever, which a subclass may override.
        factory = newFactory;
    }
}
