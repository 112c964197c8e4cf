/*
 * Base request for the transport layer. By default processRequest reports success, hasResponse is
 * true, getResponse returns null and there is no XML form, so subclasses override these.
 */
package com.quavovel.common.include;

import org.jdom.Element;

public class Request implements ITransportable
{
   
   protected String ROOT_TAG = "GenericRequest";
   
   public static final int NORM_PRIORITY = 1;
   public static final int HIGH_PRIORITY = 2;
   
   private int priority = NORM_PRIORITY;
   protected String sourceIP = null;
   
   
   public Request()
   {
   }
   
   public boolean processRequest()
   {
      return true;
   }
   
   public boolean hasResponse()
   {
      return true;
   }
   
   public Response getResponse()
   {
      return null;
   }
   
   public Element toXML()
   {
      return null;
   }
   public void populate( Element ele) throws XMLParseException
   {
   }
   /**
    * Keeps the text after the last dot, so com.quavovel.common.include.Request gives "Request",
    * and a class with no package keeps its whole name.
    */
   public String getRootTag()
   {
      String myClassName = this.getClass().getName();
      return myClassName.substring(myClassName.lastIndexOf('.') + 1);
   }
   
   public int getPriority()
   {
      return this.priority;
   }
   
   /**
    * Stores any int, with no check against NORM_PRIORITY or HIGH_PRIORITY.
    */
   public void setPriority(int pri)
   {
      this.priority = pri;
   }
   
   public String getSourceIP()
   {
      return this.sourceIP;
   }
   
   public void setSourceIP(String ip)
   {
      this.sourceIP = ip;
   }
}
