package com.quavovel.parser.dom.w3c.html;

import com.quavovel.parser.dom.w3c.GomezDocumentImpl;
import com.quavovel.parser.dom.w3c.GomezElementImpl;
import com.quavovel.parser.dom.w3c.GomezNodeImpl;
import com.quavovel.parser.dom.w3c.W3cUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.HashSet;

import org.apache.log4j.Logger;
import org.apache.xerces.parsers.AbstractSAXParser;
import org.apache.xerces.xni.Augmentations;
import org.apache.xerces.xni.QName;
import org.apache.xerces.xni.XMLAttributes;
import org.apache.xerces.xni.XMLString;
import org.apache.xerces.xni.XNIException;
import org.apache.xerces.xni.parser.XMLInputSource;
import org.cyberneko.html.HTMLConfiguration;
import org.cyberneko.html.HTMLScanner;
import org.cyberneko.html.HTMLTagBalancer;
import org.w3c.dom.Attr;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * SAX handler that builds nodes straight into a given root and tracks the open element in current.
 * Tag balancing is off in the configuration, so this class closes elements itself and repairs some
 * markup: missing TBODY/TR, nested forms, and implicit LI/OPTION ends.
 */
public class NekoHtmlSaxParser extends AbstractSAXParser {
    protected static final Logger logger = Logger.getLogger(NekoHtmlSaxParser.class);

    private GomezDocumentImpl document = null;
    private GomezNodeImpl previous, current;
    private boolean notifyDomReady = false;
    
    /**
     * While false, every trace call guarded by it is skipped.
     */
    private static final boolean TRACE_NODES = false;

    private GomezHTMLFormElementImpl topOpenForm = null;
    
    // IFRAME, FRAME, NOFRAMES are 'raw' elements...
    private static final HashSet<String> NODES_WITHOUT_CHILDREN_OR_TEXT = new HashSet<String>(7);
    /**
     * Node names are matched as stored, in upper case. Every name in the set above is also copied
     * in here.
     */
    private static final HashSet<String> NODES_WITHOUT_CHILDREN = new HashSet<String>(21);
    
    static {
    	NODES_WITHOUT_CHILDREN_OR_TEXT.add("BR");
    	NODES_WITHOUT_CHILDREN_OR_TEXT.add("BASE");
    	NODES_WITHOUT_CHILDREN_OR_TEXT.add("HR");
    	NODES_WITHOUT_CHILDREN_OR_TEXT.add("IMG");
    	NODES_WITHOUT_CHILDREN_OR_TEXT.add("INPUT");
    	NODES_WITHOUT_CHILDREN_OR_TEXT.add("LINK");
    	NODES_WITHOUT_CHILDREN_OR_TEXT.add("META");
    	NODES_WITHOUT_CHILDREN_OR_TEXT.add("PARAM");
    	
    	NODES_WITHOUT_CHILDREN.add("APPLET");
    	NODES_WITHOUT_CHILDREN.add("AREA");
    	NODES_WITHOUT_CHILDREN.add("BGSOUND");
    	NODES_WITHOUT_CHILDREN.add("COL");
    	NODES_WITHOUT_CHILDREN.add("COMMENT");
    	NODES_WITHOUT_CHILDREN.add("ISINDEX");
    	NODES_WITHOUT_CHILDREN.add("NEXTID");
    	NODES_WITHOUT_CHILDREN.add("SCRIPT");
    	NODES_WITHOUT_CHILDREN.add("STYLE");
    	NODES_WITHOUT_CHILDREN.add("WBR");
    	
    	NODES_WITHOUT_CHILDREN.add("IFRAME");
    	NODES_WITHOUT_CHILDREN.add("FRAME");
    	NODES_WITHOUT_CHILDREN.add("NOFRAMES");
    	NODES_WITHOUT_CHILDREN.add("NOSCRIPT");
    	NODES_WITHOUT_CHILDREN.add("TITLE");
    	
    	// Keeps the rule that forbidding text also forbids children.
    	for (String s : NODES_WITHOUT_CHILDREN_OR_TEXT) {
    		NODES_WITHOUT_CHILDREN.add(s);
    	}
    }
    
