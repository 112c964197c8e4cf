/*
 * Implements the HTML document that scripts manipulate: tag names map to element classes built by
 * reflection, lazily built collections filter the tree for anchors, forms, links and the like, and
 * document.write text is buffered and then injected through the document builder. The constructor
 * ties a download manager, location, CSS manager and builder to this document. Cookies, frames,
 * events and open-with-URL are handed to the parent window. Written text gathers in one shared
 * buffer under its own lock and is injected when immediate mode is on and the trimmed buffer ends
 * with '>', or when close() runs. open() called during or after loading turns immediate mode off
 * and empties the tree, so writes collect until close().
 */
package com.quavovel.parser.dom.w3c.html;

import com.quavovel.common.util.NetUtils;
import com.quavovel.common.util.Utils;
import com.quavovel.http.HttpReply;
import com.quavovel.parser.css.CSSManager;
import com.quavovel.parser.css.StyleSheet;
import com.quavovel.parser.dom.w3c.AllArray;
import com.quavovel.parser.dom.w3c.GomezDocumentImpl;
import com.quavovel.parser.dom.w3c.GomezNodeImpl;
import com.quavovel.parser.dom.w3c.GomezNodeListImpl;
import com.quavovel.parser.dom.w3c.W3cUtils;
import com.quavovel.parser.js.JSUtils;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.log4j.Logger;
import org.mozilla.javascript.NOJS;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.html.HTMLDocument;
import org.w3c.dom.html.HTMLElement;
import org.w3c.dom.html.HTMLTitleElement;

/**
 * Browser DOM HTMLDocument implementation for javascript manipulation.
 */

public class GomezHTMLDocumentImpl extends GomezDocumentImpl implements HTMLDocument
{
	/**
	 * Created in the constructor from the given href; getURL, setURL and setLocation all read or
	 * replace its href.
	 */
	private Location location;
	private String alinkColor;
	private String bgColor;
	private String charset;
	private String compatMode;
	private String defaultCharset;
	private String designMode;
	private String dir;
	private boolean expando;
	private String fgColor;
	private String fileCreatedDate;
	private String fileModifiedDate;
	private String fileSize;
	private String lastModified;
	private String linkColor;
	private Window parentWindow;
	private String uniqueID;
	private String vlinkColor;
	private Object XMLDocument;
	private Object XSLDocument;
	private String domain = null;// If this variable is null, this is default, means look at URL
	/**
	 * Holds document.write text not yet injected, and also serves as the lock for every access to
	 * that text.
	 */
	private StringBuilder pendingDocumentWrites = new StringBuilder();
	private AllArray anchors;
	private AllArray applets;
	private AllArray embeds;
	private AllArray forms;
	private AllArray images;
	private AllArray links;
	private AllArray scripts;
	/**
	 * Belongs to this document, but getCookie and setCookie go through the parent window's
	 * download manager, not this one.
	 */
	private DownloadManager downloadManager = null;
	private HttpReply httpReply;
	/**
	 * Concurrent queue drained in insertion order by executeDeferredScripts; each script is
	 * removed before it runs.
	 */
	private ConcurrentLinkedQueue<GomezHTMLScriptElementImpl> deferredScripts = new ConcurrentLinkedQueue<GomezHTMLScriptElementImpl>();
	private CSSManager cssManager;
	/**
	 * When true, write commits as soon as the buffered text ends with '>'; open() clears it during
	 * or after loading, and close() sets it again.
	 */
	private boolean executeWritesImmediately = true;
	private GomezHTMLScriptElementImpl executingScript = null;
	public static Logger logger = Logger.getLogger(GomezHTMLDocumentImpl.class);
	/**
	 * Set at most once by setBaseUrl; while null, getBaseUrl derives the base from the location
	 * instead.
	 */
	private URL baseURL = null;
	/**
	 * Keys are upper case because createElement upper-cases the tag before lookup; several tags
	 * share one class, such as H1 to H6 or TD and TH. Each named class must live in this package
	 * and offer a public (Document, String) constructor.
	 */
	private static HashMap<String, String> elementClasses = new HashMap<String, String>(63);
	/**
	 * MD5 checksums of image URLs, guarded by synchronizing on the set itself.
	 */
	private HashSet<String> imageIds = new HashSet<String>();
	private DocumentBuilder builder;

