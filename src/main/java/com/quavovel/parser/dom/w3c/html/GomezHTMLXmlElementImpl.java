/*
 * Gives an inline XML element an MSXMLDocument parsed from its inner HTML, through which callers
 * reach the XML's document element.
 */
package com.quavovel.parser.dom.w3c.html;

import com.quavovel.parser.dom.ms.MSXMLDocument;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class GomezHTMLXmlElementImpl extends GomezHTMLElementImpl {

    private MSXMLDocument xml = null;

    public GomezHTMLXmlElementImpl(Document doc, String tag) {
        super(doc, tag);
    }

    public Element getDocumentElement() {
        return getXMLDocument().getDocumentElement();
    }

    /**
     * Built on the first call and then reused; later edits to the inner HTML are not parsed again.
     */
    public synchronized MSXMLDocument getXMLDocument() {
        if (xml == null) {
            xml = new MSXMLDocument(getParentWindow());
            xml.loadXML(getInnerHTML());
        }
        return xml;
    }
}
