/*
 * Each test loads markup through parse and checks the tree the parser built: an implied TBODY and
 * TR, unclosed li and option ended by the next tag, and a paragraph placed back in the body. It
 * also checks row insertion and deletion, the all, images and form collections as nodes are added,
 * removed or set by innerHTML, nested forms, and gomez_find over visible text. path follows first
 * element children, and indexOf looks for a node by identity.
 */
package com.quavovel.parser.dom.w3c.html;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.quavovel.parser.dom.w3c.AllArray;
import com.quavovel.parser.dom.w3c.GomezNodeListImpl;

import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The tree the parser builds from nested and unbalanced markup, and the live collections over it.
 */
public class DomTreeTest extends DomTestBase {

	@Test
	public void unbalancedMarkupBuildsTheTree() throws Exception {
		parse("<html><head><title>T</title></head><body>"
				+ "<table id=t><tr><td>a</td><td>b</td></tr><tr><td>c</td></tr></table>"
				+ "<table id=u><td>x</td></tr></table>"
				+ "<ul id=l><li>one<li>two</ul>"
				+ "<select id=s name=s><option value=1>x<option value=2 selected>y</select>"
				+ "<p id=p>end</body></html>");

		assertTrue(doc.isDomReady());
		assertEquals("T", doc.getTitle());
		GomezHTMLTableElementImpl table = (GomezHTMLTableElementImpl) byId("t");
		// Both TRs sit in one TBODY, the table's only child.
		assertEquals(1, table.getChildNodes().getLength());
		assertEquals("TBODY", table.getFirstChild().getNodeName());
		assertEquals(2, table.getRows().getLength());
		assertEquals(2, ((GomezHTMLTableRowElementImpl) table.getRows().item(0)).getCells().getLength());
		assertEquals("c", ((GomezHTMLTableRowElementImpl) table.getRows().item(1)).getCells().item(0).getTextContent());
		// a cell straight in a table gets a TBODY and a TR
		assertEquals("TBODY/TR/TD", path(byId("u").getFirstChild()));

		GomezHTMLElementImpl ul = byId("l");
		// The second li closes the first, so the list has two items.
		assertEquals(2, ul.getChildNodes().getLength());
		assertEquals("two", ((GomezHTMLElementImpl) ul.getLastChild()).getInnerText());

		GomezHTMLSelectElementImpl select = (GomezHTMLSelectElementImpl) byId("s");
		assertEquals(2, select.getOptions().getLength());
		// Index 1 is the option marked selected.
		assertEquals(1, select.getSelectedIndex());
		// the paragraph after the table and lists is a child of the body
		assertEquals("BODY", byId("p").getParentNode().getNodeName());
	}

	@Test
	public void tableRowsAreInsertedAndDeleted() throws Exception {
		parse("<table id=t><tr><td>a</td></tr></table>");
		GomezHTMLTableElementImpl table = (GomezHTMLTableElementImpl) byId("t");
		// insertRow(0) puts a row before "a", and insertRow(-1) appends one, so there are 3 rows.
		table.insertRow(0);
		((GomezHTMLTableRowElementImpl) table.insertRow(-1)).insertCell(0).setInnerText("z");
		assertEquals(3, table.getRows().getLength());
		// The original row is now at index 1.
		assertEquals(1, ((GomezHTMLTableRowElementImpl) table.getRows().item(1)).getRowIndex());
		assertEquals("z", ((GomezHTMLTableRowElementImpl) table.getRows().item(2)).getCells().item(0).getTextContent());
		// Deleting the row inserted at 0 brings "a" back to index 0.
		table.deleteRow(0);
		assertEquals("a", table.getRows().item(0).getTextContent());
		try {
			// Only 2 rows are left, so index 5 must throw.
			table.deleteRow(5);
			fail("deleteRow(5) accepted");
		} catch (RuntimeException expected) {
		}
		// a table made by script has no TBODY yet
		GomezHTMLTableElementImpl made = (GomezHTMLTableElementImpl) doc.createElement("table");
		made.insertRow(0);
		assertEquals(1, made.getRows().getLength());
	}

