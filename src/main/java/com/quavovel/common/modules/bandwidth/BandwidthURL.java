/*
 * Describes one bandwidth-test source: a numeric id, a URL, an optional object name to search for
 * in that URL's page, and counters for uses and failures. populate reads back the shape that toXML
 * writes: id, Use and Fail as attributes, and URL and Object as child elements. A missing Use or
 * Fail is treated as 0. Two instances are equal when their ids match, whatever their URLs or
 * counters.
 */
package com.quavovel.common.modules.bandwidth;

import com.quavovel.common.include.ITransportable;
import com.quavovel.common.include.XMLParseException;

import java.io.Serializable;

import org.jdom.Element;

/**
 * Class to store URLs used for bandwidth test.
 */
public class BandwidthURL implements ITransportable, Serializable
{
	public final static String ROOT_TAG = "BandwidthURL";
	private final static String URL = "URL";
	private final static String OBJECT = "Object";
	public final static String ID = "Id";
	public final static String USE = "Use";
	public final static String FAIL = "Fail";
	private long myID;
	private String myURL;
	private String myObject;
	private long usage;
	private int failures;

	public BandwidthURL()
	{
	}

	public BandwidthURL(long id, String url, String object)
	{
		this(id, url, object, 0);
	}

	public BandwidthURL(long id, String url, String object, int fail)
	{
		myID = id;
		myURL = url;
		myObject = object;
		// Usage always starts at 0, while a failure count can be carried in.
		usage = 0;
		failures = fail;
	}

	public String getURL()
	{
		return myURL;
	}

	public String getObject()
	{
		return myObject;
	}

	public long getID()
	{
		return myID;
	}

	public long getUsage()
	{
		return usage;
	}

	public int getFailures()
	{
		return failures;
	}

	public void incrementUsage()
	{
		usage += 1;
	}

	public void incrementFailures()
	{
		failures += 1;
	}

	public long getWeight()
	{
		// Each failure weighs twice as much as each use; for example, 3 uses and 2 failures give
		// 7.
		return usage * 1 + failures * 2;
	}

	public void populate(Element xml) throws XMLParseException
	{

		// A missing or non-numeric Id attribute makes parseLong throw NumberFormatException, which
		// is not converted to XMLParseException.
		myID = Long.parseLong(xml.getAttributeValue(ID));
		myURL = xml.getChildText(URL);
		myObject = xml.getChildText(OBJECT);
		usage = Long.parseLong((xml.getAttributeValue(USE) == null) ? "0": xml.getAttributeValue(USE));
		failures = Integer.parseInt((xml.getAttributeValue(FAIL) == null) ? "0": xml.getAttributeValue(FAIL));
}

	public Element toXML()
	{
		Element rvalue = new Element(ROOT_TAG);
		rvalue.setAttribute(ID, Long.toString(myID));
		rvalue.addContent(new Element(URL).addContent(myURL));
		rvalue.addContent(new Element(OBJECT).addContent(myObject));
		rvalue.setAttribute(USE, Long.toString(usage));
		rvalue.setAttribute(FAIL, Integer.toString(failures));
		return rvalue;
	}

	public boolean equals(Object obj)
	{
		if (!(obj instanceof BandwidthURL))
		{
			return false;
		}
		return (myID == ((BandwidthURL) obj).getID());
	}

	public String toString()
	{
		StringBuffer buf = new StringBuffer();
		buf.append("ID=");
		buf.append(myID);
		buf.append(" URL=");
		buf.append(myURL);
		buf.append(" Object=");
		buf.append(myObject);
		buf.append(" Usage=");
		buf.append(usage);
		buf.append(" Failures=");
		buf.append(failures);
		return buf.toString();
	}
}
