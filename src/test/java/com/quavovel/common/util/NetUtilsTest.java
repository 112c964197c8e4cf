/*
 * Checks NetUtils.calculateUrl against one base that has a query: relative, root-relative,
 * absolute, query-only and dot-segment references must resolve as a browser resolves them.
 */
package com.quavovel.common.util;

import static org.junit.Assert.assertEquals;

import java.net.URL;

import org.junit.Test;

public class NetUtilsTest {

	@Test
	public void urlsResolveAgainstTheirBaseAsInABrowser() throws Exception {
		URL base = new URL("http://www.example.com/a/b/page.html?q=1");
		assertEquals("http://www.example.com/a/b/img/x.gif", NetUtils.calculateUrl(base, "img/x.gif").toString());
		assertEquals("http://www.example.com/root.css", NetUtils.calculateUrl(base, "/root.css").toString());
		assertEquals("https://other.example/y?z=2", NetUtils.calculateUrl(base, " https://other.example/y?z=2 ").toString());
		assertEquals("http://www.example.com/a/c.js", NetUtils.calculateUrl(base, "../c.js").toString());
		// A query-only reference keeps the base path but replaces its query.
		assertEquals("http://www.example.com/a/b/page.html?r=2", NetUtils.calculateUrl(base, "?r=2").toString());
		// Surplus .. segments stop at the root instead of climbing past it.
		assertEquals("http://www.example.com/top.html", NetUtils.calculateUrl(base, "../../../top.html").toString());
		assertEquals("http://www.example.com/a/d/e.html#s", NetUtils.calculateUrl(base, "./../d/./e.html#s").toString());
		// A bare .. gives the parent directory with its trailing slash.
		assertEquals("http://www.example.com/a/", NetUtils.calculateUrl(base, "..").toString());
	}
}