	@Test
	public void collectionsFollowTheTree() throws Exception {
		parse("<body><div id=d><span id=a name=n>1</span><span name=n>2</span></div>"
				+ "<form id=f><input name=q value=1></form></body>");
		AllArray all = doc.getAll();
		AllArray images = doc.getImages();
		int length = all.getLength();
		GomezHTMLFormElementImpl form = (GomezHTMLFormElementImpl) byId("f");

		// a name shared by two nodes gives a list, an index a node
		assertTrue(all.item("n") instanceof GomezNodeListImpl);
		assertSame(byId("a"), all.item("a"));
		// The string "0" is taken as an index.
		assertSame(all.item(0), all.item("0"));

		GomezHTMLElementImpl img = doc.createElement("img");
		img.setId("new");
		byId("d").appendChild(img);
		assertEquals(length + 1, all.getLength());
		// images was empty before; the appended img makes it 1 without fetching the collection
		// again.
		assertEquals(1, images.getLength());
		assertSame(img, doc.getElementById("new"));
		assertSame(img, doc.getElementsByTagName("img").item(0));
		assertEquals(2, byId("d").getElementsByTagName("span").getLength());
		// document order: the image comes right after the second span's text
		int idx = indexOf(all, img);
		assertEquals("2", all.item(idx - 1).getNodeValue());

		form.setInnerHTML("<input name=q value=1><select name=s></select><input type=image name=i>");
		// The input q and the select count; the image input is not among the 2 but is found by
		// gomez_inputimages.
		assertEquals(2, form.getElements().getLength());
		assertEquals(1, form.gomez_inputimages().getLength());

		// Removing the div with its subtree takes the img out of images, the id lookup and all.
		byId("d").removeNode(true);
		assertEquals(0, images.getLength());
		assertNull(doc.getElementById("new"));
		assertFalse(all.contains(img));
	}

	@Test
	public void inputsOfANestedFormBelongToTheOuterForm() throws Exception {
		// as in IE, the inner form tag is ignored and the first end tag closes the outer form
		parse("<body><form id=outer><input name=a><form id=inner><input name=b></form><input name=c></form></body>");
		GomezHTMLFormElementImpl outer = (GomezHTMLFormElementImpl) byId("outer");
		GomezHTMLFormElementImpl inner = (GomezHTMLFormElementImpl) byId("inner");
		// a and b belong to the outer form; c follows the first end tag, so it lies outside any
		// form.
		assertEquals(2, outer.getElements().getLength());
		assertEquals("b", ((GomezHTMLInputElementImpl) outer.getElements().item(1)).getName());
		assertEquals(0, inner.getElements().getLength());
		assertEquals("BODY", doc.getElementsByName("c").item(0).getParentNode().getNodeName());
		assertNull(GomezHTMLFormElementImpl.getParentForm((GomezHTMLElementImpl) doc.getElementsByName("c").item(0)));
	}

	@Test
	public void visibleTextLeavesOutScriptsOptionsAndNoscript() throws Exception {
		parse("<body><p>shown <b>text</b></p><noscript>enable scripts</noscript>"
				+ "<select><option>opt</option></select><script>var hidden = 1;</script></body>");
		assertTrue(window.gomez_find("shown text"));
		assertFalse(window.gomez_find("enable"));
		assertFalse(window.gomez_find("opt"));
		assertFalse(window.gomez_find("hidden"));
	}

	private static String path(Node n) {
		// For table u this gives "TBODY/TR/TD"; the walk stops at the first child that is not an
		// Element.
		return n.getNodeName() + (n.getFirstChild() instanceof Element ? "/" + path(n.getFirstChild()) : "");
	}

	private static int indexOf(AllArray all, Node n) {
		for (int i = 0; i < all.getLength(); i++)
			if (all.item(i) == n)
				return i;
		// -1 when the node is not in the collection.
		return -1;
	}
}
