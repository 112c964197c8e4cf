package com.quavovel.parser.dom.ns;

import com.quavovel.http.headers.HeaderFactory;
import com.quavovel.http.headers.Headers;
import com.quavovel.http.manager.TransactionState;

/**
 * The IE window.navigator object. The user agent and languages are the ones
 * the transaction sends in its headers.
 */
public class Navigator
{
	private static final String MOZILLA = "Mozilla/";

	private final TransactionState state;

	public Navigator(TransactionState state)
	{
		this.state = state;
	}

	/**
	 * The value of a header as the current page sends it, else as the agent sends it by default.
	 */
	private String header(String name)
	{
		HeaderFactory hf = state == null ? null : state.getHeaderFactory();
		String value = hf == null ? null : hf.getConfiguredHeaders().getFirstValue(name);
		return value != null ? value : HeaderFactory.DEFAULT_HEADERS.getFirstValue(name);
	}

	public String getUserAgent()
	{
		return header(HeaderFactory.USER_AGENT);
	}

	public String getAppCodeName()
	{
		return "Mozilla";
	}

	public String getAppName()
	{
		return "Microsoft Internet Explorer";
	}

	public String getAppVersion()
	{
		String ua = getUserAgent();
		return ua.startsWith(MOZILLA) ? ua.substring(MOZILLA.length()) : ua;
	}

	public String getAppMinorVersion()
	{
		return "0";
	}

	public String getBrowserLanguage()
	{
		String lang = header(HeaderFactory.ACCEPT_LANGUAGE);
		int end = lang.indexOf(',');
		return (end < 0 ? lang : lang.substring(0, end)).trim();
	}

	public String getUserLanguage()
	{
		return getBrowserLanguage();
	}

	public String getSystemLanguage()
	{
		return getBrowserLanguage();
	}

	public boolean getCookieEnabled()
	{
		return true;
	}

	public boolean getOnLine()
	{
		return true;
	}

	public String getCpuClass()
	{
		return "x86";
	}

	public String getPlatform()
	{
		return "Win32";
	}

	public boolean javaEnabled()
	{
		return false;
	}

	public boolean taintEnabled()
	{
		return false;
	}
}
