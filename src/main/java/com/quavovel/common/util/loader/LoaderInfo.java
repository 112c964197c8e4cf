/*
 * Holds a loader's class name, remote location and file name, and converts them to and from a
 * loaderinfo XML element with three attributes. An instance is built from the three strings or
 * from an element handed to populate. toXML writes the same attribute names that populate reads,
 * so its output can rebuild the same fields.
 */
package com.quavovel.common.util.loader;

import com.quavovel.common.include.XMLParseException;
import com.quavovel.common.state.State;

import org.apache.log4j.Logger;
import org.jdom.Element;

/**
 * Contains information about a loader. This information is used to determine
 * which loader to load, from where and with what name
 * 
 */

public class LoaderInfo implements State
{
   static Logger logger = Logger.getLogger(LoaderInfo.class.getName());
   public static final String ROOT_TAG = "loaderinfo";
   private String remoteLocation;
   private String className;
   private String fileName;

   public LoaderInfo(String className, String remoteLocation, String fileName)
   {
      this.className = className;
      this.remoteLocation = remoteLocation;
      this.fileName = fileName;
   }

   /**
    * Recreate from XML
    * 
    * @param loaderinfo
    */
   public LoaderInfo(Element loaderinfo)
   {
      // Only XMLParseException is caught here, so on it the object is still created, with its
      // fields possibly left null.
      try
      {
         populate(loaderinfo);
      }
      catch(XMLParseException e)
      {
         logger.error("Error parsing machine info: " + e.getMessage());
      }
   }

   /**
    * @return String Returns the remoteLocation.
    */
   public String getRemoteLocation()
   {
      return remoteLocation;
   }

   /**
    * @return String Returns the className.
    */
   public String getClassName()
   {
      return className;
   }

   public String getFileName()
   {
      return fileName;
   }
   
   public String getRootTag()
   {
      return ROOT_TAG;
   }

   @Override
   public void populate(Element xml) throws XMLParseException
   {
      // A null element leaves every field as it was.
      if (xml != null)
      {
         // JDOM's getAttribute returns null for an absent attribute, so a missing one ends in a
         // NullPointerException from getValue, which the element constructor does not catch.
         remoteLocation = xml.getAttribute("remotelocation").getValue();
         className = xml.getAttribute("classname").getValue();
         fileName = xml.getAttribute("filename").getValue();
      }
      
   }

   public Element toXML()
   {
      Element loaderinfo = new Element(ROOT_TAG);
      loaderinfo.setAttribute("remotelocation", getRemoteLocation());
      loaderinfo.setAttribute("classname", getClassName());
      loaderinfo.setAttribute("filename", getFileName());
      return loaderinfo;
   }

   @Override
   public String toString()
   {
      return "{" + "remotelocation=" + remoteLocation + ", " + "filename="
            + fileName + ", " + "classname=" + className + "}";
   }

}
