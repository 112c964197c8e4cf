/*
 * Static helpers for the HTML DOM: they write an element subtree as an indented outline to the
 * trace log, recognize JavaScript property names that begin with digits, build a URL from its
 * parts, and turn null strings into empty ones. printNode fills a buffer through nodeToBuffer,
 * which recurses into each element child one level deeper.
 */
package com.quavovel.parser.dom;

import com.quavovel.common.util.Utils;
import com.quavovel.parser.dom.w3c.GomezNodeImpl;
import com.quavovel.parser.dom.w3c.GomezTextImpl;
import com.quavovel.parser.dom.w3c.html.GomezHTMLElementImpl;

import java.net.MalformedURLException;
import java.net.URL;

import org.apache.log4j.Logger;

public class DOMUtils {
    
    protected static final Logger logger = Logger.getLogger(DOMUtils.class.getName());
    
    public static void printNode(GomezHTMLElementImpl el) {
        if (el == null) {
            logger.trace("null node");
            return;
        }
        // The outline is built before the trace-level check, so the subtree walk runs even when
        // the result is not logged.
        StringBuffer sb = new StringBuffer();
        nodeToBuffer(el, 0, sb);
        if (logger.isTraceEnabled()) {
            logger.trace("Printing Node:");
            logger.trace(sb.toString());
        }
    }
    
    
    public static void nodeToBuffer(GomezHTMLElementImpl el, int depth, StringBuffer sb) {
        String id = el.getId();
        String cl = el.getClassName();
        String name = el.getAttribute("name");

        sb.append("\n");
        for (int i = 0; i < depth; i++) {
            sb.append(" ");
        }
        sb.append(el.getTagName());

        if (id != null && !id.equals("")) {
            sb.append(" id='" + id + "'");
        }
        if (cl != null && !cl.equals("")) {
            sb.append(" class='" + cl + "'");
        }
        if (name != null && !name.equals("")) {
            sb.append(" name='" + name + "'");
        }
        // The hash code in brackets tells apart elements that have the same tag and attributes.
        sb.append(" [");
        sb.append(el.hashCode());
        sb.append("]");

        // Only text and HTML element children show up in the outline; any other node type is
        // passed over.
        for (int i = 0; i < el.getChildNodes().getLength(); i++) {
            GomezNodeImpl node = (GomezNodeImpl) el.getChildNodes().item(i);
            if (node instanceof GomezTextImpl) {
                sb.append("\n");
                for (int j = 0; j < depth + 1; j++) {
                    sb.append(" ");
                }
                sb.append(" #text");
                // Text content is added only at trace level, after passing through Utils.truncate
                // with a limit of 40.
                if (logger.isTraceEnabled()) {
                    sb.append(" \"");
                    String text = ((GomezTextImpl) node).getData();
                    sb.append(Utils.truncate(text == null ? "" : text, 40));
                    sb.append("\"");
                }
            } else if (node instanceof GomezHTMLElementImpl) {
                nodeToBuffer((GomezHTMLElementImpl) node, depth + 1, sb);
            }
        }
    }
    

    // Sometimes, Javascript uses a single integer or period to request a property of form.
    // This method returns true if this is the case
    //
    public static boolean isNumberString(String name) {
        // The name is checked only up to its first period. For example, "3.length" is cut to "3"
        // and passes, and ".5" is rejected here. An empty string passes, because the digit loop
        // never runs.
        if (name.startsWith("."))
            return false;
        int idx = -1;
        if ((idx = name.indexOf(".")) != -1) {
            name = name.substring(0, idx);
        }
        for (int i = 0; i < name.length(); i++) {
            if (!Character.isDigit(name.charAt(i)))
                return false;
        }
        return true;
    }

    /**
     * Parses the part before the first period, so "12.x" gives 12. Text that cannot be parsed,
     * such as "abc", gives -1. A leading minus sign still parses, so "-4" gives -4.
     */
    public static int getIntegerFromName(String name) {
        int idx = -1;
        if ((idx = name.indexOf(".")) != -1) {
            name = name.substring(0, idx);
        }
        try {
            return Integer.parseInt(name);
        } catch (NumberFormatException nfe) {
            return -1;
        }
    }

   
    // Convert all portions one by one into a URL
    public static URL composeURL(String protocol, String host, int port, String path, String search, String ref) {
        URL rvalue = null;
        StringBuilder sb = new StringBuilder();
        sb.append(protocol);
        sb.append("://");
        sb.append(host);
        if (port != 80 && port != -1) {
            sb.append(":");
            sb.append(port);
        }
        // The path goes straight after the host or port, so it needs its own leading slash.
        sb.append(path);
        if (search != null) {
            sb.append("?");
            sb.append(search);
        }
        if (ref != null) {
            sb.append("#");
            sb.append(ref);
        }
        try {
            logger.trace("Building url around " +
                    protocol + "::" + host + "::" + port + "::" +
                    path + "::" + search + "::" + ref);
            rvalue = new URL(sb.toString());
        } catch (MalformedURLException e) {
            // On a malformed result the error is logged and null is returned.
            logger.fatal("Failed to build URL", e);
        }
        return rvalue;
    }
    
    public static String getStringValue(String value) {
        return value != null ? value : "";
    }



}
