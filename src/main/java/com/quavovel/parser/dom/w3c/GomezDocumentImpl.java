/*
 * A document node. It creates the nodes of this package, answers DOM lookups and holds two
 * volatile flags set from outside: the DOM-ready point and stopping. Live collections register
 * through addLiveArray and are held weakly. nodeAdded and nodeRemoved wrap a node in an event, and
 * fire passes it to document.all first, then to each other collection still alive. Namespace
 * arguments are ignored. CDATA sections, processing instructions, entity references, doctypes and
 * renaming raise NOT_SUPPORTED_ERR.
 */
package com.quavovel.parser.dom.w3c;

import com.quavovel.parser.dom.events.NodeAddedEvent;
import com.quavovel.parser.dom.events.NodeRemovedEvent;
import com.quavovel.parser.dom.events.NodeEvent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

import org.mozilla.javascript.NOJS;
import org.w3c.dom.Attr;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Comment;
import org.w3c.dom.DOMConfiguration;
import org.w3c.dom.DOMException;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.EntityReference;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.Text;

/**
 * A document: creates its nodes, keeps document.all and the other live collections up to date,
 * and knows whether parsing reached the DOM-ready point and whether it has been stopped.
 */
public class GomezDocumentImpl extends GomezNodeImpl implements Document
{
	private static final DOMImplementation IMPLEMENTATION = new DOMImplementation()
	{
		// Core, XML and HTML, in any case, at version 1.0, 2.0 or none. e.g. ("HTML", "2.0") is
		// true and ("html", "3.0") is false.
		public boolean hasFeature(String feature, String version)
		{
			return feature != null && (feature.equalsIgnoreCase("core") || feature.equalsIgnoreCase("xml")
					|| feature.equalsIgnoreCase("html")) && (version == null || version.isEmpty() || version.equals("1.0") || version.equals("2.0"));
		}

		public DocumentType createDocumentType(String qualifiedName, String publicId, String systemId) throws DOMException
		{
			throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "Document types are not supported");
		}

		public Document createDocument(String namespaceURI, String qualifiedName, DocumentType doctype) throws DOMException
		{
			// Namespace and doctype are ignored; a given name becomes the root element.
			GomezDocumentImpl doc = new GomezDocumentImpl();
			if(qualifiedName != null)
				doc.appendChild(doc.createElement(qualifiedName));
			return doc;
		}

