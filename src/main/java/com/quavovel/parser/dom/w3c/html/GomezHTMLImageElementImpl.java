/*
 * Image element that keeps its properties in lowercase attributes and loads its picture whenever
 * src is set. setAttribute either starts fetch or, for a src the document already holds, reports
 * completion at once. fetch sends a request to the parent window's download manager with this
 * element as the observer. observe then marks the image loaded and fires onload.
 */
package com.quavovel.parser.dom.w3c.html;

import com.quavovel.http.HttpObserver;
import com.quavovel.http.HttpReply;
import com.quavovel.http.Request;
import com.quavovel.parser.dom.w3c.W3cUtils;

import java.net.MalformedURLException;
import java.net.URL;

import org.apache.log4j.Logger;
import org.mozilla.javascript.NOJS;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.html.HTMLImageElement;

public class GomezHTMLImageElementImpl extends GomezHTMLElementImpl implements
		HTMLImageElement, HttpObserver {
	
	private static final Logger logger = Logger.getLogger(GomezHTMLImageElementImpl.class.getName());
	
	/**
	 * Set by observe and never cleared, so after a src change it stays true while the new download
	 * is pending.
	 */
	private boolean loaded = false;

	public GomezHTMLImageElementImpl (Document doc, String tag) {
		super(doc, tag);
	}

	public boolean getIsMap() {
		return W3cUtils.toBool(getAttribute("ismap"));
	}

	public void setIsMap(boolean isMap) {
		setAttribute("ismap", Boolean.valueOf(isMap));
	}

	public String getAlign() {
		return getAttribute("align");
	}

	public String getAlt() {
		return getAttribute("alt");
	}

	public String getBorder() {
		return getAttribute("border");
	}

	public String getHeight() {
		return getAttribute("height");
	}

	public String getHspace() {
		return getAttribute("hspace");
	}

	public String getLongDesc() {
		return getAttribute("longdesc");
	}

	public String getLowSrc() {
		return getAttribute("lowsrc");
	}

	public String getName() {
		return getAttribute("name");
	}

	public String getSrc() {
		return getAttribute("src");
	}
	
	/**
	 * Falls back to the resolved src when there is no href attribute, so images without href still
	 * report their source URL.
	 */
	public String getHref() {
		if (this.hasAttribute("href")) {
			return getAttribute("href");
		}
		
		return getSrc();
	}

	public String getUseMap() {
		return getAttribute("usemap");
	}

	public String getVspace() {
		return getAttribute("vspace");
	}

	public String getWidth() {
		return getAttribute("width");
	}

	public void setAlign(String align) {
		setAttribute("align", align);
	}

	public void setAlt(String alt) {
		setAttribute("alt", alt);
	}

	public void setBorder(String border) {
		setAttribute("border", border);

	}

	public void setHeight(String height) {
		setAttribute("height", height);
	}

	public void setHspace(String hspace) {
		setAttribute("hspace", hspace);

	}

	public void setLongDesc(String longDesc) {
		setAttribute("longdesc", longDesc);

	}

	public void setLowSrc(String lowSrc) {
		setAttribute("lowsrc", lowSrc);
	}

	public void setName(String name) {
		setAttribute("name", name);
	}

	public void setSrc(String src) {
		setAttribute("src", src);
	}

	public void setHref(String href) {
		// href is not stored
	}

	public void setUseMap(String useMap) {
		setAttribute("usemap", useMap);

	}

	public void setVspace(String vspace) {
		setAttribute("vspace", vspace);
	}

	public void setWidth(String width) {
		setAttribute("width", width);
	}
	
	public void click() {
		fireEvent("onclick");
	}
	
	/**
	 * Only the exact lowercase name src is passed through calculateUrlString, and about:blank is
	 * returned unchanged. getSrc and fetch both get the document-calculated URL through this
	 * override.
	 */
	@Override
	public String getAttribute(String name) {
		String value = super.getAttribute(name);
		if ("src".equals(name)) {
			if (!"about:blank".equals(value)) {
			    value = getOwnerDocument().calculateUrlString(value);
			}
		}
		
		return value;
	}
	
	@Override
	@NOJS
	public void setAttribute(String name, Object value, boolean fromParser)
	throws DOMException {		

        super.setAttribute(name, value, fromParser);
		
		if ("src".equalsIgnoreCase(name)) {
			// A src the document already lists skips the download and is reported complete through
			// observe with a null reply.
			if (getOwnerDocument().containsImage(value.toString())) {
				if (logger.isDebugEnabled()) {
					logger.debug("Image exists: " + value.toString() + ".. aborting");
				}
				observe(null, Event.DownloadComplete);
			} else {
		        fetch();
			}
		}
		
		// An onload handler set by the parser after the image has loaded fires right away;
		// setting .onload via js doesn't fire the event
		if (fromParser && loaded && "onload".equalsIgnoreCase(name)) {
			if (hasAttribute("src")) {
			    fireEvent("onload");
			}
		}
	}
	
	/**
	 * Does nothing for a missing or about:blank src. Otherwise it registers the URL with the owner
	 * document, which setAttribute consults through containsImage. It then cancels the download
	 * manager's requests for this element and sends a new one. A malformed URL is only logged, so
	 * onload never fires.
	 */
	protected void fetch() {
		
		String url = getSrc();

		if ((url != null) && !(url.equals("about:blank"))) {
			getOwnerDocument().addImageUrl(url);
			try {
				getParentWindow().getDownloadManager().cancelAll(this);
				getParentWindow().getDownloadManager().sendRequest(new Request(new URL(url)), this);
			} catch (MalformedURLException mue) {
				logger.error("Invalid image url: " + url, mue);
			}
		}
	}

	/**
	 * Ignores both reply and event. Any notification, including the null one from setAttribute,
	 * marks the image loaded and fires onload.
	 */
	public void observe(HttpReply reply, Event event) {
		logger.debug("Image Loaded: " + getSrc());
		loaded = true;
		fireEvent("onload");		
	}
}
