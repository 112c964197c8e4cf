/*
 * Runs UnixTraceroute over a shell script from the test resources instead of the system command.
 * It then checks the parsed hops, the list of public addresses, and a second trace that is asked
 * for while the first is still queued.
 */
package com.quavovel.common.modules.traceroute;

import static org.junit.Assert.assertEquals;

import com.quavovel.common.Globals;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class TracerouteTest {

	/**
	 * Each test builds its own traceroute, so no parsed result or queue state is shared between
	 * tests.
	 */
	private static Traceroute trace() throws Exception {
		Globals.setOS("Linux");
		// The command is sh plus the script's absolute path, so the hops come from that script's
		// output.
		Traceroute t = new UnixTraceroute("sh " + new File("src/test/resources/traceroute/traceroute.sh").getAbsolutePath());
		t.trace("198.51.100.9");
		return t;
	}

	@Test
	public void publicAddressesStartAtTheFirstPublicHop() throws Exception {
		Traceroute t = trace();
		assertEquals(Arrays.asList("198.51.100.7", "172.16.5.5", "198.51.100.9"), t.getPublicAddresses());
		assertEquals("198.51.100.7", t.getFirstPublicEntry());
	}

	@Test
	public void silentHopsAreDroppedAndSubMillisecondTimesCountAsTen() throws Exception {
		List<TracerouteNode> hops = trace().getResults();
		assertEquals(5, hops.size());
		assertEquals(3.0, hops.get(1).avgPingTime, 1e-9);
		assertEquals("172.16.5.5", hops.get(3).ipaddr);
		assertEquals(13.0, hops.get(3).avgPingTime, 1e-9);
	}

	@Test
	public void aTraceAskedForWhileOneRunsGetsItsOwnResults() throws Exception {
		Traceroute t = trace();
		t.getQueue().dequeue(); // the first trace is running
		// The first trace was taken off the queue as running, so this second target must still
		// produce its own five hops, ending at the new address.
		t.trace("198.51.100.10");
		List<TracerouteNode> hops = t.getResults();
		assertEquals(5, hops.size());
		assertEquals("198.51.100.10", hops.get(4).ipaddr);
	}
}