    /**
     * Default Parser Constructor
     * 
     * @param doc
     *            document
     * @param root
     *            parent node. The parser will add elements to this parent node.
     * @param notify
     *            indicate if the parser should notify the doc of a dom ready
     *            event at the end of the document
     */
    public NekoHtmlSaxParser(GomezDocumentImpl doc, GomezNodeImpl root,
            boolean notify) {
    	// The configuration needs this parser so it can seed its fragment context from current
    	// before each parse.
    	super(new GomezHtmlConfiguration());
    	((GomezHtmlConfiguration) fConfiguration).setParser(this);
        document = doc;
        current = root;
        notifyDomReady = notify;
    }

    /**
     * Inject text into the parse stream
     * 
     * @param html
     *            markup to push onto the input
     */
    public void inject(String html) {
    	// The pushed source becomes the scanner's next input.
    	XMLInputSource inputSource = new XMLInputSource(null, "", null,
                new StringReader(html), "UTF-8");
    	((HTMLConfiguration) fConfiguration).pushInputSource(inputSource);    	
    }
    
    // ------------------------------------------------------------------------------
    // SAX2 Parser Handlers

    @Override
    public void startElement(QName tagName, XMLAttributes attributes,
                             Augmentations whatTheFuckAreAugmentations) throws XNIException {
    	// Throws once the document is stopped. parse() catches and logs it.
    	testForHalt();
        // close a previous LI (or OPTION) if a new one is being opened
        if (    (("LI".equalsIgnoreCase(tagName.localpart)) && ("LI".equals(current.getNodeName())))
        	 || (("OPTION".equalsIgnoreCase(tagName.localpart)) && ("OPTION".equals(current.getNodeName()))) ) {
            closeCurrentElement();
        } else if (current != null && isChildNodesForbidden(current)) {
        	// Certain nodes do not allow child node creation.
        	// Ex: "SCRIPT", "INPUT"  If we're currently on one of those elements, we just keep popping up in the DOM
        	//     until we get to the first element that can have child elements.
        	closeCurrentElement();
        }
        
        // Any tag directly under TABLE other than TBODY is wrapped, including THEAD, TR and
        // CAPTION.
        if ("TABLE".equals(current.getNodeName()) && (!"TBODY".equalsIgnoreCase(tagName.localpart))) {
        	// This flavor of Neko Html doesn't automatically insert TBODY elements when they aren't in the markup.
        	// Given that TBODY is a really particular tag, if we got this far then we didn't get a TBODY in the markup, but now
        	// we just got some arbitrary tag below the current TABLE.  Insert our own TBODY.  This causes the <TABLE> tag to have
        	// a child list that contains only a single TBODY element.
        	GomezElementImpl tbody = document.createElement("TBODY");
        	current.appendChild(tbody);
        	current = tbody;
        	
        	if (TRACE_NODES) traceNode("Creating missing TBODY and made it current", tbody);
        }
        
        // Runs after the TBODY insertion, so "<table><td>" becomes TABLE > TBODY > TR > TD.
        if ((("TBODY".equals(current.getNodeName())) || ("TFOOT".equals(current.getNodeName())) || ("THEAD".equals(current.getNodeName()))) &&
        	(("TD".equalsIgnoreCase(tagName.localpart)) || ("TH".equalsIgnoreCase(tagName.localpart)))) {
        	// A TD or TH directly under a TBODY, TFOOT or THEAD gets a new TR, which becomes the current element
        	GomezElementImpl tr = document.createElement("TR");

    		current.appendChild(tr);
    		current = tr;

        	if (TRACE_NODES) traceNode("Creating missing TR and made it current", tr);
        }

        // previous holds the parent while the new element is built and appended. isParsing reports
        // both nodes during this time.
        previous = current;
        current = document.createElement(tagName.localpart);
        ((GomezElementImpl) current).setCreatedByParser(true);
        // make sure we always have all the attribute's attached to the element
        if (attributes != null) {
            for (int i = 0; i < attributes.getLength(); i++) {
                try {
                	GomezElementImpl element = ((GomezElementImpl) current);
                	// attributes already present on the element are not overwritten
                	if (!element.hasAttribute(attributes.getLocalName(i))) {
                		// With duplicate attribute names, the first value is kept.
                		element.setAttribute(attributes.getLocalName(i), attributes.getValue(i), true);
                	}
                } catch (Exception ex) {
                	// A failing attribute is logged and the rest are still applied.
                	logger.error("Caught exception while parsing document", ex);
                }
            }
        }

        try {
            previous.appendChild(current);
            // keep track of the topmost open form; any form opened inside it is closed right away
            if ("FORM".equalsIgnoreCase(current.getNodeName()))  {
            	GomezHTMLFormElementImpl form = (GomezHTMLFormElementImpl) current;
            	// topOpenForm is cleared only by an end FORM tag.
            	if (topOpenForm == null) {
            		topOpenForm = form;
            	} else {
            		form.closeForm();
            	}
            }

        } catch (Exception ex) {
        	logger.error("Caught exception while parsing document", ex);
        }

        // Void elements, and anything created under a NoContentElement, are appended but do not
        // become current. They therefore need no end tag.
        if (previous instanceof NoContentElement || isChildNodesAndTextForbidden(current)) {
            current = previous;
        }
        // Between events only current counts as being parsed.
        previous = null;
    }