	static
	{
		elementClasses.put("A", "GomezHTMLAnchorElementImpl");
		elementClasses.put("APPLET", "GomezHTMLAppletElementImpl");
		elementClasses.put("AREA", "GomezHTMLAreaElementImpl");
		elementClasses.put("BASE", "GomezHTMLBaseElementImpl");
		elementClasses.put("BASEFONT", "GomezHTMLBaseFontElementImpl");
		elementClasses.put("BLOCKQUOTE", "GomezHTMLQuoteElementImpl");
		elementClasses.put("BODY", "GomezHTMLBodyElementImpl");
		elementClasses.put("BR", "GomezHTMLBRElementImpl");
		elementClasses.put("BUTTON", "GomezHTMLButtonElementImpl");
		elementClasses.put("DEL", "GomezHTMLModElementImpl");
		elementClasses.put("DIR", "GomezHTMLDirectoryElementImpl");
		elementClasses.put("DIV", "GomezHTMLDivElementImpl");
		elementClasses.put("DL", "GomezHTMLDListElementImpl");
		elementClasses.put("EMBED", "GomezHTMLEmbedElementImpl");
		elementClasses.put("FIELDSET", "GomezHTMLFieldSetElementImpl");
		elementClasses.put("FONT", "GomezHTMLFontElementImpl");
		elementClasses.put("FORM", "GomezHTMLFormElementImpl");
		elementClasses.put("FRAME", "GomezHTMLFrameElementImpl");
		elementClasses.put("FRAMESET", "GomezHTMLFrameSetElementImpl");
		elementClasses.put("HEAD", "GomezHTMLHeadElementImpl");
		elementClasses.put("H1", "GomezHTMLHeadingElementImpl");
		elementClasses.put("H2", "GomezHTMLHeadingElementImpl");
		elementClasses.put("H3", "GomezHTMLHeadingElementImpl");
		elementClasses.put("H4", "GomezHTMLHeadingElementImpl");
		elementClasses.put("H5", "GomezHTMLHeadingElementImpl");
		elementClasses.put("H6", "GomezHTMLHeadingElementImpl");
		elementClasses.put("HR", "GomezHTMLHRElementImpl");
		elementClasses.put("HTML", "GomezHTMLHtmlElementImpl");
		elementClasses.put("IFRAME", "GomezHTMLIFrameElementImpl");
		elementClasses.put("IMG", "GomezHTMLImageElementImpl");
		elementClasses.put("INPUT", "GomezHTMLInputElementImpl");
		elementClasses.put("INS", "GomezHTMLModElementImpl");
		elementClasses.put("ISINDEX", "GomezHTMLIsIndexElementImpl");
		elementClasses.put("LABEL", "GomezHTMLLabelElementImpl");
		elementClasses.put("LEGEND", "GomezHTMLLegendElementImpl");
		elementClasses.put("LI", "GomezHTMLLIElementImpl");
		elementClasses.put("LINK", "GomezHTMLLinkElementImpl");
		elementClasses.put("MAP", "GomezHTMLMapElementImpl");
		elementClasses.put("MENU", "GomezHTMLMenuElementImpl");
		elementClasses.put("META", "GomezHTMLMetaElementImpl");
		elementClasses.put("NOFRAMES", "GomezHTMLNoframesElementImpl");
		elementClasses.put("NOSCRIPT", "GomezHTMLNoscriptElementImpl");
		elementClasses.put("OBJECT", "GomezHTMLObjectElementImpl");
		elementClasses.put("OL", "GomezHTMLOListElementImpl");
		elementClasses.put("OPTGROUP", "GomezHTMLOptGroupElementImpl");
		elementClasses.put("OPTION", "GomezHTMLOptionElementImpl");
		elementClasses.put("P", "GomezHTMLParagraphElementImpl");
		elementClasses.put("PARAM", "GomezHTMLParamElementImpl");
		elementClasses.put("PRE", "GomezHTMLPreElementImpl");
		elementClasses.put("Q", "GomezHTMLQuoteElementImpl");
		elementClasses.put("SCRIPT", "GomezHTMLScriptElementImpl");
		elementClasses.put("SELECT", "GomezHTMLSelectElementImpl");
		elementClasses.put("STYLE", "GomezHTMLStyleElementImpl");
		elementClasses.put("TABLE", "GomezHTMLTableElementImpl");
		elementClasses.put("CAPTION", "GomezHTMLTableCaptionElementImpl");
		elementClasses.put("TD", "GomezHTMLTableCellElementImpl");
		elementClasses.put("TH", "GomezHTMLTableCellElementImpl");
		elementClasses.put("COL", "GomezHTMLTableColElementImpl");
		elementClasses.put("COLGROUP", "GomezHTMLTableColElementImpl");
		elementClasses.put("TR", "GomezHTMLTableRowElementImpl");
		elementClasses.put("TBODY", "GomezHTMLTableSectionElementImpl");
		elementClasses.put("THEAD", "GomezHTMLTableSectionElementImpl");
		elementClasses.put("TFOOT", "GomezHTMLTableSectionElementImpl");
		elementClasses.put("TEXTAREA", "GomezHTMLTextAreaElementImpl");
		elementClasses.put("TITLE", "GomezHTMLTitleElementImpl");
		elementClasses.put("UL", "GomezHTMLUListElementImpl");
	}

