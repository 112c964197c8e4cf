/*
 * Stores cookies from responses and builds the Cookie request header for a URL. addCookies splits
 * each Set-Cookie header into individual cookies and stores them through addCookie.
 * getCookiesToSend filters the stored cookies by secure flag, expiry, domain and path, then joins
 * the matches as name=value pairs. Those methods hold the instance lock while touching the map,
 * and addCookies parses before taking the lock.
 */
package com.quavovel.http;

import com.quavovel.common.util.GomezPublicApi;
import com.quavovel.http.headers.Headers;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

public class CookieDatabase
{
    protected static final Logger logger = Logger.getLogger(CookieDatabase.class.getName());
    /**
     * Read once when the class loads, so changing the log level later does not switch these debug
     * messages, or Cookie's, on or off.
     */
    public static final boolean DEBUG = logger.isTraceEnabled();
    /**
     * Attribute names that continue the current cookie when addCookies splits a header; any other
     * name after the first segment starts a new cookie.
     */
    public static final HashSet<String> COOKIE_KEYWORDS = new HashSet<String>();

    /**
     * Each cookie is both key and value, keyed by name, path and domain as Cookie.equals defines
     * them.
     */
    protected HashMap<Cookie, Cookie> cookies = new HashMap<Cookie, Cookie>();


    static
    {
        COOKIE_KEYWORDS.add("expires");
        COOKIE_KEYWORDS.add("comment");
        COOKIE_KEYWORDS.add("domain");
        COOKIE_KEYWORDS.add("max-age");
        COOKIE_KEYWORDS.add("path");
        COOKIE_KEYWORDS.add("secure");
        COOKIE_KEYWORDS.add("version");
        COOKIE_KEYWORDS.add("port");
        COOKIE_KEYWORDS.add("discard");
        COOKIE_KEYWORDS.add("commenturl");
        COOKIE_KEYWORDS.add("httponly");
        COOKIE_KEYWORDS.add("samesite");
        COOKIE_KEYWORDS.add("priority");
        COOKIE_KEYWORDS.add("partitioned");
    }

    public CookieDatabase()
    {
    }

    @GomezPublicApi
    public synchronized void clearCookies()
    {
        cookies.clear();
    }

    public synchronized void addCookie(Cookie cookie)
    {
        // An already expired cookie deletes the stored cookie with the same name, path and domain
        // instead of being stored.
        if (cookie.isExpired())
        {
            cookies.remove(cookie);
        }
        else
        {
            // HashMap.put on an existing key keeps the old key object, so removing first makes the
            // new cookie the key that keySet iteration later reads.
            if (cookies.containsKey(cookie))
                cookies.remove(cookie);  // THis diff from replace - sets proper key

            cookies.put(cookie, cookie);
        }
    }

    private String stripName( String str )
    {
        // Returns the text before the first '=', or the whole string if there is none, e.g.
        // 'Path=/' gives 'Path'.
        int idx = str.indexOf("=");
        if (idx != -1)
        str = str.substring( 0, idx );

    return str;
}

    public void addCookies(Headers headers, URL url)
    {
        List<String> list = headers.getAllValues("set-cookie");
        if (list == null || list.size() == 0)
            return;
        
        ArrayList<Cookie> cookiesToAdd = new ArrayList<Cookie>();

        String urlHost = url.getHost();
        String urlPath = url.getPath();

        StringBuilder cookieText = new StringBuilder();

        for (String setCookieStr : list) {
            cookieText.setLength(0);
            boolean cookieStart = true;
            // Example: 'a=1; Path=/; b=2; Secure' yields 'a=1;Path=/' and 'b=2;Secure', because
            // 'b' is not a keyword and flushes the first cookie.
            StringTokenizer cookieParts = new StringTokenizer(setCookieStr, ";");
            while (cookieParts.hasMoreTokens()) {
                String cookiePart = cookieParts.nextToken().trim();
                if (cookieStart) {
                    cookieStart = false;
                    cookieText.append(cookiePart);
                } else {
                    String tokenName = stripName(cookiePart).toLowerCase();
                    if (COOKIE_KEYWORDS.contains(tokenName.toLowerCase())) {
                        // Attribute of the current cookie
                        cookieText.append(';');
                        cookieText.append(cookiePart);
                    } else {
                        // Start of a new cookie in the same header
                        cookiesToAdd.add(new Cookie(urlHost, urlPath, cookieText.toString()));
                        cookieText.setLength(0);
                        cookieText.append(cookiePart);
                    }

                }
            }
            // Flushes the last cookie of the header; a header holding only name=value pairs yields
            // one cookie per pair.
            cookiesToAdd.add(new Cookie(urlHost, urlPath, cookieText.toString()));

            cookieStart = true;
            cookieText.setLength(0);
        }

        // Cookies are built without the lock and added in one locked pass, so getCookiesToSend
        // sees either none or all of this response's cookies.
        synchronized (this) {
            for (Cookie cookie : cookiesToAdd) {
                addCookie(cookie);
                logger.debug("Added cookie to send to database " + this.hashCode());
            }
        }

    }

