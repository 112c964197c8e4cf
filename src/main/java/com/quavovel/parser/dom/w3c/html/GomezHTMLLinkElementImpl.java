/*
 * Maps a link element's attributes and loads its style sheet once the element is in the document
 * and has an href with rel stylesheet. Every attribute write and every change of document
 * membership call createStyleSheetIfNeeded, so the load starts on whichever of these completes the
 * conditions last.
 */
package com.quavovel.parser.dom.w3c.html;

import com.quavovel.common.util.NetUtils;
import com.quavovel.parser.css.StyleSheet;

import java.net.MalformedURLException;
import java.net.URL;

import org.apache.log4j.Logger;
import org.mozilla.javascript.NOJS;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.html.HTMLLinkElement;

public class GomezHTMLLinkElementImpl extends GomezHTMLElementImpl implements HTMLLinkElement
{

	/**
	 * Assigned only when a load starts and never cleared, so each element loads at most one sheet,
	 * and later href changes do not reload it.
	 */
	private StyleSheet							styleSheet	= null;
	private static final Logger	logger		= Logger.getLogger( GomezHTMLLIElementImpl.class);

	public GomezHTMLLinkElementImpl(Document doc, String tag)
	{
		super(doc, tag);
	}

	public String getCharset()
	{
		return getAttribute("charset");
	}

	public String getHref()
	{
		return getAttribute("href");
	}

	public String getHreflang()
	{
		return getAttribute("hreflang");
	}

	public String getMedia()
	{
		return getAttribute("media");
	}

	public String getRel()
	{
		return getAttribute("rel");
	}

	public String getRev()
	{
		return getAttribute("rev");
	}

	public String getTarget()
	{
		return getAttribute("target");
	}

	public String getType()
	{
		return getAttribute("type");
	}

	public void setCharset(String charset)
	{
		setAttribute("charset", charset);
	}

	public void setHref(String href)
	{
		setAttribute("href", href);
	}

	public void setHreflang(String hreflang)
	{
		setAttribute("hreflang", hreflang);
	}

	public void setMedia(String media)
	{
		setAttribute("media", media);
	}

	public void setRel(String rel)
	{
		setAttribute("rel", rel);
	}

	public void setRev(String rev)
	{
		setAttribute("rev", rev);
	}

	public void setTarget(String target)
	{
		setAttribute("target", target);
	}

	public void setType(String type)
	{
		setAttribute("type", type);
	}

	/**
	 * Loads the style sheet as soon as the needed attributes are set.
	 */
	@NOJS
	public void setAttribute(String name, Object value, boolean fromParser) throws DOMException
	{
		super.setAttribute( name, value, fromParser);
		createStyleSheetIfNeeded();
	}

	@NOJS
	public void setInDocument(boolean inDocument)
	{
		super.setInDocument( inDocument);
		createStyleSheetIfNeeded();
		// onload fires on every call, whether the element is added or removed, and whether or not
		// a sheet was loaded.
		fireEvent("onload");
	}

	protected void createStyleSheetIfNeeded()
	{
		if( null == styleSheet && isInDocument())
		{
			if( hasAttribute( "href") && "stylesheet".equalsIgnoreCase( getAttribute( "rel")))
			{
				try
				{
					// href is resolved against the document's base URL; a malformed URL leaves
					// styleSheet null, so the next attribute write or insertion tries again.
					URL url = NetUtils.calculateUrl( getOwnerDocument().getBaseUrl(), getHref());
					styleSheet = new StyleSheet( this);
					styleSheet.load( url);
				}
				catch( MalformedURLException e )
				{
					logger.error( "Malformed Style Sheet url: " + getHref(), e);
				}
			}
		}
	}
}
