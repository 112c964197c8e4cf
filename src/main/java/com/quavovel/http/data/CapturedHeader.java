/*
 * Carries a set of HTTP header name/value pairs, tagged as request or response headers, to and
 * from XML. populate takes the kind from the root element's name and each pair from a child's name
 * and value attributes; toXML rebuilds the same shape and picks the root tag from the type.
 */
package com.quavovel.http.data;

import com.quavovel.common.include.ITransportable;
import com.quavovel.common.include.XMLParseException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Element;

public class CapturedHeader implements ITransportable {

    public static final String REQUEST_HEADERS = "RequestHeaders";
    public static final String RESPONSE_HEADERS = "ResponseHeaders";
    public static final String HEADER = "Header";
    public static final String NAME_ATTR = "name";
    public static final String VALUE_ATTR = "value";

    // 0 = request headers, 1 = response headers
    private int type;
    private Map<String, String> headerMap;

    public void populate(Element xml) throws XMLParseException {
        if(xml != null) {
            // The comparison ignores case, and any root name other than RequestHeaders, including
            // ResponseHeaders or an unrelated tag, yields 1.
            type = REQUEST_HEADERS.equalsIgnoreCase(xml.getName()) ? 0 : 1;

            List<Element> children = xml.getChildren();

            if(children != null) {
                // Keyed by header name, so a repeated name keeps only its last value, and the
                // output order follows the HashMap rather than the input.
                headerMap = new HashMap<String, String>();

                for(Element child : children) {
                    headerMap.put(child.getAttributeValue(NAME_ATTR), child.getAttributeValue(VALUE_ATTR));
                }
            }
        }
    }

    public Element toXML() {
        // Any type other than 0 is written as ResponseHeaders.
        Element el = new Element(type == 0 ? REQUEST_HEADERS : RESPONSE_HEADERS);

        if(headerMap != null) {
            for(String headerName : headerMap.keySet()) {
                Element header = new Element(HEADER);
                header.setAttribute(NAME_ATTR, headerName);
                header.setAttribute(VALUE_ATTR, headerMap.get(headerName));

                el.addContent(header);
            }
        }

        return el;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public Map<String, String> getHeaderMap() {
        return headerMap;
    }

    public void setHeaderMap(Map<String, String> headerMap) {
        this.headerMap = headerMap;
    }
}
