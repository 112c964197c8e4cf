/*
 * Checks how Cookie parses a Set-Cookie value against the request host and path, and how
 * CookieDatabase chooses the stored cookies to send for a URL by domain, path, scheme and expiry.
 */
package com.quavovel.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.quavovel.http.headers.Headers;

import java.net.URL;

import org.junit.Test;

public class CookieTest
{
    @Test
    public void parsesSetCookieValue()
    {
        Cookie c = new Cookie("www.example.com", "/shop/cart?x=1",
                "sid=42; Path=/shop; Expires=Wed, 09 Jun 2027 10:18:14 GMT; Secure");
        assertEquals("sid", c.getName());
        assertEquals("42", c.getValue());
        assertEquals("/shop", c.getPath());
        assertTrue(c.getSecure());
        // The Expires attribute as milliseconds since the epoch, read in GMT.
        assertEquals(1812536294000L, c.getExpires().getTime());

        // without a Path attribute the path is the request's directory
        assertEquals("/shop/", new Cookie("www.example.com", "/shop/cart?x=1", "a=b").getPath());
    }

    @Test
    public void domainAttributeMustCoverTheHost()
    {
        assertEquals(".example.com", new Cookie("www.example.com", "/", "a=1; Domain=.example.com").getDomain());
        // A Domain that does not cover the request host, or a bare top-level domain, is ignored
        // and the host itself is used.
        assertEquals("www.example.com", new Cookie("www.example.com", "/", "a=1; Domain=.other.com").getDomain());
        assertEquals("www.example.com", new Cookie("www.example.com", "/", "a=1; Domain=.com").getDomain());
    }

    @Test
    public void databaseSendsMatchingCookiesOnly() throws Exception
    {
        CookieDatabase db = new CookieDatabase();
        Headers h = new Headers();
        h.add("Set-Cookie", "a=1; Domain=.example.com; Path=/");
        h.add("Set-Cookie", "b=2; Path=/app; Secure");
        // An Expires in the past means this cookie is never sent.
        h.add("Set-Cookie", "old=x; Expires=Thu, 01 Jan 1970 00:00:00 GMT");
        db.addCookies(h, new URL("http://www.example.com/index.html"));

        // The Domain attribute lets a=1 reach another host under the same domain.
        assertEquals("a=1", db.getCookiesToSend(new URL("http://shop.example.com/")));
        // b=2 matches the /app path but is Secure, so it is left out over plain http.
        assertEquals("a=1", db.getCookiesToSend(new URL("http://www.example.com/app/x")));
        String secure = db.getCookiesToSend(new URL("https://www.example.com/app/x"));
        assertTrue(secure.contains("a=1") && secure.contains("b=2"));
        // When nothing matches the result is null, not an empty string.
        assertNull(db.getCookiesToSend(new URL("http://www.other.com/")));
    }
}
