/*
 * Response that carries an error message, stored as the errormessage attribute of a
 * ServerErrorRequest element. The String constructors fall back to "UnknownError", and the
 * Document constructor reads the message from the root element through populate.
 */
package com.quavovel.common.include;

import org.apache.log4j.Logger;
import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;

public class ServerErrorResponse extends Response
{
   static Logger logger = Logger.getLogger(ServerErrorResponse.class.getName());

   private static final String myElementTag = "ServerErrorRequest";

   private String ErrorMessage;

   public ServerErrorResponse(String message)
   {
      // A null argument becomes "UnknownError", so both String-based constructors leave getMessage
      // non-null.
      if (message != null) ErrorMessage = message;
      else
         ErrorMessage = "UnknownError";
   }

   public ServerErrorResponse()
   {
      ErrorMessage = "UnknownError";
   }

   public ServerErrorResponse(Document doc) throws XMLParseException
   {
      populate(doc.getRootElement());
   }

   public Element toXML()
   {
      Element element = new Element(myElementTag);

      element.setAttribute(new Attribute("errormessage", ErrorMessage));

      return element;
   }

   public void populate(Element element) throws XMLParseException
   {
      logger.warn("Building ServerError from document");
      // A null element throws before anything is read, and an absent attribute throws as well, so
      // a call that completes always leaves a non-null message.
      if (element == null) throw new XMLParseException(
            "Could not find ServerErrorRequest Element");
      ErrorMessage = element.getAttributeValue("errormessage");
      if (ErrorMessage == null) throw new XMLParseException(
            "Could not find errormessage Attribute");
      logger.info("ServerErrorResponse successfully recomposed from document\n"
            + toString());
   }

   public String getMessage()
   {
      return ErrorMessage;
   }
}
