/*
 * Loads a proxy auto-config script into the ProxyManager singleton and checks which proxy it picks
 * for several URLs; null means no proxy was returned.
 */
package com.quavovel.http.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.net.URL;

import org.junit.After;
import org.junit.Test;

public class ProxyManagerTest
{
    /**
     * The singleton outlives a test, so it is reset after each one so the loaded script does not
     * carry over.
     */
    @After
    public void reset()
    {
        ProxyManager.reset();
    }

    @Test
    public void pacScriptChoosesProxy() throws Exception
    {
        ProxyManager pm = ProxyManager.getInstance();
        pm.setAutoConfigScriptUrl(ProxyManagerTest.class.getResource("/http/proxy.pac"));

        // Loading a script switches the manager to mode 2.
        assertEquals(2, pm.getMode());
        assertEquals("proxy.example:3128", pm.getProxyForUrl(new URL("http://www.quavovel.example/a.html")).toString());
        // The String overload picks the same way as the URL one; https gets its own proxy.
        assertEquals("secure-proxy.example:8443", pm.getProxyForUrl("https://bank.example/").toString());
        assertNull(pm.getProxyForUrl(new URL("http://wiki.intranet.example/")));
        assertNull(pm.getProxyForUrl(new URL("http://www.eng.intranet.example/")));
        // An https: inside the query of an http URL still gets the plain proxy.
        assertEquals("proxy.example:3128", pm.getProxyForUrl(new URL("http://news.example/?next=https:x")).toString());
        assertNull(pm.getProxyForUrl(new URL("http://localhost/")));
    }
}
