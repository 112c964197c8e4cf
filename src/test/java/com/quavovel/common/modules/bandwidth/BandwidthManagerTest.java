package com.quavovel.common.modules.bandwidth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quavovel.common.Globals;
import com.quavovel.common.util.BandwidthType;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

import org.junit.Test;

/**
 * The bandwidth test of a work unit against a local web server (port 80, as the test always uses:
 * run as root) whose large object comes at a link's pace, 1 KB every 2 ms.
 */
public class BandwidthManagerTest {

	private static final int SIZE = 1024 * 1024;

	@Test
	public void rateIsMeasuredOnTheLargeObject() throws Exception {
		final ServerSocket ss = new ServerSocket(80, 5, InetAddress.getByName("127.0.0.2"));
		Thread server = new Thread() {
			public void run() {
				try (Socket s = ss.accept()) {
					OutputStream out = s.getOutputStream();
					out.write(("HTTP/1.1 200 OK\r\nContent-Length: " + SIZE + "\r\n\r\n").getBytes());
					// At 1 KB every 2 ms the full 1 MB takes over 2 s, so the tester stops well
					// before the end.
					for (int n = 0; n < SIZE; n += 1024) {
						out.write(new byte[1024]);
						out.flush();
						Thread.sleep(2);
					}
				} catch (Exception e) {
					// the tester closes the connection when its time is up
				}
			}
		};
		server.start();
		try {
			Globals.setOS("Linux");
			BandwidthManager bm = BandwidthManager.getInstance(BandwidthType.BROADBAND.description());
			// One second of measuring, about half the time the whole object would take.
			bm.testDuration = 1000;
			bm.setBandwidthURLs(Arrays.asList(new BandwidthURL(7, "http://127.0.0.2/big.bin", null)));
			long rate = bm.getConnectionSpeed();
			assertTrue(rate > 0);
			assertEquals(Arrays.asList(7L), bm.getUsedURLs());
			// With a single sample, the normalized average and the peak both equal that one rate.
			assertEquals(rate, bm.getNormalizedAverage());
			assertEquals(rate, bm.getHistoricalPeakRate());
		} finally {
			ss.close();
		}
	}

	@Test
	public void anObjectReadAtOnceGivesNoRateRatherThanAnError() throws Exception {
		// Ten bytes read in chunks of 4 finish with no measurable elapsed time. Every speed must
		// then be 0, not a division error.
		TimedInputStream in = new TimedInputStream(new java.io.ByteArrayInputStream(new byte[10]), 5);
		while (in.read(new byte[4], 0, 4) != -1) {
		}
		assertEquals(0, in.getAverageSpeed());
		assertEquals(0, in.getPeakSpeed());
		assertEquals(0, in.getLastSpeed());
	}
}
