/*
 * Checks how element events run inline and attached handlers, bubble to ancestors, and trigger or
 * cancel a link's navigation, all on one parsed page. Each inline handler appends a tag to the
 * text of the #log div, so log() reads back which handlers ran and in what order. Navigations are
 * checked through the navigations list that the base class provides.
 */
package com.quavovel.parser.dom.w3c.html;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quavovel.parser.js.JavascriptExecutor;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.mozilla.javascript.Function;

/**
 * Handlers, bubbling and default actions of element events, and the page's onload.
 */
public class JSEventManagerTest extends DomTestBase {

	/**
	 * Every handler appends a tag to #log, so the final text records the order they ran in. #inner
	 * also sets window.event.cancelBubble, and #stop's onclick returns false.
	 */
	private static final String PAGE = "<body onload=\"document.getElementById('log').innerText += 'load;'\">"
			+ "<div id=log></div>"
			+ "<a id=a href=next.html><img id=i></a>"
			+ "<a id=stop href=stop.html onclick=\"return false\"><span id=s>x</span></a>"
			+ "<div id=outer onclick=\"document.getElementById('log').innerText += 'outer;'\">"
			+ "<span id=inner onclick=\"document.getElementById('log').innerText += 'inner;'; window.event.cancelBubble = true\">y</span>"
			+ "<b id=b>z</b></div></body>";

	private String log() throws Exception {
		// The text is read through the script engine rather than the DOM, so it is exactly what
		// the page's own handlers see; String.valueOf turns a null result into "null".
		return String.valueOf(JavascriptExecutor.execute(window, window, "document.getElementById('log').innerText"));
	}

	@Test
	public void clickRunsHandlersBubblesAndNavigates() throws Exception {
		parse(PAGE);
		// the body's onload is the window's onload, run once the page has loaded
		assertTrue(window.getOnload() instanceof Function);
		assertEquals("load;", log());

		// a click on an image inside a link follows the link; a handler returning false stops it
		byId("i").fireEvent("onclick");
		// The span sits inside #stop, whose handler returns false, so stop.html is never recorded
		// and the list holds only next.html from the image click.
		byId("s").fireEvent("onclick");
		assertEquals(Arrays.asList(resolve("next.html")), navigations);

		// #b has no handler, so its click bubbles up to #outer and adds "outer;". #inner adds
		// "inner;" and then cancels bubbling, so no second "outer;" follows. That gives "load;" +
		// "outer;" + "inner;".
		byId("b").fireEvent("onclick");
		byId("inner").fireEvent("onclick");
		assertEquals("load;outer;inner;", log());
	}

	@Test
	public void attachedHandlersGetTheEventAndCanBeDetached() throws Exception {
		parse(PAGE);
		JavascriptExecutor.execute(window, window, "var seen = [];"
				+ "function h(e) { seen.push(e.type + ':' + e.srcElement.id); }"
				+ "document.getElementById('outer').attachEvent('onclick', h);");
		// h is attached to #outer but receives the click fired on #b, so e.srcElement.id is "b".
		// After detachEvent the second click adds nothing, leaving the single entry "click:b".
		byId("b").fireEvent("onclick");
		JavascriptExecutor.execute(window, window, "document.getElementById('outer').detachEvent('onclick', h)");
		byId("b").fireEvent("onclick");
		assertEquals("click:b", String.valueOf(JavascriptExecutor.execute(window, window, "seen.join(',')")));
		// Neither #b nor #outer lies inside a link, so no navigation is recorded.
		assertEquals(Collections.emptyList(), navigations);
		// After dispatch has finished, window.event is expected to be null again.
		assertEquals(null, window.getEvent());
	}
}
