/*
 * Stores proxy settings as string pairs, one per child element, and writes them back through
 * Utils.mapToXml. Both constructors start with mode "0", so XML without a mode element leaves the
 * proxy disabled.
 */
package com.quavovel.common.state;

import com.quavovel.common.include.XMLParseException;
import com.quavovel.common.util.Utils;

import java.util.HashMap;
import java.util.Iterator;

import org.apache.log4j.Logger;
import org.jdom.Element;

/**
 * ProxyInfo holds the proxy settings: mode (0 = no proxy), proxyHost, proxyPort, pacUrl,
 * authEnabled, authUsername and encryptedAuthPassword.
 */
public class ProxyInfo extends HashMap<String, String> implements State {

	static Logger logger = Logger.getLogger(ProxyInfo.class.getName());

	public static final String ROOT_TAG = "ProxyInfo";

	public ProxyInfo()
	{
		put("mode", "0");
	}

	public ProxyInfo(Element in)
	{
		// Seeds mode before populate, so XML may override it but cannot leave it unset.
		this();
		try {
			populate(in);
		} catch (XMLParseException e) {
			logger.error("Error parsing proxy info: " + e.getMessage());
		}
	}

	public void populate(Element xml)
	throws XMLParseException
	{
		if (xml == null) return;
		Iterator it = xml.getChildren().iterator();
		while (it.hasNext())
		{
			Element elem = (Element)it.next();
			put(elem.getName(), elem.getText().trim());
		}
	}

	public String get(String key)
	{
		return super.get(key);
	}

	public boolean isProxyEnabled()
	{
		// Only the exact string "0" disables the proxy; an empty mode, or a mode removed from the
		// map (null), counts as enabled.
		return !"0".equals(get("mode"));
	}

	public Element toXML()
	{
		return Utils.mapToXml(this, ROOT_TAG);
	}

	public String getRootTag()
	{
		return ROOT_TAG;
	}
}