    protected void closeCurrentElement() {
    	if (current == null) return;	// skip over
    	
    	if (TRACE_NODES) traceNode("closing current element", current);
    	closeElement(current.getNodeName());
    }

    public void endElement(QName tagName, Augmentations augs) throws XNIException {
    	testForHalt();
        // A self-closing FORM end tag is ignored while a FORM is still current.
        if ( augs != null && augs.getItem("http://www.gomez.com/htmlfeatures/selfclosing") != null 
        	 && tagName.localpart.equalsIgnoreCase("FORM") && current.getNodeName().equalsIgnoreCase("FORM")) { // already closed??
        	return;
        }
        
    	// Any end FORM closes the outermost open form, even when a nested form is the one being
    	// ended.
    	if("FORM".equalsIgnoreCase(tagName.localpart)) {
        	if (topOpenForm != null) {
        		topOpenForm.closeForm(); // must close topmost one
        	}
        	topOpenForm = null;
        }    	
        
    	// An unmatched end tag first leaves a childless element such as SCRIPT that is still
    	// current.
    	if (current != null && isChildNodesForbidden(current) && (!current.getNodeName().equalsIgnoreCase(tagName.localpart))) {
        	// Certain nodes do not allow child node creation.
        	// Ex: "SCRIPT", "INPUT"  If we're currently on one of those elements, we just keep popping up in the DOM
        	//     until we get to the first element that can have child elements.
        	closeCurrentElement();
    	}
    	
        closeElement(tagName.localpart);
    }

    /**
     * Pops current upward while it is not nodeName and W3cUtils.getParent still finds a nodeName
     * ancestor. inclusive also closes the element reached.
     */
    protected void closeElements(String nodeName, boolean inclusive, String... nodesToStopAt) {
    	if (current == null) return;	// skip over
    	
	    // Node names are stored upper case, but tag names from the scanner may not be.
	    nodeName = nodeName.toUpperCase();
    	while ((current != null) && (!current.getNodeName().equals(nodeName)) && (W3cUtils.getParent(current, nodeName, nodesToStopAt) != null)) {
    		closeCurrentElement();
    	}
	    if (inclusive) {
	    	closeCurrentElement();
	    }
    }
    
