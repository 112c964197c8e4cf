/*
 * Checks BandwidthHistory as a fixed ring of rates: the peak and average follow overwritten slots,
 * and the normalized average leaves out an outlier.
 */
package com.quavovel.common.modules.bandwidth;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BandwidthHistoryTest {

	private static BandwidthData rate(long bps) {
		return new BandwidthData(bps, -1, -1);
	}

	@Test
	public void peakMovesToTheNextHighestWhenItsSlotIsOverwritten() {
		BandwidthHistory h = new BandwidthHistory(3);
		h.add(rate(900));
		h.add(rate(100));
		h.add(rate(500));
		assertEquals(900, h.getPeak());
		// With three slots this add replaces the 900, so the peak falls to 500 and the average
		// becomes 800 / 3 = 266.
		h.add(rate(200));
		assertEquals(500, h.getPeak());
		assertEquals((100 + 500 + 200) / 3, h.getAverage());
	}

	@Test
	public void normalizedAverageLeavesOutRatesBeyondTwoStandardDeviations() {
		BandwidthHistory h = new BandwidthHistory();
		for (int i = 0; i < 9; i++)
			h.add(rate(1000));
		h.add(rate(100000));
		assertEquals(10900, h.getAverage());
		assertEquals(1000, h.getNormalizedAverage());
	}
}
