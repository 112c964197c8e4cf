/*
 * Runs a transaction file through ScriptFileExecutor against a local TestSite and checks the
 * statistics file it writes. The test points the global home directory at a fresh temporary
 * directory and writes the transaction text into its tmpScripts folder. It then runs the executor
 * and reads the result back from tmpResults. The finally block stops the site, deletes the
 * directory and restores the previous home directory, so later tests see the old setting.
 */
package com.quavovel.agent;

import static org.junit.Assert.assertEquals;

import com.quavovel.common.Globals;
import com.quavovel.common.util.Utils;
import com.quavovel.common.util.XMLUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.jdom.Element;
import org.junit.Test;

/**
 * A tmpScripts/*.xml transaction (browser_version IE7) runs on the built-in engine and its
 * PutStatisticsRequest lands in tmpResults/<file>.xml.
 */
public class ScriptFileExecutorTest {

	@Test
	public void scriptRunsIntoResults() throws Exception {
		File home = Files.createTempDirectory("scripthome").toFile();
		File oldHome = Globals.getHomeDirectory();
		Globals.setHomeDirectory(home);
		TestSite site = new TestSite();
		try {
			new File(home, "tmpScripts").mkdirs();
			Utils.writeFile(new File(home, "tmpScripts/home.xml"), site.text("home.xml"));
			ScriptFileExecutor.run();

			// The result file keeps the script's full file name and adds another .xml to it.
			Element stats = XMLUtils.readXMLFile(new File(home, "tmpResults/home.xml.xml").getPath()).getRootElement();
			assertEquals("1", stats.getAttributeValue("numPagesSuccess"));
			// 494 is the sum of the four object sizes checked below: 373 + 57 + 22 + 42.
			assertEquals("494", stats.getAttributeValue("numBytes"));
			Element page = stats.getChild("PageSummary");
			assertEquals("Welcome", page.getAttributeValue("contentMatchText"));
			assertEquals("0", page.getAttributeValue("contentMatchStatus"));
			StringBuilder objects = new StringBuilder();
			for (Object o : page.getChildren("ObjectSummary")) {
				Element obj = (Element) o;
				objects.append(obj.getAttributeValue("urlPage")).append(' ').append(obj.getAttributeValue("responseCode"))
						.append(' ').append(obj.getAttributeValue("numBytes")).append(';');
			}
			// Objects must appear in this order, each given as path, status code and byte count.
			assertEquals("/index.html 200 373;/style.css 200 57;/app.js 200 22;/logo.gif 200 42;", objects.toString());
			List captures = page.getChildren("ContentCapture");
			assertEquals(2, captures.size());
			assertEquals("apple", ((Element) captures.get(0)).getAttributeValue("resultString"));
			assertEquals("pear", ((Element) captures.get(1)).getAttributeValue("resultString"));
		} finally {
			site.stop();
			Utils.deleteTree(home);
			home.delete();
			Globals.setHomeDirectory(oldHome);
		}
	}
}
