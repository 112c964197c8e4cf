/*
 * Contract for objects that convert to and from a JDOM Element.
 */
package com.quavovel.common.include;

import org.jdom.Element;

public interface ITransportable
{
   public void populate(Element ele) throws XMLParseException;
   
   public Element toXML();
}
