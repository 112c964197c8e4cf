/*
 * An EMBED element that resolves its src attribute against the owner document and, once it has a
 * src, is in the document and is not inside an OBJECT, requests that URL through the parent
 * window's download manager as the reply's observer. Setting src or changing in-document status
 * re-checks these conditions, and any reply fires onload.
 */
package com.quavovel.parser.dom.w3c.html;

import com.quavovel.http.HttpObserver;
import com.quavovel.http.HttpReply;
import com.quavovel.http.Request;

import org.apache.log4j.Logger;
import org.mozilla.javascript.NOJS;
import org.w3c.dom.Document;

public class GomezHTMLEmbedElementImpl extends GomezHTMLElementImpl implements HttpObserver
{

	private static final Logger logger = Logger.getLogger(GomezHTMLEmbedElementImpl.class);

	public GomezHTMLEmbedElementImpl(Document doc, String tag)
	{
		super(doc, tag);
	}

	@Override
	public String getAttribute(String name)
	{
		String val = super.getAttribute(name);

		// Only src is resolved, so fetchIfNeeded reads the full URL rather than the raw value.
		if("src".equals(name))
			val = getOwnerDocument().calculateUrlString(val);

		return val;
	}

	@Override
	public void setAttribute(String name, String value ,int caseSensitive)
	{
		super.setAttribute(name, value, caseSensitive);
		if("src".equals(name))
			fetchIfNeeded();
	}

	@Override
	public void setInDocument(boolean value)
	{
		super.setInDocument(value);
		// Runs on removal too; the isInDocument check then stops any request.
		fetchIfNeeded();
	}

	protected void fetchIfNeeded()
	{
		//if we are in the doc and we have src and we don't have a parent of OBJECT
		if(hasAttribute("src") && isInDocument() && !"OBJECT".equals(getParentNode().getNodeName()))
		{
			String src = getAttribute("src");
			try
			{
				getParentWindow().getDownloadManager().sendRequest(new Request(src), this);
			}
			catch(Exception e)
			{
				// The failure is only logged, so onload never fires for this fetch.
				logger.error("Error fetching embed: " + src);
			}
		}
	}

	@Override
	@NOJS()
	public void observe(HttpReply reply, HttpObserver.Event type)
	{
		//a fetched EMBED fires an onload event
		fireEvent("onload");
	}


}
