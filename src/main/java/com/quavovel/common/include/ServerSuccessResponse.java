/*
 * Response that carries a success message, stored as the successmessage attribute of a
 * ServerSuccessResponse element. When no message is given, the String constructors use a fixed
 * default text, and the Document constructor reads the message from the root element through
 * populate.
 */
package com.quavovel.common.include;

import org.apache.log4j.Logger;
import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;

public class ServerSuccessResponse extends Response
{
   static Logger logger = Logger.getLogger(ServerSuccessResponse.class.getName());

   private static final String myElementTag = "ServerSuccessResponse";

   private String SuccessMessage;

   public ServerSuccessResponse(String message)
   {
      // A null argument gets the same fixed default as the no-argument constructor, so getMessage
      // is non-null after either constructor.
      if (message != null) SuccessMessage = message;
      else
         SuccessMessage = "W0rX0rd";
   }

   public ServerSuccessResponse()
   {
      SuccessMessage = "W0rX0rd";
   }

   public ServerSuccessResponse(Document doc) throws XMLParseException
   {
      populate(doc.getRootElement());
   }

   public Element toXML()
   {
      Element element = new Element(myElementTag);

      element.setAttribute(new Attribute("successmessage", SuccessMessage));

      return element;
   }

   public void populate(Element element) throws XMLParseException
   {
      logger.warn("Building ServerSuccess from document");
      // A null element throws before anything is read, and an absent attribute throws as well, so
      // a call that completes always leaves a non-null message.
      if (element == null) throw new XMLParseException(
            "Could not find ServerSuccessResponse Element");
      SuccessMessage = element.getAttributeValue("successmessage");
      if (SuccessMessage == null) throw new XMLParseException(
            "Could not find successmessage Attribute");
      logger.info("ServerSuccessResponse successfully recomposed from document\n"
            + toString());
   }

   public String getMessage()
   {
      return SuccessMessage;
   }
}