    /**
     * Runs the table, list and form special cases, then moves current to its parent only if the
     * names match. An unmatched end tag otherwise leaves current where it is. SCRIPT or STYLE
     * handling runs for the element that was current on entry.
     */
    protected void closeElement(String tagName) {
    	Node previous = current;
    	
        if ("TABLE".equals(current.getNodeName())) {
        	// Make sure a TABLE has a child or multiple children.  If it has no children, then we'll create a TBODY entry.
        	GomezHTMLTableElementImpl tableEl = (GomezHTMLTableElementImpl)current;
        	if (tableEl.getChildNodes().getLength() == 0) {
        		// We'll create a TBODY element like IE does
        		current.appendChild(document.createElement("TBODY"));
            	if (TRACE_NODES) traceNode("Creating TBODY child for TABLE", current);
        	}
        } else if ("TBODY".equals(current.getNodeName()) && (tagName.equalsIgnoreCase("TABLE"))) {
        	closeCurrentElement();	// exit out of the element
        	if (TRACE_NODES) traceNode("exiting TBODY to close TABLE", current);
        } else if ("TR".equals(current.getNodeName()) && (
        		   (tagName.equalsIgnoreCase("TBODY")) || (tagName.equalsIgnoreCase("THEAD")) || (tagName.equalsIgnoreCase("TFOOT")) || (tagName.equalsIgnoreCase("TABLE")))) {
        	closeCurrentElement();	// exit out of the TR.  Next element will take care of TBODY or TABLE.
        	if (TRACE_NODES) traceNode("exiting TR to close TBODY/TABLE", current);
        } else if ("TD".equalsIgnoreCase(tagName) || "TH".equalsIgnoreCase(tagName)) {
        	// Example: inside TD > SPAN > B, the end TD pops B and SPAN, and the check below then
        	// leaves the TD.
        	closeElements(tagName, false, "TR", "TBODY", "TFOOT", "THEAD", "TABLE");
        	if (TRACE_NODES) traceNode("exiting to close " + tagName, current);
        } else if ("OPTION".equalsIgnoreCase(current.getNodeName()) && tagName.equalsIgnoreCase("SELECT")) {
        	closeCurrentElement();	// exit out of the Select
        	if (TRACE_NODES) traceNode("exiting OPTION to close SELECT", current);
	    } else if ("LI".equalsIgnoreCase(current.getNodeName()) && (tagName.equalsIgnoreCase("UL") || tagName.equalsIgnoreCase("OL"))) {
	    	closeCurrentElement();	// exit out of LI to close UL or OL
        	if (TRACE_NODES) traceNode("exiting LI to close UL/OL", current);
        } else if ("FORM".equalsIgnoreCase(tagName)) {
        	closeElements(tagName, false);
        	// Keeps climbing while a form ancestor remains, so one end FORM also leaves any forms
        	// nested around current.
        	while (W3cUtils.getParent(current, "form") != null) {
        		current = current.getParentNode();
        		closeElements(tagName, false);
        	}
        }

        if (current.getNodeName().equalsIgnoreCase(tagName)) {
        	current = current.getParentNode();
        	if (TRACE_NODES) traceNode(tagName + " currently has focus", current);
        }
        
        // Scripts run and CSS is parsed only once the element's text is complete, at its end tag.
        if ("SCRIPT".equals(previous.getNodeName())) {
        	GomezHTMLScriptElementImpl scriptEl = (GomezHTMLScriptElementImpl) previous;
            try {
            	scriptEl.executeIfNeeded();
            } catch(Exception ex) {
            	logger.error("Caught exception while parsing document", ex);
            }
        } else if ("STYLE".equals(previous.getNodeName())) {
        	GomezHTMLStyleElementImpl styleEl = (GomezHTMLStyleElementImpl) previous; // finished collecting text under style section, do the css now
        	styleEl.parseCssText();
        }
    }

