package com.quavovel.common.modules.nativeExecutor;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The pods' response time is the one the command reports, else the run's own elapsed time (0 here: not run). */
public class ResponseTimeParsingTest {

	@Test
	public void digTakesTheQueryTime() {
		DigExecutor dig = new DigExecutor();
		dig.transactionResult = ";; ANSWER SECTION:\nhost.example.\t60\tIN\tA\t127.0.0.1\n\n;; Query time: 37 msec\n;; SERVER: 127.0.0.1#53(127.0.0.1)\n";
		assertEquals(37, dig.getSumResponseTime());
		dig.transactionResult = ";; connection timed out; no servers could be reached\n";
		assertEquals(0, dig.getSumResponseTime());
	}

	@Test
	public void pingTakesTheAverageOfTheWindowsSummary() {
		PingExecutor ping = new PingExecutor();
		ping.transactionResult = "Approximate round trip times in milli-seconds:\n    Minimum = 12ms, Maximum = 40ms, Average = 23ms\n";
		assertEquals(23, ping.getSumResponseTime());
		ping.transactionResult = "rtt min/avg/max/mdev = 12.1/23.4/40.2/9.0 ms\n";
		assertEquals(0, ping.getSumResponseTime());
	}
}