    public String getCookiesToSend(URL url)
    {
        try
        {
            HashMap<String, ArrayList<Cookie>> sendList = new HashMap<String, ArrayList<Cookie>>();

            String destinationFile = url.getFile();
            // getFile keeps the query string, so path prefix matching runs against path plus
            // query; an empty file becomes '/'.
            String destinationPath = ((destinationFile == null || destinationFile.equals("")) ? "/" : destinationFile);

            String destinationHost = url.getHost();

            // Any protocol other than https counts as not secure and suppresses secure-only
            // cookies.
            boolean requestIsNotSecure = ! url.getProtocol().equalsIgnoreCase("https");

            synchronized (this)
            {
                if ((this.cookies == null) || (this.cookies.isEmpty()))
                {
                    logger.debug("No cookies available in database " + this.hashCode());
                    // An empty database returns an empty string, while a database with no matching
                    // cookie returns null below.
                    return "";
                }

                for (Cookie cookie : this.cookies.keySet())
                {
                    if (cookie.isSecureOnly && requestIsNotSecure)
                    {
                        if(DEBUG)
                            logger.debug ("Not generating cookie (" + cookie + "): Cookie is secure only and current request is http");
                        continue;
                    }
                    // Expired cookies are skipped but stay in the map.
                    if (cookie.isExpired())
                    {
                        if(DEBUG)
                            logger.debug ("Not generating cookie (" + cookie + "): Cookie is expired");
                        continue;
                    }

                    boolean foundDomainMatch = false;
                    boolean foundPathMatch = false;
                    String domain = cookie.getDomain();

                    if (domain.startsWith("."))
                        domain = domain.substring(1, domain.length());  // "com" to match "www.com"

                    if (destinationHost.equalsIgnoreCase(domain)
                            || destinationHost.toLowerCase().endsWith("." + domain.toLowerCase()))
                        foundDomainMatch = true;

                    String path = cookie.getPath();
                    // A plain prefix test: cookie path '/dir/' matches '/dir/page?x=1' but not
                    // '/other'.
                    if (destinationPath.startsWith(path))
                        foundPathMatch = true;

                    if (foundDomainMatch && foundPathMatch)
                    {
                        if(DEBUG)
                            logger.debug ("Generating cookie (" + cookie + "): domain and path match. dom("
                                    + destinationHost + "/" + domain + ") path(" + destinationPath + "/" + path + ")");
                        // Matches are grouped by cookie name, so same-name cookies from different
                        // paths sit together.
                        ArrayList<Cookie> sendSet = sendList.get(cookie.getName());
                        if (sendSet == null)
                        {
                            sendSet = new ArrayList<Cookie>();
                            sendList.put(cookie.getName(), sendSet);
                        }
                        sendSet.add(cookie);
                    }
                    else
                    {
                        if(DEBUG)
                            logger.debug ("Not generating cookie (" + cookie + "): domain or path fail. dom("
                                    + destinationHost + "/" + domain + ") path(" + destinationPath + "/" + path + ")");
                    }
                }
            }

            if (sendList.size() == 0) {
                return null;
            }
            StringBuilder sendString = new StringBuilder();

            // Groups follow HashMap order, which is unspecified; within a group, the Cookie sort
            // puts the longest path first.
            Iterator<ArrayList<Cookie>> cookieIt = sendList.values().iterator();
            while (cookieIt.hasNext()) {
                ArrayList<Cookie> cookies = cookieIt.next();

                Collections.sort(cookies);

                Iterator<Cookie> it = cookies.iterator();
                while (it.hasNext()) {
                    Cookie cookie = it.next();

                    sendString.append(cookie.name);
                    sendString.append("=");
                    sendString.append(cookie.value);

                    // Pairs are joined with '; ', giving e.g. 'a=1; b=2' with no trailing
                    // separator.
                    if (it.hasNext()) {
                        sendString.append("; ");
                    }
                }

                if (cookieIt.hasNext()) {
                    sendString.append("; ");
                }
            }

            logger.trace("Generated cookies: " + sendString.toString() );
            return sendString.toString();
        }
        catch( Exception e )
        {
            // Any exception is logged, and the empty string after the catch is returned.
            logger.error("Got cookie database error" , e );
        }

        return "";
    }

    public HashMap<Cookie, Cookie> getCookies ()
    {
        // Returns the live map rather than a copy, and without taking the instance lock.
        return this.cookies;
    }
}