	/**
	 * Walks up from node case-insensitively. Reaching the document or null means the tag is not
	 * open.
	 */
	protected boolean isOpenElement(Node node, String tagName) {
		if ((node == current.getOwnerDocument()) || (node == null)) {
			return false;
		}
		
		if (node.getNodeName().equalsIgnoreCase(tagName)) {
			return true;
		}
		
		return isOpenElement(node.getParentNode(), tagName);
	}

    @Override
    public void endDocument(Augmentations arg0) throws XNIException {
    	super.endDocument(arg0);
    	// DOM ready is signalled at most once per parser.
    	if (notifyDomReady) {
	    	this.document.setDomReady();
	    	if (logger.isTraceEnabled()) {
	    		logger.trace("Parsed Document: \n" + W3cUtils.toHtml(document));
	    	}
	    	notifyDomReady = false;
    	}
    }

    protected Node findAppropriateParent() {
    	Node node = current;
        // Climbs past void elements. Returns null when no ancestor can take text.
        while (node != null && isChildNodesAndTextForbidden(node)) {
        	// If the current node has no children and text then we want to create the new text on the
        	// parent node.  Make sure the parent isn't disallowed.
        	node = node.getParentNode();
        }
        return node;
    }
    
    public void characters(XMLString text, Augmentations augs) throws XNIException {
    	if (current == null) {
    		logger.trace("No current node.  Aborting character write");
            return; // its white space outside of any elements
    	}
    	// Whitespace-only text is dropped, so no whitespace text nodes are created.
    	if (text.toString().trim().equals("")) return;

        // Find the appropriate parent node, this will be 'current' in most cases, but if the current node does not
        // allow all child nodes (ex: text) then we'll append the text to the parent.
    	Node node = findAppropriateParent();

        if (node == null) return;
        
        // SCRIPT and STYLE text is buffered on the element, not added as nodes. closeElement uses
        // it when the element ends.
        if ("SCRIPT".equals(current.getNodeName())) {
            ((GomezHTMLScriptElementImpl) current).addTextFromParser(text.toString());
        } else if ("STYLE".equals(current.getNodeName())) {
            ((GomezHTMLStyleElementImpl) current).addTextFromParser(text.toString());
        } else {
            try {
                // one text node per parse event
                node.appendChild(document.createTextNode(text.toString()));
            } catch (Exception ex) {
            	logger.error("Caught exception while parsing document", ex);
            }
        }
    }

    public void comment(XMLString text, Augmentations augs) throws XNIException {
    	Node node = findAppropriateParent();
    	
        if (node == null) return;
        
        try {
            node.appendChild(document.createComment(text.toString()));
        } catch (Exception ex) {
        	logger.error("Caught exception while parsing document", ex);
        }
    }

    public void pushString(String s) {

        GomezHtmlConfiguration config = (GomezHtmlConfiguration) super.fConfiguration;
        config.pushInputSource(new XMLInputSource(null, "", null,
                new StringReader(s), "UTF-8"));
    }

    @Override
    public void parse(InputSource arg0) {
        try {
            super.parse(arg0);
        } catch (Exception ex) {
        	// A "Pipe closed" failure counts as a cancellation: it is logged at info and DOM ready
        	// is not set. Any other failure, including a halt, logs the partial document and still
        	// sets DOM ready.
        	if (ex.getMessage() != null && ex.getMessage().contains("Pipe closed")) {
        		logger.info("Document cancelled by HTTP layer");
        	} else {
                StringWriter writer = new StringWriter();
                ex.printStackTrace(new PrintWriter(writer));

                StringBuilder msg = new StringBuilder();
        	    msg.append("Error parsing document: \n").append(W3cUtils.toHtml(document)).append("\nStack Trace: ")
        	    	.append(writer.toString());
        	    logger.error(msg.toString());
        	    
        	    if (document != null) {
        	    	document.setDomReady();
        	    }
        	}
        }
    }

