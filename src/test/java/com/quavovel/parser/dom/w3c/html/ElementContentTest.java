/*
 * Works on elements of a parsed page. The first test sets attributes in several forms and checks
 * case-insensitive names, typed values, the flag form of setAttribute, how "null" is read,
 * mergeAttributes and cloneNode. The second checks innerHTML, innerText, outerHTML, document
 * fragments and insertAdjacentHTML, and that doc.getAll stays in step with each change.
 */
package com.quavovel.parser.dom.w3c.html;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.quavovel.parser.dom.w3c.W3cUtils;

import org.junit.Test;
import org.w3c.dom.DocumentFragment;

/**
 * Attributes in all the forms the elements and scripts set them, and innerHTML / text.
 */
public class ElementContentTest extends DomTestBase {

	@Test
	public void everyAttributeFormReachesTheElement() throws Exception {
		parse("<form id=f ACTION=/go></form><div id=d title=t>x</div>");
		GomezHTMLFormElementImpl form = (GomezHTMLFormElementImpl) byId("f");
		GomezHTMLElementImpl div = byId("d");

		// names are case-insensitive; values keep their type and read as strings through the DOM
		assertEquals("/go", form.getAction());
		div.setAttribute("TABINDEX", 5);
		// The two-argument form returns the stored Integer 5, and the one-argument DOM form
		// returns "5".
		assertEquals(5, div.getAttribute("tabIndex", 0));
		assertEquals("5", div.getAttribute("tabindex"));
		div.setAttribute("hidden", true);
		assertEquals(Boolean.TRUE, div.getAttributeObject("hidden"));

		// the IE form with flags ends in the element's own setAttribute
		form.setAttribute("enctype", "multipart/form-data", 0);
		// Setting the enctype makes the form multipart and gives it a boundary.
		assertTrue(form.isMultiPart());
		assertTrue(form.getBoundary() != null);

		// "null" stands for null in an expando, but stays a string in an HTML attribute
		div.setAttribute("custom", "null");
		div.setTitle("null");
		assertNull(div.getAttribute("custom", 0));
		assertEquals("null", div.getAttribute("title", 0));

		GomezHTMLElementImpl other = doc.createElement("div");
		other.setId("o");
		other.setAttribute("lang", "en");
		// mergeAttributes keeps the div's own id "d" and copies lang.
		div.mergeAttributes(other);
		assertEquals("d", div.getId());
		assertEquals("en", div.getLang());

		// A deep copy: a new title on it leaves the original alone, and it has no parent.
		GomezHTMLElementImpl copy = (GomezHTMLElementImpl) div.cloneNode(true);
		copy.setTitle("copy");
		assertEquals("null", div.getTitle());
		assertEquals("x", copy.getTextContent());
		assertNull(copy.getParentNode());
	}

	@Test
	public void innerHtmlAndText() throws Exception {
		parse("<body><div id=d></div><span id=s></span></body>");
		GomezHTMLElementImpl div = byId("d");
		assertNull(div.getTextContent());
		// An empty div is written with an end tag, and an empty span as a self-closed tag.
		assertEquals("<DIV id=d></DIV>", W3cUtils.toHtml(div).trim());
		assertEquals("<SPAN id=s/>", W3cUtils.toHtml(byId("s")).trim());

		div.setInnerHTML("<b id=b>bold</b> and <i>it</i>");
		// Three children: B, the text " and ", and I.
		assertEquals(3, div.getChildNodes().getLength());
		assertEquals("<B id=b>bold</B> and <I>it</I>", div.getInnerHTML());
		// CRLF pairs are removed before the text is compared.
		assertEquals("bold and it", div.getInnerText().replace("\r\n", ""));
		assertSame(byId("b"), doc.getAll().item("b"));

		// writing the current content plus more only adds the new part
		GomezHTMLElementImpl bold = byId("b");
		// The existing B node is kept, the same object, and only U is added, giving 4 children.
		div.setInnerHTML(div.getInnerHTML() + "<u>more</u>");
		assertSame(bold, div.getFirstChild());
		assertEquals(4, div.getChildNodes().getLength());

		// innerText replaces all children with one text node; "<" is escaped in innerHTML, and the
		// old B leaves the all collection.
		div.setInnerText("a<b");
		assertEquals(1, div.getChildNodes().getLength());
		assertEquals("a&lt;b", div.getInnerHTML());
		assertFalse(doc.getAll().contains(bold));

		DocumentFragment fragment = doc.createDocumentFragment();
		fragment.appendChild(doc.createElement("hr"));
		fragment.appendChild(doc.createTextNode("t"));
		// Appending the fragment moves its two nodes, 1 + 2 = 3 children, and leaves the fragment
		// empty.
		div.appendChild(fragment);
		assertEquals(3, div.getChildNodes().getLength());
		assertFalse(fragment.hasChildNodes());
		assertTrue(doc.getAll().contains(div.getLastChild()));

		div.insertAdjacentHTML("beforeBegin", "<p id=p>before</p>");
		assertSame(byId("p"), div.getPreviousSibling());
		// The div is replaced by an EM, so "d" is gone and p's next sibling is the new element.
		div.setOuterHTML("<em id=e>new</em>");
		assertNull(byId("d"));
		assertEquals("EM", byId("p").getNextSibling().getNodeName());
	}
}