	/**
	 * The parent window must not be null, because setDomReady, getCookie, getReferrer and the
	 * other window calls dereference it.
	 */
	public GomezHTMLDocumentImpl(Window parent, String href)
	{
		parentWindow = parent;
		downloadManager = new DownloadManager(this);
		location = new Location(this, href);
		cssManager = new CSSManager(this);
		builder = new DocumentBuilder(this);

		// To pre-populate the forms array.
		getForms();
	}

	@NOJS
	public DownloadManager getDownloadManager()
	{
		return downloadManager;
	}

	/**
	 * Runs the window's DOM-ready handling only when this object is still the window's current
	 * document, so a document the window no longer shows does not trigger it.
	 */
	@NOJS
	public void setDomReady()
	{
		super.setDomReady();

		if (parentWindow.getDocument() == this)
		{			
			parentWindow.onDomReady();
		}
	}
	
	public String getAlinkColor()
	{
		return alinkColor;
	}

	public void setAlinkColor(String alinkColor)
	{
		this.alinkColor = alinkColor;
	}

	public String getBgColor()
	{
		return bgColor;
	}

	public void setBgColor(String bgColor)
	{
		this.bgColor = bgColor;
	}

	public String getCharset()
	{
		return charset;
	}

	public void setCharset(String charset)
	{
		this.charset = charset;
	}

	public String getDesignMode()
	{
		return designMode;
	}

	public void setDesignMode(String designMode)
	{
		this.designMode = designMode;
	}

	public String getDir()
	{
		return dir;
	}

	public void setDir(String dir)
	{
		this.dir = dir;
	}

	public boolean isExpando()
	{
		return expando;
	}

	public void setExpando(boolean expando)
	{
		this.expando = expando;
	}

	public String getFgColor()
	{
		return fgColor;
	}

	public void setFgColor(String fgColor)
	{
		this.fgColor = fgColor;
	}

	public String getLinkColor()
	{
		return linkColor;
	}

	public void setLinkColor(String linkColor)
	{
		this.linkColor = linkColor;
	}

	public String getVlinkColor()
	{
		return vlinkColor;
	}

	public void setVlinkColor(String vlinkColor)
	{
		this.vlinkColor = vlinkColor;
	}

	public Node getActiveElement()
	{
		// To return something sensible (if there is not a focused element).
		return this.getFirstChild();
	}

	public String getCompatMode()
	{
		return compatMode;
	}

	public String getDefaultCharset()
	{
		return defaultCharset;
	}

	public String getFileCreatedDate()
	{
		return fileCreatedDate;
	}

	public String getFileModifiedDate()
	{
		return fileModifiedDate;
	}

	public String getFileSize()
	{
		return fileSize;
	}

	public String getLastModified()
	{
		return lastModified;
	}

	public Window getParentWindow()
	{
		return parentWindow;
	}

	/**
	 * Reports only two states; there is no intermediate "interactive" value.
	 */
	public String getReadyState()
	{
		return isDomReady() ? "complete" : "loading";
	}

