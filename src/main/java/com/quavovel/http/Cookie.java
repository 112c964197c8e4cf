/*
 * Parses one Set-Cookie value into a cookie whose name, value, domain, path, expiry and secure
 * flag come from the header text, with domain and path defaulting to the request's host and path.
 * The constructor runs parsePath on the request path and then parseCookieValue, which may override
 * both. Identity for equals and hashCode is name, path and domain only, so a later cookie with the
 * same three replaces an earlier one in a map. compareTo orders cookies for building a request
 * header.
 */
package com.quavovel.http;

import com.quavovel.common.util.DateConverter;

import java.net.URI;
import java.util.Date;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

public class Cookie implements Comparable<Cookie>
{
    protected static final Logger logger = Logger.getLogger(Cookie.class.getName());

    protected String domain = null;
    protected String path = null;
    protected String name = "";
    protected String value = null;
    protected Date expires;

    public String cookieValue;
    public boolean isSecureOnly = false;

    /**
     * constructor
     *
     * the domain and path default to the request's host and path and may be
     * overridden by the attributes of the cookie value.
     */
    public Cookie(String domain, String path, String newValue)
    {
        this.domain = domain;
        this.path = parsePath(path);
        parseCookieValue(newValue);
    }

    /**
     * return and parse a path for a cookie
     */
    protected static String parsePath(String file)
    {
        // Strips any query and keeps everything up to the last slash: '/dir/page.html?x=1' gives
        // '/dir/'. Null, or a path with no slash, gives '/'.
        if (file == null)
            return "/";    // root path

        int index;
        if ((index = file.indexOf('?')) != -1)
            file = file.substring(0, index);

        index = file.lastIndexOf('/');
        if (index == -1)
            return "/";

        return file.substring(0, index + 1);
    }

    /**
     * parse all the cookie value attributes
     */
    protected void parseCookieValue(String newValue)
    {
        this.cookieValue = newValue;

        // Captured before any domain attribute overwrites domain, so the domain check always tests
        // against the request host.
        String requestHost = domain;
        boolean firstToken = true;

        // The tokenizer skips empty segments between semicolons; a segment with no '=' yields that
        // text as key and an empty value.
        StringTokenizer tokenizer = new StringTokenizer(cookieValue, ";");
        while (tokenizer.hasMoreTokens())
        {
            String token = tokenizer.nextToken();

            int equalsIndex = token.indexOf("=");

            String key = ((equalsIndex == -1) ? token : token.substring(0,
                    equalsIndex)).trim();
            String tempValue = ((equalsIndex == -1) ? "" : token
                    .substring(equalsIndex + 1)).trim();

            // The first segment is the name=value pair; later ones are attributes, and unknown
            // attributes are ignored.
            if (firstToken)
            {
                name = key;
                value = tempValue;

                firstToken = false;
            }
            else
            {
                if (key.equalsIgnoreCase("domain"))
                {
                    if (isValidDomain(tempValue) && hostMatchesDomain(requestHost, tempValue))
                        domain = tempValue;
                }
                else if (key.equalsIgnoreCase("path"))
                {
                    path = tempValue;
                }
                else if (key.equalsIgnoreCase("expires"))
                {
                    if(CookieDatabase.DEBUG)
                        logger.debug ("Trying to convert expires==" + tempValue);

                    // When convertDate yields null, expires stays null and isExpired treats the
                    // cookie as not expired.
                    expires = DateConverter.convertDate(tempValue);
                    if (expires == null)
                        logger.error ("Failed to parse expires header: " + tempValue);
                    else
                        if(CookieDatabase.DEBUG)
                            logger.debug ("Got expires==" + expires);
                }
                else if (key.equalsIgnoreCase("secure"))
                {
                    this.isSecureOnly = true;
                }
            }
        }
    }

