package com.quavovel.parser.css;

import com.quavovel.http.HttpObserver;
import com.quavovel.http.HttpReply;
import com.quavovel.http.Request;
import com.quavovel.parser.dom.w3c.html.GomezHTMLDocumentImpl;
import com.quavovel.parser.dom.w3c.html.GomezHTMLElementImpl;
import com.quavovel.parser.dom.w3c.html.GomezHTMLLinkElementImpl;
import com.quavovel.parser.dom.w3c.html.GomezHTMLStyleElementImpl;

import java.net.URL;
import java.util.ArrayList;

import org.apache.log4j.Logger;
import org.mozilla.javascript.NOJS;

/**
 * A style sheet of a document: the text of a STYLE element, a LINKed or
 * created sheet, or a sheet @imported by another one. Top-level sheets join
 * the document's CSSManager in the order they get their text, and are
 * parsed in that order; an import is fetched and parsed while its parent is
 * parsed, so its rules come before the parent's own.
 */
public class StyleSheet
{
	private static final Logger logger = Logger.getLogger(StyleSheet.class);

	private final GomezHTMLDocumentImpl document;
	private final GomezHTMLElementImpl owner; // the STYLE or LINK element, if any
	private final StyleSheet parent;
	private final ArrayList<StyleSheet> imports = new ArrayList<StyleSheet>();

	private URL url; // where the sheet was loaded from; null for inline text
	private String cssText;
	private boolean registered = false;
	private volatile boolean loading = false;
	private volatile boolean complete = false;

	public StyleSheet(GomezHTMLDocumentImpl document)
	{
		this(document, null, null);
	}

	public StyleSheet(GomezHTMLStyleElementImpl style)
	{
		this(style.getOwnerDocument(), style, null);
	}

	public StyleSheet(GomezHTMLLinkElementImpl link)
	{
		this(link.getOwnerDocument(), link, null);
	}

	public StyleSheet(StyleSheet parent)
	{
		this(parent.document, null, parent);
	}

	private StyleSheet(GomezHTMLDocumentImpl document, GomezHTMLElementImpl owner, StyleSheet parent)
	{
		this.document = document;
		this.owner = owner;
		this.parent = parent;
	}

	private CSSManager getManager()
	{
		return document.getCSSManager();
	}

	/**
	 * Top-level sheets take their place in the document once they have content.
	 */
	private synchronized void register()
	{
		// Only top-level sheets join the manager; an import is parsed through its parent.
		if (!registered && parent == null)
		{
			registered = true;
			getManager().add(this);
		}
	}

	/**
	 * Fetches the sheet: an import while its parent is parsed, any other sheet in the background.
	 */
	public void load(URL u)
	{
		if (getManager().exists(u) || (parent != null && parent.exists(u)))
		{
			// already in the document (or an @import cycle): its rules are there already
			logger.debug("Style sheet already loaded: " + u);
			if (parent == null)
			{
				// The sheet is registered before it is completed, so the manager always knows a
				// sheet it is told is complete.
				register();
				getManager().complete(this);
			}
			else
			{
				complete = true;
			}
			return;
		}
		url = u;
		// loading is set before the request so that a reply can clear it. For an import, loading
		// still true after the blocking call means no reply arrived.
		loading = true;
		register();
		HttpObserver observer = new HttpObserver()
		{
			public void observe(HttpReply reply, Event event)
			{
				// Only a finished download with a reply counts; other events are ignored.
				if (reply != null && event == Event.DownloadComplete)
				{
					loaded(reply);
				}
			}
		};
		try
		{
			if (parent != null)
			{
				// The import is fetched blocking, so its rules are parsed before the rest of its
				// parent.
				document.getDownloadManager().sendBlockingRequest(new Request(u), observer);
			}
			else if (!document.getDownloadManager().sendRequest(new Request(u), observer))
			{
				// The request was refused, so the sheet is completed now instead of leaving the
				// manager waiting for it.
				loading = false;
				getManager().complete(this);
			}
		}
		catch (Exception e)
		{
			logger.error("Failed to load style sheet: " + u, e);
			// If loaded() already ran, loading is false and the sheet is not completed a second
			// time.
			if (parent == null && loading)
			{
				loading = false;
				getManager().complete(this);
			}
		}
		if (parent != null && loading)
		{
			// not fetched now (refused, queued or failed): the import stays empty
			loading = false;
			complete = true;
		}
	}

	private void loaded(HttpReply reply)
	{
		loading = false;
		if (!reply.isSuccess())
		{
			logger.warn("Style sheet not found: " + url);
		}
		// A failed fetch still goes through parse with null text, so the manager reaches the sheet
		// in its turn. parse() skips null text.
		setCssText(reply.isSuccess() ? reply.getBodyString() : null);
	}

	public String getCssText()
	{
		return cssText;
	}

	/**
	 * Sets the text of the sheet and has it parsed in its turn.
	 */
	public void setCssText(String text)
	{
		cssText = text;
		register();
		// Cleared so that the sheet counts as pending until the manager has parsed the new text.
		complete = false;
		getManager().parse(this);
	}

	/**
	 * A sheet applies to the screen unless its media or type say otherwise.
	 */
	public boolean isApplicable()
	{
		if (parent != null)
		{
			return parent.isApplicable();
		}
		if (owner == null)
		{
			return true;
		}
		String type = owner.getAttribute("type");
		// A missing or blank type counts as text/css.
		if (type != null && type.trim().length() > 0 && !"text/css".equalsIgnoreCase(type.trim()))
		{
			return false;
		}
		String media = owner.getAttribute("media");
		if (media == null || media.trim().length() == 0)
		{
			return true;
		}
		media = media.toLowerCase();
		// The media list is matched by substring. For example, "print, Screen" applies and "print"
		// does not.
		return media.contains("screen") || media.contains("all");
	}

	/**
	 * The url of the sheet; inline sheets have the base url of their document.
	 */
	public URL getUrl()
	{
		return url != null ? url : document.getBaseUrl();
	}

	@NOJS
	public void addRule(Rule rule)
	{
		getManager().addRule(rule);
	}

	@NOJS
	public void addImport(StyleSheet s)
	{
		// getImports hands out this list itself, so anyone iterating it should hold the same lock.
		synchronized (imports)
		{
			imports.add(s);
		}
	}

	public ArrayList<StyleSheet> getImports()
	{
		return imports;
	}

	public StyleSheet getParentStyleSheet()
	{
		return parent;
	}

	@NOJS
	public void setComplete(boolean complete)
	{
		this.complete = complete;
	}

	@NOJS
	public boolean isLoading()
	{
		return loading;
	}

	@NOJS
	public boolean isComplete()
	{
		return complete;
	}

	@NOJS
	public void parse()
	{
		if (cssText != null)
		{
			new CssParser().parse(this);
		}
	}

	/**
	 * Whether this sheet, an import of it, or a sheet it is imported into, came from the url.
	 */
	@NOJS
	public boolean exists(URL u)
	{
		String s = u.toExternalForm();
		// URLs are compared as strings, because URL.equals may resolve host names.
		if (url != null && url.toExternalForm().equals(s))
		{
			return true;
		}
		synchronized (imports)
		{
			for (StyleSheet i : imports)
			{
				if (i.exists(u))
				{
					return true;
				}
			}
		}
		return false;
	}

	public String toString()
	{
		return "StyleSheet[" + (url != null ? url.toString() : (owner != null ? owner.getNodeName() : "created")) + "]";
	}
}