	public String getUniqueID()
	{
		return uniqueID;
	}

	/**
	 * URLDecoder also turns '+' into a space, so "a%20b+c" comes back as "a b c"; a malformed
	 * escape such as "%zz" raises IllegalArgumentException, which is not caught here.
	 */
	public String getURLUnencoded()
	{
		if (location.getHref() == null) return null;
		try
		{
			return URLDecoder.decode(location.getHref(), "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			logger.error("Error decoding url: " + location.getHref(), e);
			return null;
		}
	}

	public Object getXMLDocument()
	{
		return XMLDocument;
	}

	public Object getXSLDocument()
	{
		return XSLDocument;
	}

	public void setDomain(String domain)
	{
		this.domain = domain;
	}

	public void setURL(String url)
	{
		location.setHref(url);
	}

	// Create new HTML Element
	public GomezHTMLElementImpl createElement(String tagName) throws DOMException
	{
		// Markup such as "<b>" is parsed through a temporary parent's innerHTML.
		if (tagName.startsWith("<"))
		{
			// Remains null if the markup produced no child nodes, so this branch can return null.
			GomezHTMLElementImpl newEl = null;
			GomezHTMLElementImpl fakeParent = this.createElement("DIV");
			fakeParent.setInnerHTML(tagName);

			if (fakeParent.getChildNodes().getLength() > 0)
			{
				newEl = (GomezHTMLElementImpl) fakeParent.getChildNodes().item(0);
				fakeParent.removeChild(newEl);
			}
			return newEl;
		}
		else
		{
			// Upper-casing makes "div" and "DIV" hit the same map key; "IMAGE" is treated as an
			// alias for IMG.
			tagName = tagName.toUpperCase();
			if ("IMAGE".equals(tagName)) tagName = "IMG";
			try
			{
				if (elementClasses.containsKey(tagName))
				{
					// The class is looked up by its simple name in this package and built through
					// its (Document, String) constructor, with this document and the upper-cased
					// tag as arguments.
					@SuppressWarnings("rawtypes")
					Constructor c = Class.forName("com.quavovel.parser.dom.w3c.html." + elementClasses.get(tagName))
						.getConstructor(
							new Class[]
							{ Document.class, String.class });
					return (GomezHTMLElementImpl) c.newInstance(new Object[]
					{ this, tagName });
				}
				// Tags absent from the map get the generic element class.
				return new GomezHTMLElementImpl(this, tagName);
			}
			catch (Exception ex)
			{
				// Any reflection failure is logged and falls back to the generic element, so this
				// branch never returns null.
				logger.error("Unable to create html element for '" + tagName + "'", ex);
				return new GomezHTMLElementImpl(this, tagName);
			}
		}
	}

	/**
	 * Built on the first call and reused afterwards; membership is decided by the isValidNode
	 * override rather than by a tag name.
	 */
	public AllArray getAnchors()
	{
		if (anchors == null) anchors = new GenericAllArray(this, this, null)
		{
			@Override
			protected boolean isValidNode(Node node)
			{
				if (!(node instanceof Element)) return false;
				// An A element counts as an anchor only when it has an id or name; an A element
				// with only an href belongs to links, not anchors.
				return ("A".equals(node.getNodeName()) &&
					(((Element) node).hasAttribute("id") || ((Element) node).hasAttribute("name")));
			}
		};
		return anchors;
	}

	public AllArray getApplets()
	{
		if (applets == null) applets = new GenericAllArray(this, this, "applet");
		return applets;
	}

	/**
	 * Looks for BODY first, then FRAMESET, and only if neither exists creates a BODY and appends
	 * it; later calls then find that element.
	 */
	public GomezHTMLElementImpl getBody()
	{
		GomezNodeImpl n = W3cUtils.getFirstElementByTagName(this, "body");
		if (n != null) return (GomezHTMLElementImpl) n;
		n = W3cUtils.getFirstElementByTagName(this, "frameset");
		if (n != null) return (GomezHTMLElementImpl) n;

		// We don't have a body, let's make one:
		GomezHTMLElementImpl body = createElement("body");
		// Needs a document element; the new body is appended as its last child.
		getDocumentElement().appendChild(body);
		return body;

	}

	public String getCookie()
	{
		return getParentWindow().getDownloadManager().getCookie();
	}

	/**
	 * A null domain means "use the location's hostname"; setDomain stores any string without
	 * checking it.
	 */
	public String getDomain()
	{
		return (domain == null ? getLocation().getHostname() : domain);
	}

	public AllArray getForms()
	{
		if (forms == null)
		{
			forms = new GenericAllArray(this, this, "form")
			{
				@Override
				protected boolean isValidNode(Node node)
				{
					// Forms that W3cUtils.getParent reports as having a FORM parent are left out
					// of the collection.
					return super.isValidNode(node) && (W3cUtils.getParent(node, "form") == null);
				}

				@Override
				public Object item(String id)
				{
					// A name or id missing from the collection's own lookup is retried against the
					// whole document.
					Object retVal = super.item(id);

					if (retVal == null)
					{
						// Anything found there that is not a form element, including a node list
						// of several matches, is turned into null.
						retVal = GomezHTMLDocumentImpl.this.getAll().item(id);

						if ((retVal != null) && (retVal instanceof GomezHTMLFormElementImpl)) return retVal;
						else
							retVal = null;
					}
					return retVal;
				}
			};
		}
		return forms;
	}

	public AllArray getImages()
	{
		if (images == null) images = new GenericAllArray(this, this, "img");
		return images;
	}

	public AllArray getLinks()
	{
		if (links == null) links = new GenericAllArray(this, this)
		{
			@Override
			protected boolean isValidNode(Node node)
			{
				if (!(node instanceof Element)) return false;
				// An A element qualifies only with an href attribute, while any AREA element
				// qualifies.
				return ("A".equals(node.getNodeName()) && ((Element) node).hasAttribute("href")) ||
					"AREA".equals(node.getNodeName());
			}
		};
		return links;
	}

	/**
	 * Uses the history's previous location first; failing that, and when the window has a parent,
	 * it uses the parent's current URL; otherwise it returns null.
	 */
	public String getReferrer()
	{
		String referrer = getParentWindow().getHistory().getPreviousLocation();

		if (referrer == null && getParentWindow().getParent() != null)
		{
			referrer = getParentWindow().getParent().getLocation().getURL().toString();
		}

		return referrer;
	}

	/**
	 * Returns null when there is no title element; setTitle below logs a warning and creates none.
	 */
	public String getTitle()
	{
		HTMLTitleElement title = getTitleElement();
		if (title != null)
		{
			return title.getText();
		}

		return null;
	}

	protected HTMLTitleElement getTitleElement()
	{
		GomezNodeImpl n = W3cUtils.getFirstElementByTagName(this, "title");
		if (n != null)
		{
			return (HTMLTitleElement) n;
		}

		return null;
	}

	public String getURL()
	{
		return location.getHref();
	}

	public void open()
	{
		open(null);
	}

	public GomezDocumentImpl open(String mimeType)
	{
		return open(mimeType, null);
	}

	/**
	 * Before loading has begun, nothing is cleared and writes stay immediate; mimeType and name
	 * are not used.
	 */
	public GomezDocumentImpl open(String mimeType, String name)
	{
		if (getParentWindow().isLoading() || getParentWindow().isLoaded())
		{
			// The document is being or has been parsed, so we are into modify the
			// document mode: clear it, and hold back writes until close() is called.
			this.setExecuteWritesImmediately(false);
			clearChildNodes();
		}
		return this;
	}

	/**
	 * The replace flag is true only when the window name is literally "replace"; this overload
	 * opens a window rather than resetting the document.
	 */
	public Object open(String url, String name, String features)
	{
		return open(url, name, features, "replace".equals(name));
	}

	public Object open(String url, String name, String features, boolean replace)
	{
		return getParentWindow().open(url, name, features, replace);
	}

	/**
	 * getBody may first create a body, which is then replaced at once; a FRAMESET returned by
	 * getBody is replaced the same way.
	 */
	public void setBody(HTMLElement body)
	{
		GomezHTMLElementImpl oldBody = getBody();
		oldBody.getParentNode().replaceChild(body, oldBody);
	}

	public void setCookie(String cookie)
	{
		getParentWindow().getDownloadManager().setCookie(cookie);
	}

	public void setTitle(String text)
	{
		HTMLTitleElement title = getTitleElement();
		if (title == null)
		{
			logger.warn("No Title element could be found in this document.");
			return;
		}

		title.setText(text);
	}

	@NOJS
	public void setExecutingScript(GomezHTMLScriptElementImpl script)
	{
		executingScript = script;
	}

	@NOJS
	public GomezHTMLScriptElementImpl getExecutingScript()
	{
		return executingScript;
	}

	@NOJS
	public void setExecuteWritesImmediately(boolean immediately)
	{
		executeWritesImmediately = immediately;
	}

	// document.write
	public void write(String part1, String part2, String part3, String part4, String part5, String part6,
			String part7, String part8, String part9, String part10, String part11, String part12,
			String part13, String part14, String part15, String part16, String part17, String part18,
			String part19, String part20, String part21, String part22, String part23, String part24,
			String part25, String part26, String part27, String part28, String part29, String part30,
			String part31, String part32, String part33, String part34, String part35, String part36)
	{
		// JavaScript arguments that were not passed arrive as null and are skipped. The rest are
		// joined and written in one call, so the '>' check sees the joined text; for example,
		// write("<scr", "ipt>") buffers "<script>" and commits.
		StringBuffer bigguns = new StringBuffer();
		String[] args =
		{ part1, part2, part3, part4, part5, part6, part7, part8, part9, part10, part11, part12, part13, part14, part15,
				part16, part17, part18, part19, part20, part21, part22, part23, part24, part25, part26, part27, part28,
				part29, part30, part31, part32, part33, part34, part35, part36 };

		for (int i = 0; i < args.length; i++)
			if (args[i] != null) bigguns.append(args[i]);

		this.write(bigguns.toString());
	}

	// document.writeln
	public void writeln(String part1, String part2, String part3, String part4, String part5, String part6,
			String part7, String part8, String part9, String part10, String part11, String part12,
			String part13, String part14, String part15, String part16, String part17, String part18,
			String part19, String part20, String part21, String part22, String part23, String part24,
			String part25, String part26, String part27, String part28, String part29, String part30,
			String part31, String part32, String part33, String part34, String part35, String part36)
	{
		this.write(part1, part2, part3, part4, part5, part6, part7, part8, part9, part10, part11, part12, part13,
			part14, part15, part16, part17, part18, part19, part20, part21, part22, part23, part24, part25, part26,
			part27, part28, part29, part30, part31, part32, part33, part34, part35, part36);
		// The line break is a separate write; if the first write already committed, the buffer now
		// holds only "\r\n", which trims to empty and so stays buffered until a later write or
		// close().
		this.write("\r\n");
	}

	/**
	 * Appends the text to the pending document writes. When writes are executed immediately and
	 * the buffered content ends with '>', the pending writes are injected into the document.
	 * Markup split over several writes, such as:
	 * <script>
	 * document.write('<scr');
	 * document.write('ipt>');
	 * </script>
	 * is therefore only injected once a complete tag has been buffered.
	 */
	@Override
	public void write(String oneThing)
	{
		// Appending and checking under one lock keeps them atomic across threads. Trimming ignores
		// trailing whitespace, so "<b>x</b>\n" commits while "<b>x" waits. The commit runs while
		// this lock is held; Java monitors are reentrant, so its own synchronized block does not
		// block.
		synchronized(pendingDocumentWrites)
		{
			pendingDocumentWrites.append(oneThing);
		
			if (executeWritesImmediately && pendingDocumentWrites.toString().trim().endsWith(">"))
			{
				commitPendingDocumentWrites();
			}
		}
	}

	@Override
	public void writeln(String oneThing)
	{
		// Unlike the multi-argument writeln, the line break goes into the same write, so
		// writeln("<p>") buffers "<p>\r\n", which trims to "<p>" and commits at once.
		this.write(oneThing + "\r\n");
	}

	public AllArray getEmbeds()
	{
		if (embeds == null) embeds = new GenericAllArray(this, this, "embed");
		return embeds;
	}

	public FrameList getFrames()
	{
		return getParentWindow().getFrames();
	}

	public AllArray getScripts()
	{
		if (scripts == null) scripts = new GenericAllArray(this, this, "script");
		return scripts;
	}

	public List<StyleSheet> getStyleSheets()
	{
		return cssManager.getStyleSheets();
	}

	public String[] namespaces()
	{
		return null;
	}

	/**
	 * Registers this document as the event target and returns true whatever the registration does.
	 */
	public boolean attachEvent(String eventName, Object script)
	{
		getParentWindow().registerJSEventHandler(eventName, this, script);
		return true;
	}

	public void clear()
	{
	}

	/**
	 * Restores immediate mode and commits whatever is buffered, even text not ending in '>'; for
	 * example, after open(), write("hello") stays buffered until close() injects it.
	 */
	@Override
	public void close()
	{
		if(!executeWritesImmediately)
		{
			this.setExecuteWritesImmediately(true);
		}

		commitPendingDocumentWrites();
	}

	public Object createEventObject()
	{
		return this.createEventObject(null);
	}

	/**
	 * The existing event is ignored; each call returns a new JSEvent.
	 */
	public JSEvent createEventObject(Object existingEvent)
	{
		return new JSEvent();
	}

	public StyleSheet createStyleSheet()
	{
		return createStyleSheet(null);
	}

	public StyleSheet createStyleSheet(String url)
	{
		return createStyleSheet(url, -1);
	}

	/**
	 * The index is not used, and this method does not add the sheet to the CSS manager.
	 */
	public StyleSheet createStyleSheet(String url, int index)
	{
		StyleSheet s = new StyleSheet(this);
		// A relative URL such as "a.css" has no protocol, so new URL throws MalformedURLException;
		// the error is logged and the unloaded sheet is still returned.
		if (url != null)
		{
			try
			{
				s.load(new URL(url));
			}
			catch (MalformedURLException e)
			{
				logger.error("Malformed Style Sheet url: " + url, e);
			}
		}
		return s;
	}

	public void detachEvent(String eventName, Object script)
	{
		// Unlike attachEvent, the window call does not name this document as the target.
		getParentWindow().detachEvent(eventName, script);
	}

	public Element elementFromPoint(int x, int y)
	{
		return null;
	}

	public boolean execCommand(String command)
	{
		return false;
	}

	public boolean execCommand(String command, boolean userInterface)
	{
		return false;
	}

	public boolean execCommand(String command, boolean userInterface, Object value)
	{
		return false;
	}

	public void focus()
	{
		// Nothing for the parser.
	}

	// The all-collection yields either a single node or a node list:
	@Override
	public NodeList getElementsByName(String name)
	{
		// Never returns null: a single node is wrapped in a new list, and a miss gives an empty
		// list.
		Object val = getAll().item(name);
		if (val instanceof NodeList)
		{
			return (NodeList) val;
		}
		GomezNodeListImpl ret = new GomezNodeListImpl();
		if (val == null) return ret;
		ret.addNode((Node) val);
		return ret;
	}

	public boolean hasFocus()
	{
		return false;
	}

	public void mergeAttributes(Object source)
	{
		this.mergeAttributes(source, true);
	}

	public void mergeAttributes(Object source, boolean preserve)
	{
		return;
	}

	public boolean queryCommandEnabled(String command)
	{
		return false;
	}

	public boolean queryCommandIndeterm(String command)
	{
		return false;
	}

	public boolean queryCommandState(String command)
	{
		return false;
	}

	public boolean queryCommandSupported(String command)
	{
		return false;
	}

	public boolean queryCommandValue(String command)
	{
		return false;
	}

	public void recalc()
	{
		this.recalc(false);
	}

	public void recalc(boolean force)
	{
		return;
	}

	public void releaseCapture()
	{
		// Nothing to release for the parser.
	}

	public void setActive()
	{
		// We don't do anything with this.
	}

	public Location getLocation()
	{
		return location;
	}

	public void setLocation(String url)
	{
		location.setHref(url);
	}

	@NOJS
	public URL getBaseUrl()
	{
		if (baseURL == null)
		{
			// The parent comparison treats a window that is its own parent as top-level; only a
			// blank document in a child window borrows the parent's URL.
			if ((this.getLocation().isBlank()) && (this.getParentWindow().getParent() != this.getParentWindow()))
			{
				// Grab the base url from the parent window.
				return this.getParentWindow().getParent().getLocation().getURL();
			}

			return this.getLocation().getURL();
		}
		return baseURL;
	}

	@NOJS
	public void setBaseUrl(String href)
	{
		// The first usable href wins and later calls are ignored; a null or blank href, or a
		// malformed one such as a relative "/dir/", leaves baseURL null, so a later call can still
		// set it.
		if (baseURL == null)
		{
			if (href == null || "".equals(href.trim())) return;

			try
			{
				baseURL = new URL(href);
			}
			catch (MalformedURLException e)
			{
				logger.warn("Malformed base url: " + href);
			}
		}
	}

	@NOJS
	public HttpReply getHttpReply()
	{
		return httpReply;
	}

	@NOJS
	public void setHttpReply(HttpReply reply)
	{
		httpReply = reply;
	}

	@NOJS
	public void addDeferredScript(GomezHTMLScriptElementImpl script)
	{
		deferredScripts.add(script);
	}

	/**
	 * Polls until the queue is empty, so scripts queued while this runs are executed in the same
	 * pass; if one throws, the scripts after it stay queued.
	 */
	@NOJS
	protected void executeDeferredScripts()
	{
		logger.info("Executing deferred scripts: " + location);
		GomezHTMLScriptElementImpl script = null;
		while ((script = deferredScripts.poll()) != null)
			script.executeDeferred();
	}

	public int getRecordNumber()
	{
		return -1;
	}

	@NOJS
	public void commitPendingDocumentWrites()
	{
		// Only the buffer swap is done under the lock; injection happens outside it.
		StringBuilder sb = new StringBuilder();


		synchronized(pendingDocumentWrites)
		{
			// With an empty buffer, sb stays empty and the builder is still called with "".
			if(pendingDocumentWrites.length() > 0)
			{
				String toWrite = this.clearPendingDocumentWrites();
				sb.append(toWrite);
			}
		}


		// Runs after this method releases its lock, so other threads can buffer writes during
		// injection, unless the caller already holds the lock, as write does.
		getBuilder().inject(sb.toString());
	}

	/**
	 * Returns the buffered text and empties the buffer as one atomic step; callers can use it to
	 * drop pending writes without injecting them.
	 */
	@NOJS
	public String clearPendingDocumentWrites()
	{
		synchronized(pendingDocumentWrites)
		{
			String r = pendingDocumentWrites.toString();
			pendingDocumentWrites.setLength(0);
			return r;
		}
	}

	@NOJS
	public CSSManager getCSSManager()
	{
		return cssManager;
	}

	@NOJS
	protected URL getBaseUrlFromActiveWindow()
	{
		// Prefers the window of the running script as reported by JSUtils, so URLs resolve against
		// the calling script's document; otherwise it uses this document's own window.
		Window activeWindow = JSUtils.getActiveWindow();

		if (activeWindow == null) activeWindow = this.getParentWindow();

		return activeWindow.getDocument().getBaseUrl();
	}

	@NOJS
	public String calculateUrlString(String url)
	{
		// Null or blank input gives null. Resolution uses this document's base URL from
		// getBaseUrl, not the active window's.
		if (url == null || "".equals(url.trim())) return null;

		URL base = getBaseUrl();
		try
		{
			return NetUtils.calculateUrl(base, url).toString();
		}
		catch (MalformedURLException e)
		{
			logger.warn("Error calculating the URL for: " + url, e);
			// On failure the input is returned unchanged, so callers may receive an unresolved
			// string.
			return url;
		}
	}

	@NOJS
	public void addImageUrl(String url)
	{
		// The URL is hashed as given, while containsImage hashes the resolved form, so entries
		// match only when they were added already resolved.
		synchronized (imageIds)
		{
			imageIds.add(Utils.getCheckSum(url, "md5"));
		}
	}

	// Resolves the url against the base url and checks it against the recorded image urls.
	@NOJS
	public boolean containsImage(String url)
	{

		// Null or blank URLs resolve to null and are reported as absent.
		url = calculateUrlString(url);

		if (url == null) return false;

		String id = Utils.getCheckSum(url, "md5");
		synchronized (imageIds)
		{
			return imageIds.contains(id);
		}
	}

	public DocumentBuilder getBuilder()
	{
		return this.builder;
	}
}
