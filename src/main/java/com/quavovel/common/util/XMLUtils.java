package com.quavovel.common.util;

import com.quavovel.common.include.ITransportable;

import java.io.IOException;
import java.io.StringReader;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * Utility functions for doing common things in JDOM
 * 
 * 
 */
public class XMLUtils {
  static Logger logger = Logger.getLogger(XMLUtils.class.getName());
  /**
   * Retieve a boolean attribute from an XML element
   * 
   * @param xml
   * @param name
   * @return true if the attributeValue is "true", else false
   */
  public static boolean extractBoolean(Element xml, String name) {
    return XMLUtils.extractBoolean(xml, name, false);
  }
  
  /**
   * Retieve a boolean attribute from an XML element
   * 
   * @param xml
   * @param name
   * @param def the default value if the requested attribute is absent
   * @return the value of the attribute
   */
  public static boolean extractBoolean(Element xml, String name, boolean def) {
    String tf = XMLUtils.extractString(xml, name);
    return (tf != null) ? Boolean.valueOf(tf).booleanValue() : def;
  }

  /**
   * Retieve a string attribute from an XML element
   * 
   * @param xml
   * @param name
   * @return the value of the attribute, or null if absent
   */
  public static String extractString(Element xml, String name) {
    return XMLUtils.extractString(xml, name, null);
  }

  /**
   * Retrieve a string attribute from an XML element
   * 
   * @param xml
   * @param name
   * @param def the default value if the requested attribute is absent
   * @return the value of the attribute
   */
  public static String extractString(Element xml, String name, String def) {
    String attrStr;
    attrStr = xml.getAttributeValue(name);
    return (attrStr != null) ? attrStr : def;
  }

  public static float extractFloat(Element xml, String name) {
    return XMLUtils.extractFloat(xml, name, 0L);
  }

  public static float extractFloat(Element xml, String name, long def) {
    float rvalue = def;
    String attrStr;
    attrStr = xml.getAttributeValue(name);
    if (attrStr != null) {
      try {
        rvalue = Float.parseFloat(attrStr);
      } catch (NumberFormatException e) {
        logger.info(attrStr + " is not a float");
      }
    }
    return rvalue;
  }
  
  /**
   * Retrieve a long value from an XML attribute. If the xml is in the wrong fromat, it will be
   * logged, but otherwise ignored.
   * 
   * @param xml
   * @param name
   * @return 0 if attribute does not exist or cannot be parsed.
   */
  public static long extractLong(Element xml, String name) {
    return XMLUtils.extractLong(xml, name, 0L);
  }

  /**
   * Retrieve a long value from an XML attribute. If the xml is in the wrong fromat, it will be
   * logged, but otherwise ignored.
   * 
   * @param xml
   * @param name
   * @param def return a default value if the key is absent from the XML
   * @return def if attribute does not exist or cannot be parsed. Note
   *         that if the string is not parsable, but it is in floating-point format, the value
   *         returned is converted to an integer by truncation.
   */
  public static long extractLong(Element xml, String name, long def) {
    long rvalue = def;
    String attrStr;
    attrStr = xml.getAttributeValue(name);
    if (attrStr != null) {
      try {
        rvalue = Long.parseLong(attrStr);
      } catch (NumberFormatException e) {
        logger.info(attrStr + " is not a long");
        try {
          float f = Float.parseFloat(attrStr);
          rvalue = (long) f;
        } catch (NumberFormatException e2) {
          logger.info(attrStr + " is not a float, either");
        }
      }
    }
    return rvalue;
  }

  /**
   * Retrieve a int value from an XML attribute. If the xml is in the wrong fromat, it will be
   * logged, but otherwise ignored.
   * 
   * @param xml
   * @param name
   * @return 0 if attribute does not exist or cannot be parsed.
   */
  public static int extractInt(Element xml, String name) {
    return XMLUtils.extractInt(xml, name, 0);
  }

  /**
   * Retrieve a int value from an XML attribute. If the xml is in the wrong fromat, it will be
   * logged, but otherwise ignored.
   * 
   * @param xml
   * @param name
   * @param def return a default value if the key is absent from the XML
   * @return def if attribute does not exist or cannot be parsed. Note
   *         that if the string is not parsable, but it is in floating-point format, the value
   *         returned is converted to an integer by truncation.
   */
  public static int extractInt(Element xml, String name, int def) {
    int rvalue = def;
    String attrStr;
    attrStr = xml.getAttributeValue(name);
    if (attrStr != null) {
      try {
        rvalue = Integer.parseInt(attrStr);
      } catch (NumberFormatException e) {
        logger.info(attrStr + " is not a long");
        try {
          float f = Float.parseFloat(attrStr);
          rvalue = (int) f;
        } catch (NumberFormatException e2) {
          logger.info(attrStr + " is not a float, either");
        }
      }
    }
    return rvalue;
  }

  /**
   * Add a string-valued attribute to the XML element.
   * 
   * @param xml
   * @param name
   * @param val
   */
  public static void addStringAttribute(Element xml, String name, String val) {
    if (val == null) {
      val = "";
    }
    xml.setAttribute(name, val);
  }
  
  /**
   * Add a long-valued attribute to the XML element.
   * 
   * @param xml
   * @param name
   * @param val
   */
  public static void addLongAttribute(Element xml, String name, long val) {
    XMLUtils.addStringAttribute(xml, name, Long.toString(val));
  }
  
  /**
   * Add an integer-valued attribute to the XML element.
   * 
   * @param xml
   * @param name
   * @param val
   */
  public static void addIntAttribute(Element xml, String name, int val) {
    XMLUtils.addStringAttribute(xml, name, Integer.toString(val));
  }

  /**
   * Add a boolean-valued attribute to the XML element.
   * 
   * @param xml
   * @param name
   * @param val
   */
  public static void addBooleanAttribute(Element xml, String name, boolean val) {
    XMLUtils.addStringAttribute(xml, name, val ? "true" : "false");
  }
  
  /**
   * Serialize a list of transportables as XML and add them as children to the given XML element.
   * 
   * @param xml
   * @param transportables
   */
  public static void addTransportables(Element xml, List<? extends ITransportable> transportables) {
    for (ITransportable t : transportables) {
      try {
        xml.addContent(t.toXML());
      } catch (Exception e) {
        logger.fatal("Item in list is not a transportable", e);
      }
    }
  }

  public static Element getOneChildByName(Element inputEl, String childName) {
    for (Iterator it = inputEl.getChildren().listIterator(); it.hasNext();) {
      Element el = (Element) it.next();
      if (el.getName().equals(childName)) {
        return el;
      }
    }
    return null;
  }

  @GomezPublicApi
  public static Document buildXMLDocument(String xmlText) {
    Document rvalue = null;
    try {
      SAXBuilder builder = new SAXBuilder();
      // Never resolve external entities or DTDs
      builder.setEntityResolver(new EntityResolver() {
        public InputSource resolveEntity(String publicId, String systemId) {
          return new InputSource(new StringReader(""));
        }
      });
      rvalue = builder.build(new StringReader(xmlText));
    } catch (JDOMException e) {
      logger.info("Failed to build XML document", e);
    } catch (IOException e) {
      logger.info("Failed to build XML document", e);
    }
    return rvalue;
  }
  
  public static Document readXMLFile(String fileName) {
    Document rvalue = null;
    String xmlText = Utils.readFile(fileName);
    if (xmlText != null) {
      rvalue = buildXMLDocument(xmlText);
    }
    return rvalue;
  }
}
