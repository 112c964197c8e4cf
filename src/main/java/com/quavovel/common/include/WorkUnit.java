/*
 * Marks a unit of work that travels as a JDOM Element.
 */
package com.quavovel.common.include;

import org.jdom.Element;

public interface WorkUnit extends ITransportable
{
   public void populate(Element thisElement) throws XMLParseException;
   
   public Element toXML();
}
