/*
 * Checks OroRegEx group-selected substitution, the escaping of simple patterns, and the static
 * one-shot helpers on patterns used to clean CSS.
 */
package com.quavovel.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class OroRegExTest {

	@Test
	public void substitutionWithASelectorReplacesOnlyThatGroupOfEveryMatch() throws Exception {
		OroRegEx re = new OroRegEx("(sid=)([0-9]+)");
		String url = "http://h.example/p?sid=123&x=1&sid=456";
		assertTrue(re.match(url));
		assertEquals("123", re.getParen(2));
		// Selector 2 replaces only the digits of each match and keeps sid=, while selector 0
		// replaces the whole match.
		assertEquals("http://h.example/p?sid=NEW&x=1&sid=NEW", re.substAllWithSelector(url, "NEW", 2));
		assertEquals("http://h.example/p?NEW&x=1&NEW", re.substAllWithSelector(url, "NEW", 0));
		// $1 in the replacement stands for the first group, so each sid=123 becomes sid=-.
		assertEquals("http://h.example/p?sid=-&x=1&sid=-", re.subst(url, "$1-"));
		assertEquals(Arrays.asList("123", "456"), re.getAllGroups(url, 2));
	}

	@Test
	public void simplePatternsMatchTheirTextLiterally() throws Exception {
		OroRegEx re = new OroRegEx(OroRegEx.simplePatternToFullRegularExpression("Total: $5.00 (*)"));
		assertTrue(re.match("<b>Total: $5.00 (incl. tax)</b>"));
		// Only * acts as a wildcard; the dot stays literal, so 5400 fails where a regex dot would
		// have matched the 4.
		assertFalse(re.match("Total: $5400 (x)"));
	}

	@Test
	public void cssCleaningPatternsCompile() {
		assertEquals("a{\r\ncolor:red}", OroRegEx.oneSubst("{[\\s]*", "a{  color:red}", "{\r\n"));
		assertEquals("*.x{}", OroRegEx.oneSubst("^[[:space:]]*\\.", "  .x{}", "*."));
		assertEquals("JScript.Encode", OroRegEx.oneMatch("<script language=JScript.Encode>", "[Jj][Ss]cript.[Ee]ncode"));
	}
}