    public void parse(String arg0) {
        parse(new InputSource(new StringReader(arg0)));
    }

    /*
     * Helper method to print out a NodeList
     */
    public void printNode(Node el, String depth) {
        logger.info(depth + el);
        NodeList nl = el.getChildNodes();
        for (int i = 0; i < nl.getLength(); i++) {
            printNode(nl.item(i), depth + "  ");
        }
    }

    public GomezNodeImpl getCurrent() {
        return current;
    }

    /**
     * Also true for the parent being appended to inside startElement.
     */
    public boolean isParsing(Node node) {
        return node == current || node == previous;
    }

    protected static class GomezHtmlConfiguration extends HTMLConfiguration {
        private NekoHtmlSaxParser parser = null;

        public GomezHtmlConfiguration() {
            // set configuration
            setFeature("http://xml.org/sax/features/namespaces", false);
            setFeature("http://cyberneko.org/html/features/balance-tags", false);
            setProperty("http://cyberneko.org/html/properties/names/elems",
                    "default");
            setProperty("http://cyberneko.org/html/properties/names/attrs",
                    "default");
        }

        public HTMLScanner getHTMLScanner() {
            return fDocumentScanner;
        }

        public void setParser(NekoHtmlSaxParser p) {
            parser = p;
        }

        @Override
        public boolean parse(boolean complete) throws XNIException, IOException {
            // Sets the tag balancer's fragment context to the current node's name before each
            // parse step, so pushed input continues inside that element.
            resetCurrent();
            return super.parse(complete);
        }

        public void resetCurrent() {
            if (parser != null && parser.getCurrent() != null) {
                String name = parser.getCurrent().getNodeName();
                setProperty(HTMLTagBalancer.FRAGMENT_CONTEXT_STACK, new QName[] { new QName(null, name, name, null) });
            }
        }
    }

    private void testForHalt() {
    	if (document.isStopped()) {
    		throw new RuntimeException("Parsing halted because the document has been stopped");
    	}
    }

	/**
	 * Keeps the scanner's fragment context in step with current.
	 */
	public void setCurrent(GomezNodeImpl c) {
        this.current = c;
	    // Any time you do set the node we make sure to reflect it to the parser
        ((GomezHtmlConfiguration)fConfiguration).resetCurrent();
	}
	
	protected HTMLScanner getScanner() {
		return ((GomezHtmlConfiguration)fConfiguration).getHTMLScanner();
	}
	
	public static boolean isChildNodesAndTextForbidden(Node n) {
		if (n == null) return true;
		
		// We consider null forbidden to halt the recursion in some loops (findAppropriateParent).
		return NODES_WITHOUT_CHILDREN_OR_TEXT.contains(n.getNodeName());
	}
	
	public static boolean isChildNodesForbidden(Node n) {
		if (n == null) return true;
		
		// We consider null forbidden to halt the recursion in some loops (findAppropriateParent).
		return NODES_WITHOUT_CHILDREN.contains(n.getNodeName());
	}
	
	/**
	 * Builds the string only when trace is enabled. The hash code tells apart nodes with the same
	 * name and attributes.
	 */
	private void traceNode(String msg, Node node) {
		if (!logger.isTraceEnabled()) return;
		
		StringBuilder nodeStr = new StringBuilder();
		if (node != null) {
			nodeStr.append(node.getNodeName());
			NamedNodeMap list = node.getAttributes();
			if (list != null) {
				nodeStr.append("(");
				for (int i = 0; i < list.getLength(); i++) {
					Attr attr = (Attr)list.item(i);
					if (i > 0) nodeStr.append(", ");
					nodeStr.append(attr.getName() + "=" + attr.getValue());
				}
				nodeStr.append(")");
			}
			nodeStr.append(" [");
			nodeStr.append(node.hashCode());
			nodeStr.append("]");
		} else {
			nodeStr.append("null");
		}
		
		logger.trace(msg + ", node: " + nodeStr.toString());
	}
	
}
