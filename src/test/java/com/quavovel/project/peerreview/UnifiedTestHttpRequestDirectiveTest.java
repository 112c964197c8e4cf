/*
 * Runs the directive's main in a separate JVM with this test's classpath, pointed at index.html of
 * a local TestSite. Output and errors are merged and read in full, and the exit code must be 0.
 * The text from "Post-reconstruction" onwards must hold the HTTP POD type and the page and object
 * success counts.
 */
package com.quavovel.project.peerreview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quavovel.agent.TestSite;

import java.io.File;

import org.junit.Test;

/**
 * The tool main "outputPost URL <url>" runs one URL (a job without UnifiedJobInfo XML, so no
 * PODType) and prints the reconstructed UnifiedPutStatsRequest.
 */
public class UnifiedTestHttpRequestDirectiveTest {

	@Test
	public void mainRunsOneUrl() throws Exception {
		TestSite site = new TestSite();
		try {
			// The child JVM gets the java.base package sun.net.dns exported to unnamed-module code
			// on its classpath.
			Process p = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
					"--add-exports", "java.base/sun.net.dns=ALL-UNNAMED", "-cp", System.getProperty("java.class.path"),
					UnifiedTestHttpRequestDirective.class.getName(), "outputPost", "URL", site.base() + "index.html")
					.redirectErrorStream(true).start();
			// All output is read before waitFor, so the child cannot block on a full pipe.
			String out = new String(p.getInputStream().readAllBytes(), "UTF-8");
			assertEquals(out, 0, p.waitFor());
			// If the marker is missing, indexOf gives -1 and substring throws
			// StringIndexOutOfBoundsException.
			String post = out.substring(out.indexOf("Post-reconstruction"));
			assertTrue(post, post.contains("PODType=\"HTTP\""));
			assertTrue(post, post.contains("numPagesSuccess=\"1\""));
			assertTrue(post, post.contains("numObjectsSuccess=\"4\""));
		} finally {
			// The site is stopped even when the child fails or an assertion throws.
			site.stop();
		}
	}
}
