package com.quavovel.common.util;

import java.net.MalformedURLException;
import java.net.URL;

import org.apache.log4j.Logger;

public class ValidationUtils
{
	static Logger logger = Logger.getLogger(ValidationUtils.class.getName());
	
	
	/**
	 * A full check on an ipaddress; currently always succeeds
	 * 
	 * @return boolean - true if valid ip address
	 */
	public static boolean isValidIP()
	{
		return true;
	}//end isValidIP
	
	/**
	 * Helper method to check for blank strings and null
	 * 
	 * @param testString
	 * @return boolean - true if the string is neither null nor empty
	 */
	public static boolean isValidString(String testString)
	{
		return (testString != null && !testString.equals(""));
	}//end isValidString
	
	/**
	 * A full check on a server name; currently always succeeds
	 * 
	 * @return boolean - true for valid server name
	 */
	public static boolean isValidServerName()
	{
		return true;
	}//end isValidServerName
	
	
	/**
	 * Returns true if the port string is parsable into an int and is in the valid range
	 * of 1 to 65535
	 * 
	 * @param port - the port to check
	 * @return boolean - true if the port was valid
	 */
	public static boolean isValidPort(String port)
	{
		try {
			int portInt = Integer.parseInt(port);
			return isValidPort(portInt);
		}
		catch (NumberFormatException nfe) {
			return false;
		}
	}
	
	
	/**
	 * Returns true if the port passed in is within the range of 
	 * 1 to 65535
	 * @param port - the port to check
	 * @return boolean - true if the port was valid
	 */
	public static boolean isValidPort(int port)
	{
		return (port >= 1 && port <= 65535);
	}
	
	
	/**
	 * Parses a url to ensure it's in the right format
	 * 
	 * @param url - the url string to check
	 * @return boolean - true for valid url
	 */
	public static boolean isValidUrl(String url)
	{
		try {
			new URL(url);
			return true;
		}
		catch (MalformedURLException e) {
		}
	  	
		return false;
	}
	
	
	/**
	 * Is the passed in string a valid http url
	 * 
	 * @param url - the url string to check
	 * @return boolean - true if it was a valid http or https url
	 */
	public static boolean isValidHttpUrl(String url)
	{
		try {
			URL testURL = new URL(url);
			
			// check the protocol
			if ("http".equals(testURL.getProtocol()) || "https".equals(testURL.getProtocol())) {
				// now make sure there's a host on it
				if (testURL.getHost() != null && testURL.getHost().length() != 0) {
					return true;
				}
			}
		}
		catch (MalformedURLException e) {
		}
	  	
		return false;	
	}
	
	/**
	 * Returns whether or not the passed in string is a valid integer as 
	 * per the Integer.ParseInt(string) method on the String.
	 *
	 * An empty/null string will not be considered a valid int.
	 * 
	 * @param value String to check
	 * @return boolean
	 */
	public static boolean isValidInt(String value) {
		return isValidInt(value, false);
	}//end isValidInt
	
	
	/**
	 * Returns whether or not the passed in string is a valid integer as 
	 * per the Integer.ParseInt(string) method on the String.
	 * 
	 * Takes in 2nd parameter for whether or not a blank string should
	 * be considered a valid integer.  A null string is never valid.
	 * 
	 * @param value String to check
	 * @param emptyIsValid boolean, indicates whether or not an empty string should be
	 * 				considered a valid integer
	 * @return boolean
	 */
	public static boolean isValidInt(String value, boolean emptyIsValid) 
	{
		if (value != null) {				
			if (value.trim().equals("")) {
				// string was empty or blank
				return emptyIsValid;
			}
			else {
				// string was non-empty so parse it
				try {				
					Integer.parseInt(value.trim());
					return true;
				} catch (NumberFormatException numEx) {
					return false;
				}//endtry              
			}//endif
		}//endif
		
		return false;
	}//end isValidInt
}//end class
