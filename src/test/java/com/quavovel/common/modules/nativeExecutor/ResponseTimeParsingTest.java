package com.quavovel.common.modules.nativeExecutor;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Without the figure the command reports, the pods' response time is the run's own elapsed time (0 here: not run).
 * The reported figures themselves: NativeTransactionExecutorTest.
 */
public class ResponseTimeParsingTest {

	@Test
	public void digWithoutAQueryTime() {
		DigExecutor dig = new DigExecutor();
		// There is no "Query time" line, so there is no figure to parse.
		dig.transactionResult = ";; connection timed out; no servers could be reached\n";
		assertEquals(0, dig.getSumResponseTime());
	}

	@Test
	public void pingWithoutTheWindowsSummary() {
		PingExecutor ping = new PingExecutor();
		// The Linux rtt summary is not parsed; only the Windows "Average =" form counts.
		ping.transactionResult = "rtt min/avg/max/mdev = 12.1/23.4/40.2/9.0 ms\n";
		assertEquals(0, ping.getSumResponseTime());
	}
}