    /**
     * is this a valid domain string?
     */
    protected boolean isValidDomain(String domainToCheck)
    {
        if (domainToCheck.length() == 0)
            return false;

        // A leading dot is dropped before counting labels, so '.a.org' counts two and '.org'
        // counts one.
        if (domainToCheck.charAt(0) == '.')
            domainToCheck = domainToCheck.substring(1);

        StringTokenizer tokenizer = new StringTokenizer(domainToCheck, ".");
        int iNames = tokenizer.countTokens();

        return (iNames >= 2);
    }

    /**
     * does the request host lie within the given cookie domain?
     */
    private static boolean hostMatchesDomain(String host, String cookieDomain)
    {
        // With no request host, any domain attribute passes.
        if (host == null)
            return true;

        String d = cookieDomain.startsWith(".") ? cookieDomain.substring(1) : cookieDomain;
        // Matches the exact host or any subdomain, case-insensitively: 'x.a.org' ends with
        // '.a.org', but 'xa.org' does not.
        return host.equalsIgnoreCase(d)
                || host.toLowerCase().endsWith("." + d.toLowerCase());
    }

    public String getName()
    {
        return name;
    }

    public String getValue()
    {
        return value;
    }

    public void setValue (String val)
    {
        value = val;
    }

    public boolean isExpired()
    {
        // A cookie with no expiry is a session cookie and never reports expired.
        if (expires == null)
            return false;

        return expires.before(new Date());
    }

    public Date getExpires()
    {
        // Hands out a copy so callers cannot change the stored expiry.
        return (expires == null) ? null : (Date)expires.clone();
    }

    public String getPath()
    {
        return path;
    }

    public String getDomain()
    {
        return domain;
    }

    public void setSecure( boolean sec ) {
        this.isSecureOnly = sec;
    }

    public boolean getSecure() {
        return this.isSecureOnly;
    }

    /**
     * returns a tostring representation of this cookie.
     */
    public String toString()
    {
        return String.format("name==%1$s, value==%2$s, expires==%3$tc",
				name, value, expires);
    }

    /**
     * compare this cookie to the remote.
     *
     * sort by longest and most nested paths first. for different paths, sort alphabetical
     */
    public int compareTo(Cookie lvalue)
    {
        if (this == lvalue)
            return 0;

        //Special algorithm - sort the thing in the right order for when digesting.
        //For each path length, sort by name. Longer path lengths come first.
        if (this.getPath().length() == lvalue.getPath().length())
        {
            // Paths of equal length order by path text, then by name; paths of unequal length fall
            // to the else branch, where the longer path sorts first, e.g. '/a/b/' before '/a/'.
            int pathCompare = this.getPath().compareTo( lvalue.getPath() );
            if ( 0 != pathCompare )
                return pathCompare;
            else
                return this.getName().compareTo( lvalue.getName() );
        }
        else
            return (this.getPath().length() > lvalue.getPath().length()) ? -1 : 1;
    }


    public int hashCode()
    {
        // Hashes the same three fields that equals compares, using fixed constants for nulls,
        // which keeps the two consistent.
        return  (name == null ? 17 : name.hashCode())
                ^ (path == null ? 31 : path.hashCode())
                ^ (domain == null? 53 : domain.hashCode());
    }

    private boolean isEqual( String string1, String string2 )
    {
        return (string1 == null ? string2 == null : string1.equals( string2 ));
    }

    public boolean equals (Object obj)
    {
        if ( obj == this )
            return true;

        if ( obj == null || !(obj instanceof Cookie) )
            return false;

        Cookie lvalue = (Cookie)obj;

        // Value, expiry and the secure flag are not part of identity.
        return isEqual(lvalue.getPath(), this.path) &&
               isEqual(lvalue.getDomain(), this.domain) &&
               isEqual(lvalue.getName(), this.name);
    }

    public static void main( String args[] ) throws Exception {
        // Command-line check: args[0] is a URI supplying host and path, args[1] the Set-Cookie
        // text; prints the parsed cookie.
        URI uri = new URI(args[0]);
        Cookie c = new Cookie (uri.getHost(), uri.getPath(), args[1]);
        System.out.println(c);
    }
}
