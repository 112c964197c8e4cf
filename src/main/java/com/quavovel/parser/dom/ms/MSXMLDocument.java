/*
 * XML document for scripts. loadXML keeps the raw text and parses it into this document, and load
 * fetches a URL through an XHR. setReadyState, hidden from scripts by @NOJS, parses the response
 * once the state reaches 4 and then runs the script's onreadystatechange. XPath queries run
 * through XPathAPI, starting from this document or from any XMLElement it creates.
 */
package com.quavovel.parser.dom.ms;

import com.quavovel.parser.dom.w3c.GomezDocumentImpl;
import com.quavovel.parser.dom.w3c.GomezElementImpl;
import com.quavovel.parser.dom.w3c.GomezNodeListImpl;
import com.quavovel.parser.dom.w3c.html.GomezHTMLElementImpl;
import com.quavovel.parser.dom.w3c.html.NekoHtmlSaxParser;
import com.quavovel.parser.dom.w3c.html.Window;
import com.quavovel.parser.js.JavascriptExecutionException;
import com.quavovel.parser.js.JavascriptExecutor;

import org.apache.log4j.Logger;
import org.apache.xpath.XPathAPI;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NOJS;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.traversal.NodeIterator;

public class MSXMLDocument extends GomezDocumentImpl {

    private static Logger logger = Logger.getLogger(MSXMLDocument.class);
    
    /**
     * Raw text from the last loadXML call; getXml returns it with CRLF appended.
     */
    private String xmlBody;
    
    private Window window;
    
    /**
     * Only stored and returned; load does not read it, so loading takes the same path either way.
     */
    private boolean async = true;
    
    /**
     * Null until load runs; while null, getReadyState reports 4 as if complete.
     */
    private XHR xhr = null;

    private Function onreadystatechange;

    public MSXMLDocument(Window w) {
        window = w;
    }

    @Override
    public GomezElementImpl createElement(String tagName) throws DOMException {
        // Returns XMLElement so that created elements also offer selectNodes, selectSingleNode,
        // getText and getXml.
        return new XMLElement(this,tagName);
    }

    public void abort() { 
        // TODO
    }

    public String getXml() {
        return xmlBody + "\r\n";
    }

    public void loadXML(String xml) {
        if (logger.isDebugEnabled()) {
            logger.debug("loadXML: " + xml);
        }
        this.xmlBody = xml;
        // Parses the stored text with this document passed as the parser's target.
        NekoHtmlSaxParser parser = new NekoHtmlSaxParser(this, this, true);
        parser.parse(xmlBody);
    }

    public void load(String url) {
        // Each load call creates a new XHR and replaces the previous one, so readyState and the
        // response text follow the latest request.
        xhr = new XHR(window, this);
        xhr.open("GET", url);
        xhr.send();
    }
    
    public boolean getAsync() { 
        return async;
    }

    public void setAsync(boolean _async) {
        this.async = _async;
    }

    public int getReadyState() {
        return xhr != null ? xhr.getReadystate() : 4;
    }
    
    public void setOnreadystatechange(Function func) {
        logger.info("Setting onreadystatechange to " + func);
        this.onreadystatechange = func;
    } 
    
    public Function getOnreadystatechange() {
        logger.info("Getting onreadystatechange: " + this.onreadystatechange);
        return this.onreadystatechange;
    }
    
    @NOJS 
    public void setReadyState(int readyState) {
        logger.info("Ready state changed to " + readyState);
        // At state 4 the response text is parsed before the handler runs, so the handler sees the
        // loaded tree. This needs load to have set xhr first.
        if (readyState == 4) {
            this.loadXML(xhr.getResponsetext());
        }
        if (onreadystatechange != null) {
            try {
                // Handler errors are dropped here, so a failing script callback never reaches the
                // code that reported the state change.
                JavascriptExecutor.execute(window, this, onreadystatechange);
            } catch (JavascriptExecutionException e) {
                // Swallow
            }
        }
    }
    
    public Node selectSingleNode(String xpath) {
        return selectSingleNode(this, xpath);
    }

    public NodeList selectNodes(String xpath) {
        return selectNodes(this, xpath);
    }

    /**
     * Static so that XMLElement can run the same query from itself; any exception is logged and
     * null is returned, the same result as no match.
     */
    protected static Node selectSingleNode(Node start, String xpath) {
        try {
            Node result = XPathAPI.selectSingleNode(start, xpath);
            logger.info("Got result: " + result);
            return result;
        } catch (Exception e) {
            logger.error("Failed to handle selectSingleNode: " + xpath, e);
        }
        return null;
    }

    /**
     * Copies each node from the XPath iterator into a new GomezNodeListImpl; on any exception the
     * result is null rather than an empty list.
     */
    protected static NodeList selectNodes(Node start, String xpath) {
        try {
            NodeIterator result = XPathAPI.selectNodeIterator(start, xpath);
            logger.info("Got result: " + result);
            GomezNodeListImpl gnl = new GomezNodeListImpl();
            Node n = null;
            while ((n = result.nextNode()) != null) {
                gnl.addNode(n);
            }
            return gnl;
        } catch (Exception e) {
            logger.error("Failed to handle selectSingleNode: " + xpath, e);
        }        
        return null;
    }
    
    /**
     * TODO: Really properly implement so that the error code captured is listed
     */
    public XMLParseError getParseError() {
        return new XMLParseError();
    }
    
    public static class XMLParseError {
        public int getErrorCode() {
            return 0;
        }    
    }

    public void setProperty(String name, String value) {
        // TODO
    }
    
    /**
     * Inner, non-static class, so that getXml can reach the enclosing document's window.
     */
    public class XMLElement extends GomezElementImpl {

        public XMLElement(Document doc, String name) {
            super(doc, name);
        }

        public Node selectSingleNode(String xpath) {
            return MSXMLDocument.selectSingleNode(this, xpath);
        }

        public NodeList selectNodes(String xpath) {
            return MSXMLDocument.selectNodes(this, xpath);
        }

        public String getText() {
            return GomezHTMLElementImpl.getInnerText(this, null);
        }
        
        /**
         * Builds a separate MSXMLDocument on the same window from this element's inner HTML, so
         * each call returns a new object.
         */
        public MSXMLDocument getXml() {
            MSXMLDocument xmlDoc = new MSXMLDocument(MSXMLDocument.this.window);
            xmlDoc.loadXML(GomezHTMLElementImpl.getInnerHTML(this, null));
            return xmlDoc;
        }

    }
}
