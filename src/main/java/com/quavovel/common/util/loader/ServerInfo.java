package com.quavovel.common.util.loader;

import com.quavovel.common.include.XMLParseException;
import com.quavovel.common.state.State;

import org.apache.log4j.Logger;
import org.jdom.Element;

/**
 * Location and port of the server that serves a loader.
 */
public class ServerInfo implements State
{
   static Logger logger = Logger.getLogger(ServerInfo.class.getName());
   public static final String ROOT_TAG = "serverinfo";
   
   private String serverLocation;
   private int serverPort;

   /**
    * Basic Constructor
    */
   public ServerInfo()
   {

   }

   /**
    * Recreate from XML
    * 
    * @param in
    */
   public ServerInfo(Element in)
   {
      try
      {
         populate(in);
      }
      catch(XMLParseException e)
      {
         logger.error("Error parsing machine info: " + e.getMessage());
      }
   }

   @Override
   public void populate(Element xml) throws XMLParseException
   {
      if (xml != null)
      {
         this.serverLocation = xml.getAttributeValue("location");
         this.serverPort = Integer.parseInt(xml.getAttributeValue("port"));
      }
   }

   /**
    * @param serverLocation String containing the url
    * @param serverPort int representing a port
    */
   public ServerInfo(String serverLocation, int serverPort)
   {
      this.serverLocation = serverLocation;
      this.serverPort = serverPort;
   }

   /**
    * @return String Returns the serverLocation.
    */
   public String getServerLocation()
   {
      return serverLocation;
   }

   /**
    * @return int Returns the serverPort.
    */
   public int getServerPort()
   {
      return serverPort;
   }

   public Element toXML()
   {
      Element root = new Element(ROOT_TAG);
      root.setAttribute("location", this.serverLocation);
      root.setAttribute("port", Integer.toString(this.serverPort));
      return root;
   }

   public String getRootTag()
   {
      return ROOT_TAG;
   }
   
   @Override
   public String toString() {
       return ("ServerInfo: {" + 
               "location=" + serverLocation +", " + 
               "port=" + serverPort + "}");
   }
}
