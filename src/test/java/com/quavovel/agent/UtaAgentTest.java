package com.quavovel.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.quavovel.http.data.CaptureData;
import com.quavovel.http.data.PageSummary;
import com.quavovel.http.data.PutStatisticsRequest;

import org.junit.Test;

/**
 * Two pages on the built-in engine: page 1's post_script fills in and posts its form, page 2's
 * pre_script runs after it, and the POST of page 2 carries the cookies of page 1 and of both scripts.
 */
public class UtaAgentTest {

	@Test
	public void formPostAndScriptsRunInOrderWithCookies() throws Exception {
		TestSite site = new TestSite();
		try {
			PutStatisticsRequest psr = AgentFactory.getAgent(AgentConstants.UTA_AGENT).run(site.transaction(site.text("login.xml")));
			assertEquals(2, psr.getTotalPageSuccess());
			// Index 1 is the second page, the POST made by the first page's post_script.
			PageSummary login = psr.getPageSummaries().get(1);
			assertFalse(login.getContentMatchFailed());
			CaptureData cookies = login.getContentCaptures().get(0);
			CaptureData method = login.getContentCaptures().get(1);
			// first=1 comes from the site. seq shows the post_script ran before the pre_script.
			assertEquals("first=1; seq=post-pre", cookies.getResultString());
			// The site echoes the method, so this proves the form went as a POST.
			assertEquals("POST", method.getResultString());
		} finally {
			site.stop();
		}
	}
}
