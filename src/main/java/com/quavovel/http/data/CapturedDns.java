/*
 * Holds a list of captured DNS strings and converts it to and from a JDOM element: populate reads
 * the trimmed text of each child, and toXML writes each entry back as a DNS child under a
 * CapturedDNS root.
 */
package com.quavovel.http.data;

import com.quavovel.common.include.ITransportable;
import com.quavovel.common.include.XMLParseException;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

public class CapturedDns implements ITransportable {
    public static final String ROOT_TAG = "CapturedDNS";
    public static final String DNS = "DNS";

    private List<String> dnsList;

    /**
     * A null element leaves the existing list untouched; otherwise the list is replaced, and child
     * element names are not checked.
     */
    public void populate(Element xml) throws XMLParseException {
        if(xml != null) {
            dnsList = new ArrayList<String>();

            List<Element> children = xml.getChildren();

            if(children != null) {
                for(Element child : children) {
                    dnsList.add(child.getTextTrim());
                }
            }
        }
    }

    public Element toXML() {
        Element el = new Element(ROOT_TAG);
        
        if(dnsList != null) {
            for(String dns : dnsList) {
                el.addContent(new Element(DNS).setText(dns));
            }
        }

        return el;
    }

    public List<String> getDnsList() {
        return dnsList;
    }

    public void setDnsList(List<String> dnsList) {
        this.dnsList = dnsList;
    }
}
