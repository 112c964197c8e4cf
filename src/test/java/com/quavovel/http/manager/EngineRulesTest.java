/*
 * Builds one-page transactions from small XML pieces and runs them on the UTA agent against a
 * local test site. Each test then reads the resulting PutStatisticsRequest or PageSummary to check
 * one engine rule. The last test builds a stub page summary by hand and passes it through toXML
 * and populate. Every test gets a fresh site, stopped afterwards.
 */
package com.quavovel.http.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.quavovel.agent.AgentConstants;
import com.quavovel.agent.AgentFactory;
import com.quavovel.agent.TestSite;
import com.quavovel.http.data.CaptureData;
import com.quavovel.http.data.HostData;
import com.quavovel.http.data.PageSummary;
import com.quavovel.http.data.PutStatisticsRequest;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The rules a page result rests on: content match, content capture, deadlines, byte limit and
 * failed host look-ups, each run as a one-page transaction on the built-in engine.
 */
public class EngineRulesTest {

	/**
	 * A new site per test, so no test sees another's server.
	 */
	private TestSite site;

	@Before
	public void start() throws Exception {
		site = new TestSite();
	}

	@After
	public void stop() {
		site.stop();
	}

	/**
	 * settings is a comma-separated list of key=value pairs, each written as a Param under the
	 * settings prefix. For example "hard_deadline=30,soft_deadline=1" gives two Params. An empty
	 * string splits to one empty item, which the length check skips. checks goes inside the
	 * PageRequest, and the finished XML goes through site.transaction before the agent runs it.
	 */
	private PutStatisticsRequest run(String settings, String url, String checks) throws Exception {
		StringBuilder xml = new StringBuilder("<Transaction name=\"rules\"><Configuration>");
		for (String kv : settings.split(",")) {
			if (kv.length() > 0)
				xml.append("<Param name=\"http://www.gomez.com/settings/" + kv.split("=")[0] + "\" value=\"" + kv.split("=")[1] + "\"/>");
		}
		xml.append("</Configuration><PageRequest url=\"" + url + "\">" + checks + "</PageRequest></Transaction>");
		return AgentFactory.getAgent(AgentConstants.UTA_AGENT).run(site.transaction(xml.toString()));
	}

	/**
	 * The common case: index.html under a 30 second hard deadline, returning the only page
	 * summary.
	 */
	private PageSummary page(String checks) throws Exception {
		return run("hard_deadline=30", "@BASE@index.html", checks).getPageSummaries().get(0);
	}

	/**
	 * A plain-text ContentMatch; the test below shows how isInclusive decides failure.
	 */
	private static String match(String text, boolean inclusive) {
		return "<ContentMatch matchText=\"" + text + "\" isRegExp=\"false\" isInclusive=\"" + inclusive + "\"/>";
	}

	/**
	 * selector picks what is kept: 0 gives the whole match and 1 gives the first group, as the
	 * assertions below show. maxMatches caps the number of captures, and errWhenFound decides
	 * whether finding or missing the text fails the page.
	 */
	private static String capture(int selector, int max, int errWhenFound, String regex) {
		return "<ContentCapture index=\"3\" isRegExp=\"true\" maxMatches=\"" + max + "\" errWhenFound=\"" + errWhenFound
				+ "\" selector=\"" + selector + "\" matchText=\"" + regex + "\"/>";
	}

	@Test
	public void contentMatchInclusiveFailsWhenFoundExclusiveWhenMissing() throws Exception {
		// "Welcome" is on index.html and "Goodbye" is not. With isInclusive false the page fails
		// only when the text is missing, and with true only when it is found.
		assertFalse(page(match("Welcome", false)).getContentMatchFailed());
		assertTrue(page(match("Welcome", true)).getContentMatchFailed());
		assertTrue(page(match("Goodbye", false)).getContentMatchFailed());
		PageSummary absent = page(match("Goodbye", true));
		assertFalse(absent.getContentMatchFailed());
		// The page summary records the match text even when the match passes.
		assertEquals("Goodbye", absent.getCMString());
	}