		public Object getFeature(String feature, String version)
		{
			return hasFeature(feature, version) ? this : null;
		}
	};

	/**
	 * Volatile, so a write is seen by other threads without locking.
	 */
	private volatile boolean domReady = false;
	private volatile boolean stopped = false;
	private AllArray all = null;
	/**
	 * Weak references let a collection that nothing else holds be collected; fire removes the
	 * cleared entries.
	 */
	private final ArrayList<WeakReference<AllArray>> liveArrays = new ArrayList<WeakReference<AllArray>>();
	private String documentURI = null;
	private boolean strictErrorChecking = true;
	private String xmlVersion = "1.0";
	private boolean xmlStandalone = false;

	public GomezDocumentImpl()
	{
		// A document has no owner document and is marked as in the document itself.
		super(null);
		setInDocument(true);
	}

	@Override
	public String getNodeName()
	{
		return "#document";
	}

	@Override
	public short getNodeType()
	{
		return Node.DOCUMENT_NODE;
	}

	@NOJS
	public void setDomReady()
	{
		domReady = true;
	}

	@NOJS
	public boolean isDomReady()
	{
		return domReady;
	}

	@NOJS
	public boolean isStopped()
	{
		return stopped;
	}

	@NOJS
	public void setStopped(boolean stopped)
	{
		this.stopped = stopped;
	}

	/** document.all: every node of the document in document order. */
	public AllArray getAll()
	{
		synchronized(liveArrays)
		{
			// Created under the same lock as the registry, so two first calls share one
			// collection. Its constructor registers it under that lock again, which the same
			// thread can reenter.
			if(all == null)
				all = new AllArray(this, this, true);
			return all;
		}
	}

	void addLiveArray(AllArray array)
	{
		synchronized(liveArrays)
		{
			liveArrays.add(new WeakReference<AllArray>(array));
		}
	}

	void nodeAdded(GomezNodeImpl node)
	{
		fire(new NodeAddedEvent(node));
	}

	void nodeRemoved(GomezNodeImpl node)
	{
		fire(new NodeRemovedEvent(node));
	}

	/** Tells the live collections; document.all first, since others look nodes up in it. */
	private void fire(NodeEvent event)
	{
		// The collections are copied under the lock and told outside it, so a listener can
		// register new collections without changing the list being walked.
		ArrayList<AllArray> arrays = new ArrayList<AllArray>();
		AllArray first;
		synchronized(liveArrays)
		{
			first = all;
			for(Iterator<WeakReference<AllArray>> it = liveArrays.iterator(); it.hasNext();)
			{
				AllArray a = it.next().get();
				if(a == null)
					it.remove();
				else if(a != first)
					arrays.add(a);
			}
		}
		if(first != null)
			first.processEvent(event);
		for(AllArray a : arrays)
			a.processEvent(event);
	}

	public GomezElementImpl createElement(String tagName) throws DOMException
	{
		return new GomezElementImpl(this, tagName);
	}

	public GomezTextImpl createTextNode(String data)
	{
		return new GomezTextImpl(this, data);
	}

	public Comment createComment(String data)
	{
		return new GomezCommentImpl(this, data);
	}

	public DocumentFragment createDocumentFragment()
	{
		return new GomezDocumentFragmentImpl(this);
	}

	public Attr createAttribute(String name) throws DOMException
	{
		// A new attribute starts with an empty string value, not null.
		return new GomezAttrImpl(this, name, "");
	}

	public CDATASection createCDATASection(String data) throws DOMException
	{
		throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "CDATA sections are not supported");
	}

	public ProcessingInstruction createProcessingInstruction(String target, String data) throws DOMException
	{
		throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "Processing instructions are not supported");
	}

	public EntityReference createEntityReference(String name) throws DOMException
	{
		throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "Entity references are not supported");
	}

	public DocumentType getDoctype()
	{
		return null;
	}

	public DOMImplementation getImplementation()
	{
		return IMPLEMENTATION;
	}

	public Element getDocumentElement()
	{
		// The first element child is the document element; a document without one gives null.
		GomezNodeListImpl kids = getChildNodes().copy();
		for(int i = 0; i < kids.getLength(); i++)
		{
			if(kids.item(i) instanceof Element)
				return (Element)kids.item(i);
		}
		return null;
	}

	public NodeList getElementsByTagName(String tagname)
	{
		return W3cUtils.getElementsByTagName(this, tagname);
	}

	/** The first element whose id matches, else (as IE does) the first whose name matches. */
	public Element getElementById(String elementId)
	{
		if(elementId == null)
			return null;
		// Falls back to name as IE does, but an id match anywhere wins. e.g. <a name="x"> before
		// <b id="x"> returns b.
		Element byName = null;
		NodeList elements = getElementsByTagName("*");
		for(int i = 0; i < elements.getLength(); i++)
		{
			Element el = (Element)elements.item(i);
			if(elementId.equals(el.getAttribute("id")))
				return el;
			if(byName == null && elementId.equals(el.getAttribute("name")))
				byName = el;
		}
		return byName;
	}

	public Node importNode(Node importedNode, boolean deep) throws DOMException
	{
		// Only nodes of this package other than documents are imported, by cloning. Any other node
		// raises NOT_SUPPORTED_ERR.
		if(importedNode instanceof GomezNodeImpl && !(importedNode instanceof GomezDocumentImpl))
			return importedNode.cloneNode(deep);
		throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "Cannot import " + importedNode);
	}

	public Element createElementNS(String namespaceURI, String qualifiedName) throws DOMException
	{
		return createElement(qualifiedName);
	}

	public Attr createAttributeNS(String namespaceURI, String qualifiedName) throws DOMException
	{
		return createAttribute(qualifiedName);
	}

	public NodeList getElementsByTagNameNS(String namespaceURI, String localName)
	{
		return getElementsByTagName(localName);
	}

	// DOM level 3

	public String getInputEncoding()
	{
		return null;
	}

	public String getXmlEncoding()
	{
		return null;
	}

	public boolean getXmlStandalone()
	{
		return xmlStandalone;
	}

	public void setXmlStandalone(boolean xmlStandalone) throws DOMException
	{
		this.xmlStandalone = xmlStandalone;
	}

	public String getXmlVersion()
	{
		return xmlVersion;
	}

	public void setXmlVersion(String xmlVersion) throws DOMException
	{
		// Stored as given, without checking the version.
		this.xmlVersion = xmlVersion;
	}

	public boolean getStrictErrorChecking()
	{
		return strictErrorChecking;
	}

	public void setStrictErrorChecking(boolean strictErrorChecking)
	{
		this.strictErrorChecking = strictErrorChecking;
	}

	public String getDocumentURI()
	{
		return documentURI;
	}

	public void setDocumentURI(String documentURI)
	{
		this.documentURI = documentURI;
	}

	public Node adoptNode(Node source) throws DOMException
	{
		// Only nodes already owned by this document are adopted, by detaching them from their
		// parent. Any other node gives null rather than an exception.
		if(!(source instanceof GomezNodeImpl) || source.getOwnerDocument() != this)
			return null;
		if(source.getParentNode() != null)
			source.getParentNode().removeChild(source);
		return source;
	}

	public DOMConfiguration getDomConfig()
	{
		return null;
	}

	public void normalizeDocument()
	{
		normalize();
	}

	public Node renameNode(Node n, String namespaceURI, String qualifiedName) throws DOMException
	{
		throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "Nodes cannot be renamed");
	}
}
