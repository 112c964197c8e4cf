/*
 * Base response whose defaults report success, produce no XML and ignore send failures, and whose
 * getRootTag returns the runtime class's simple name.
 */
package com.quavovel.common.include;

import org.jdom.Element;

public class Response implements ITransportable
{
   protected String ROOT_TAG = "GenericResponse";
   
   public Response()
   {
   }
   
   public boolean processResponse()
   {
      return true;
   }
   
   public Element toXML()
   {
      return null;
   }
   public void populate( Element ele) throws XMLParseException
   {
   }

   public String getRootTag()
   {
      String myClassName = this.getClass().getName();
      return myClassName.substring(myClassName.lastIndexOf('.') + 1);
   }
   
   public void failedToSendResponse(Exception e)
   {   
   }
}
