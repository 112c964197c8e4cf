/*
 * Holds a redirect target as a page ID and an object ID, and converts it to and from an XML
 * element that stores both as attributes. Both IDs stay 0 after the no-argument constructor until
 * populate fills them.
 */
package com.quavovel.http.data;

import com.quavovel.common.include.ITransportable;
import com.quavovel.common.include.XMLParseException;
import com.quavovel.common.util.XMLUtils;

import org.jdom.Element;

public class RedirectMapping implements ITransportable {

    public static final String ROOT_TAG = "RedirectMapping";
    public static final String REDIRECT_PAGE_ID = "redirectPageID";
    public static final String REDIRECT_OBJ_ID = "redirectObjID";

    private int redirectPageID;
    private int redirectObjID;

    public int getTargetPageID() {
        return redirectPageID;
    }

    public int getTargetObjID() {
        return redirectObjID;
    }

    public RedirectMapping(int pid, int roi) {
        redirectPageID = pid;
        redirectObjID = roi;
    }

    public RedirectMapping() {
    }

    /**
     * Reads the same field as getTargetObjID, so both getters always agree.
     */
    public int getRedirectObjectID() {
        return redirectObjID;
    }

    /**
     * Passes 0 as the fallback for each ID. The attribute names match the ones toXML writes, so a
     * round trip keeps both values.
     */
    public void populate(Element xml) throws XMLParseException {
        redirectPageID = XMLUtils.extractInt(xml, REDIRECT_PAGE_ID, 0);
        redirectObjID = XMLUtils.extractInt(xml, REDIRECT_OBJ_ID, 0);
    }

    public Element toXML() {
        Element rvalue = new Element(ROOT_TAG);
        rvalue.setAttribute(REDIRECT_PAGE_ID, Integer.toString(redirectPageID));
        rvalue.setAttribute(REDIRECT_OBJ_ID, Integer.toString(redirectObjID));
        return rvalue;
    }
}