	@Test
	public void captureTakesSelectedGroupsAndErrWhenFound() throws Exception {
		List<String> found = new ArrayList<String>();
		for (CaptureData cd : page(capture(0, 5, 0, "Item: ([a-z]+)")).getContentCaptures())
			found.add(cd.getResultString());
		// Selector 0 keeps whole matches, and only three items exist, so the limit of 5 is never
		// reached.
		assertEquals("[Item: apple, Item: pear, Item: plum]", found.toString());
		// errWhenFound 1: the order number is found, so the capture holds group 1 ("12345") and
		// the page fails.
		PageSummary when = page(capture(1, 1, 1, "Order number: ([0-9]+)"));
		assertEquals("12345", when.getContentCaptures().get(0).getResultString());
		assertTrue(when.getContentMatchFailed());
		// With errWhenFound 0 a missing price fails the page, while with 2 it has no effect and
		// the capture is an empty string.
		assertTrue(page(capture(1, 1, 0, "Price: ([0-9]+)")).getContentMatchFailed());
		PageSummary noEffect = page(capture(1, 1, 2, "Price: ([0-9]+)"));
		assertFalse(noEffect.getContentMatchFailed());
		assertEquals("", noEffect.getContentCaptures().get(0).getResultString());
	}

	@Test
	public void softDeadlineFailsAFinishedSlowPage() throws Exception {
		// The page takes 1.5 s: it finishes within the 30 s hard deadline but passes the 1 s soft
		// one, which counts as exactly one page error.
		PutStatisticsRequest psr = run("hard_deadline=30,soft_deadline=1", "@BASE@slow?ms=1500", "");
		assertTrue(psr.getSoftDeadlineExceeded());
		assertFalse(psr.getHardDeadlineExceeded());
		assertEquals(1, psr.getTotalPageErrors());
	}

	@Test
	public void hardDeadlineStopsThePage() throws Exception {
		long start = System.currentTimeMillis();
		// A 1 s hard deadline against a 5 s page; finishing in under 4 s shows the page was cut
		// off rather than awaited.
		PutStatisticsRequest psr = run("hard_deadline=1", "@BASE@slow?ms=5000", "");
		assertTrue(psr.getHardDeadlineExceeded());
		assertTrue(System.currentTimeMillis() - start < 4000);
	}

	@Test
	public void byteLimitStopsABigPage() throws Exception {
		// The same 64 KB page exceeds an 8 KB limit but not a 128 KB one.
		assertTrue(run("hard_deadline=30,kb_byte_limit=8", "@BASE@big?kb=64", "").getByteLimitExceeded());
		assertFalse(run("hard_deadline=30,kb_byte_limit=128", "@BASE@big?kb=64", "").getByteLimitExceeded());
	}

	@Test
	public void failedLookupIsAFailedHost() throws Exception {
		PutStatisticsRequest psr = run("hard_deadline=30", "http://nosuchhost.invalid/index.html", "");
		HostData host = psr.getHostData().first();
		assertEquals("nosuchhost.invalid", host.getHostName());
		assertEquals("0.0.0.0", host.getIP());
		assertEquals(12013, psr.getPageSummaries().get(0).getObjectSummaryAt(0).getResponseCode());
	}

	@Test
	public void aStubPageStaysAStubOnItsWayToTheServer() throws Exception {
		PageSummary stub = new PageSummary();
		stub.makeStub();
		List<PageSummary> pages = new ArrayList<PageSummary>();
		pages.add(stub);
		// A statistics request holding only the stub, with no hosts; its XML is parsed into a
		// fresh request to see whether isStub survives.
		PutStatisticsRequest sent = new PutStatisticsRequest(pages, new java.util.Hashtable<String, HostData>(), new ArrayList<HostData>(), false);
		PutStatisticsRequest received = new PutStatisticsRequest();
		received.populate(sent.toXML());
		assertTrue(received.getPageSummaries().get(0).isStub());
	}
}
