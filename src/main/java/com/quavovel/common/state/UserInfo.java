/*
 * String map of account fields that accepts only the keys listed in ATTRIBUTES. put and populate
 * both filter through isValidAttribute, and toXML hands the map to Utils.mapToXml under the
 * UserInfo root tag, so parsing and serialization share one key set.
 */
package com.quavovel.common.state;

import com.quavovel.common.include.XMLParseException;
import com.quavovel.common.util.Utils;

import java.util.HashMap;
import java.util.Iterator;

import org.apache.log4j.Logger;
import org.jdom.Element;

/**
 * UserInfo holds the account information of a user. The allowable keys are defined as
 * constants in this class.
 */
public class UserInfo extends HashMap<String, String> implements State {

	static Logger logger = Logger.getLogger(UserInfo.class.getName() );

	public static final String ROOT_TAG 		= "UserInfo";
	//
	// Tags for the keys
	//
	public static final String CUST_ID			= "custid";
	public static final String GROUP_ID			= "grpid";
	public static final String LOGIN_NAME		= "login";
	public static final String PASSWORD			= "pwd";
	public static final String FIRST_NAME		= "fname";
	public static final String LAST_NAME		= "lname";
	public static final String ADDRESS			= "addr";
	public static final String ADDRESS2			= "addr2";
	public static final String CITY				= "city";
	public static final String STATE			= "state";
	public static final String ZIPCODE			= "zip";
	public static final String COUNTRY			= "country";
	public static final String REF_CREDIT		= "refcred";
	public static final String OVER18			= "over18";
	public static final String DATA_DISPLAY		= "ddsply";
	public static final String EMAIL			= "email";
	public static final String EMAIL_PERMISSION	= "emailperm";
	
	/**
	 * The allowed key set. The check is case-insensitive, but entries are stored under the
	 * caller's spelling, so put("LOGIN", v) is kept yet get(LOGIN_NAME) will not find it.
	 */
	public static final String ATTRIBUTES[] = {
		CUST_ID,
		GROUP_ID,
		LOGIN_NAME,
		PASSWORD,
		FIRST_NAME,
		LAST_NAME,
		ADDRESS,
		ADDRESS2,
		CITY,
		STATE,
		ZIPCODE,
		COUNTRY,
		REF_CREDIT,
		OVER18,
		DATA_DISPLAY,
		EMAIL,
		EMAIL_PERMISSION };


	public UserInfo() {}
	
	public boolean isValidAttribute(String attribute)
	{
		for (int i = 0; i < ATTRIBUTES.length; i++)
		{
			if(attribute.equalsIgnoreCase(ATTRIBUTES[i]))
				return true;
		}
		return false;
	}


	/**
	 * Parse errors are logged rather than thrown, leaving whatever was read so far; a null element
	 * yields an empty map.
	 */
	public UserInfo(Element in)
	{
		try{
			populate(in); 
		}catch(XMLParseException e){
			logger.error("Error parsing contest info: " + e.getMessage());
		}
	}

	public void populate(Element xml)
	throws XMLParseException
	{
		if (xml == null) return;
		Iterator it = xml.getChildren().iterator();

		while(it.hasNext())
		{
			Element elem = (Element)it.next();
			String name = elem.getName();
			if(isValidAttribute(name))
			{
				// Unknown child elements are dropped silently, text is trimmed, and a repeated
				// element name keeps the last value.
				put(name, elem.getText().trim());
			}
		}
	}

	public String get(String key) 
	{ 
		return super.get(key);
	}

	public String put(String key, String value)
	{
		// A rejected key returns null, the same result as adding a new key, so callers cannot tell
		// the two cases apart from the return value.
		if(isValidAttribute(key)) 
			return super.put(key,value);
		return null;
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
