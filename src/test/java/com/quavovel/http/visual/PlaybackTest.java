/*
 * Runs a two-page transaction from the playback.xml template with chosen capabilities and a chosen
 * content-match text. It then inspects the folder or zip that the run reports as its visual
 * location. The path of each run is kept so the files can be removed after the test, and the
 * shared root directory is removed after the class.
 */
package com.quavovel.http.visual;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.quavovel.agent.AgentFactory;
import com.quavovel.agent.AgentConstants;
import com.quavovel.agent.TestSite;
import com.quavovel.common.util.Utils;

import java.io.File;
import java.util.zip.ZipFile;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;

/**
 * Each playback capability in a transaction turns on its manager, which writes under cache/.
 * The transaction's second page fails its content match when MATCH is not on the form page.
 */
public class PlaybackTest {

	private TestSite site;
	/**
	 * Output of the latest run, kept only so stop() can delete it.
	 */
	private File location;

	@Before
	public void start() throws Exception {
		site = new TestSite();
	}

	@After
	public void stop() {
		site.stop();
		if (location != null) {
			Utils.deleteTree(location);
			location.delete();
		}
	}

	@AfterClass
	public static void removeEmptyCache() {
		// File.delete removes a directory only when it is empty, so this leaves a non-empty root
		// in place.
		VisualPlaybackManager.ROOT_DIR.delete();
	}

	/**
	 * Each capability becomes a Param with an empty value. The template's CAPABILITIES and MATCH
	 * are filled in, and the visualLocation attribute of the result is returned, or null when the
	 * run wrote none.
	 */
	private String run(String match, String... capabilities) throws Exception {
		StringBuilder caps = new StringBuilder();
		for (String c : capabilities)
			caps.append("<Param name=\"http://www.gomez.com/capabilities/" + c + "\" value=\"\"/>");
		String xml = site.text("playback.xml", "CAPABILITIES", caps.toString(), "MATCH", match);
		String path = AgentFactory.getAgent(AgentConstants.UTA_AGENT).run(site.transaction(xml)).toXML()
				.getAttributeValue("visualLocation");
		location = path == null ? null : new File(path);
		return path;
	}

	@Test
	public void visualPlaybackMirrorsEachPage() throws Exception {
		// "Log in" is on the form page, so both pages pass.
		run("Log in", "enable_visual_playback");
		for (String f : new String[] { "index.html", "page_0/index.html", "page_0/index_raw.html", "page_0/logo.gif",
				"page_0/style.css", "page_1/index.html" })
			assertTrue(f, new File(location, f).isFile());
		// The mirrored page points at its own local copy of the logo through a relative path.
		assertTrue(Utils.readFile(new File(location, "page_0/index.html").getPath()).contains("../page_0/logo.gif"));
	}

	@Test
	public void verbosePlaybackZipsHeadersAndSheet() throws Exception {
		// zip_visual_results makes the location a zip file rather than a folder.
		run("Log in", "enable_verbose_playback", "zip_visual_results");
		// try-with-resources closes the zip before stop() deletes it.
		try (ZipFile z = new ZipFile(location)) {
			String headers = new String(z.getInputStream(z.getEntry("headers.xml")).readAllBytes(), "UTF-8");
			assertTrue(headers, headers.contains("url=\"" + site.base() + "form.html\""));
			HSSFWorkbook wb = new HSSFWorkbook(z.getInputStream(z.getEntry("playback.xls")));
			assertEquals(2, wb.getNumberOfSheets());
			// One sheet per page; the first cell of page 0 holds its URL followed by the status in
			// brackets.
			assertEquals(site.base() + "index.html (200)", wb.getSheet("page 0").getRow(0).getCell(0).getStringCellValue());
		}
	}

	@Test
	public void screenCaptureOnErrorZipsOnlyWhenAPageFails() throws Exception {
		// When every page passes, screen capture on error writes nothing and there is no location.
		assertNull(run("Log in", "enable_scoe"));
		String zip = run("Not on the page", "enable_scoe");
		assertTrue(zip.endsWith(".zip"));
		// After zipping, the folder named by the path without ".zip" no longer exists.
		assertFalse(new File(zip.substring(0, zip.length() - 4)).exists());
		try (ZipFile z = new ZipFile(zip)) {
			for (String f : new String[] { "index.xml", "headers.xml", "page_0/index.html", "page_1/index.html" })
				assertTrue(f, z.getEntry(f) != null);
		}
	}
}
