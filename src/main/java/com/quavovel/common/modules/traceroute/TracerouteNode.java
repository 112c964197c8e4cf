/*
 * Holds one traceroute hop (address and average ping time) and converts it to and from a
 * TracerouteNode element with addr and avgPing attributes.
 */
package com.quavovel.common.modules.traceroute;

import com.quavovel.common.include.ITransportable;
import com.quavovel.common.include.XMLParseException;

import org.jdom.Element;

public class TracerouteNode implements ITransportable {

    public static final String ROOT_TAG = "TracerouteNode";
    public String ipaddr;
    public double avgPingTime;

    public TracerouteNode() {
    }

    public TracerouteNode(String ipaddr, double avgPingTime) {
        this.ipaddr = ipaddr;
        this.avgPingTime = avgPingTime;
    }

    /**
     * The tag check ignores case; a missing avgPing makes parseDouble throw NullPointerException,
     * and non-numeric text NumberFormatException, neither wrapped in XMLParseException.
     */
    public void populate(Element xml) throws XMLParseException {
        if (!xml.getName().equalsIgnoreCase(ROOT_TAG))
            throw new XMLParseException("Populating TracerouteNode with invalid element: " + xml.getName());
        ipaddr = xml.getAttributeValue("addr");
        avgPingTime = Double.parseDouble(xml.getAttributeValue("avgPing"));
    }

    public Element toXML() {
        Element root = new Element(ROOT_TAG);
        root.setAttribute("addr", ipaddr);
        // populate reads this back with parseDouble, so a value such as 12.5 round-trips exactly.
        root.setAttribute("avgPing", Double.toString(avgPingTime));
        return root;
    }

    public String toString() {
        return ipaddr + ", avgPingtime: " + avgPingTime;
    }
}
