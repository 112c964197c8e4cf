package com.quavovel.project.peerreview;

import com.quavovel.common.include.Response;
import com.quavovel.common.include.XMLParseException;
import com.quavovel.common.util.Utils;

import org.jdom.Element;

/**
 * An instruction from PeerReview that's back when we start polling for work and there's not
 * anything available yet.
 */
public class PauseResponse extends Response {
   protected String ROOT_TAG = "PauseResponse";

   private long myInterval;

   public PauseResponse(long interval) {
      myInterval = interval;
   }

   public PauseResponse() {
   }

   public void populate(Element xml) throws XMLParseException
   {
     myInterval = Long.parseLong(xml.getTextTrim());
   }

   public long getInterval() { return myInterval; }

   public Element toXML() {
      Element pause = new Element(ROOT_TAG);
      pause.addContent(Long.toString(myInterval));
      return pause;
   }

   public String  toString()
   {
      return Utils.toString(toXML());
   }

} // class
