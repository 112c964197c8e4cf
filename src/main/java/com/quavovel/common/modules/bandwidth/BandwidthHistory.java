/*
 * Keeps a fixed-size ring of recent BandwidthData samples (40 by default) and derives statistics
 * from their average rates only. add writes each sample into the next slot, wrapping to 0, and
 * keeps a running sum for getAverage and the index of the highest sample for getPeak.
 * getNormalizedAverage builds a band of mean ± 2 standard deviations over the filled slots and
 * averages only the samples inside it. A console main feeds typed numbers through the same calls.
 */
package com.quavovel.common.modules.bandwidth;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.apache.log4j.Logger;

class BandwidthHistory
{
	static Logger logger = Logger.getLogger(BandwidthHistory.class.getName());
	public final static int DEFAULT_SPAN = 40;

	/**
	 * Slots fill from index 0 upward, so until the ring wraps the first count entries are the
	 * non-null ones.
	 */
	private BandwidthData[] measurements;
	private int currentPosition = 0;
	/**
	 * Index of the slot with the highest average, or -1 before the first add.
	 */
	private int peakIndex = -1;
	private long sumAverage;
	private long count;
	// bounds used by the normalized average
	private long min = -1;
	private long max = Long.MAX_VALUE;

	public BandwidthHistory()
	{
		this(DEFAULT_SPAN);
	}

	public BandwidthHistory(int span)
	{
		measurements = new BandwidthData[span];
		sumAverage = 0;
		count = 0;
	}

	synchronized public void add(BandwidthData bw)
	{
		// if this item is current peak then replace peak
		if (peakIndex == currentPosition)
		{
			long newPeak = -1;
			int newPeakIndex = -1;
			// This can only happen after the ring has wrapped, so every slot is non-null here; the
			// slot about to be replaced is excluded from the rescan.
			for (int i = 0; i < measurements.length; i++)
			{
				// don't count entry we're overwriting as possing peak
				if (i != currentPosition && measurements[i].getAverage() > newPeak)
				{
					newPeak = measurements[i].getAverage();
					newPeakIndex = i;
				}
			}
			peakIndex = newPeakIndex;
		}

		// now see if new item should be peak
		if (peakIndex == -1
				|| (measurements[peakIndex].getAverage() < bw.getAverage()))
			peakIndex = currentPosition;

		// first remove old values from sum
		if (count == measurements.length)
		{
			BandwidthData oldData = measurements[currentPosition];
			sumAverage -= oldData.getAverage();
		}

		// add the new data
		measurements[currentPosition] = bw;
		// update sum
		sumAverage += bw.getAverage();

		// increment count
		count = count < measurements.length ? count + 1 : count;
		// increment position pointer
		if (++currentPosition == measurements.length)
		{
			currentPosition = 0;
		}
	}

	private void calculateMinMax()
	{
		long avgnow = getAverage();
		long sum = 0;
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < count; i++)
		{
			sb.append(measurements[i].getAverage() + " ");
			// Example: samples 100, 200 and 300 give avgnow 200 and squared deviations summing to
			// 20000. Integer division by 3 gives 6666, so stddev is about 81.6 and the band is
			// 37..363.
			long d = measurements[i].getAverage() - avgnow;
			sum += d * d;
		}

		logger.info("bandwidth rates are\n" + sb);
		// With no samples, avgnow is -1 and the loop adds nothing, so the wide fallback only
		// shapes the logged bounds.
		double stddev = count > 0 ? Math.sqrt(sum / count) : 10000000;
		logger.info("Stddev is " + stddev);
		max = avgnow + (long) (2 * stddev);
		min = avgnow - (long) (2 * stddev);
		logger.warn("Max: " + max + " Min: " + min);
	}

	public long getAverage()
	{
		// Integer division truncates, so samples 1 and 2 average to 1.
		return count == 0 ? -1 : sumAverage / count;
	}

	/**
	 * Calculate the average bwth rate, taking out anything more than 2 standard
	 * deviations from the mean
	 */
	synchronized public long getNormalizedAverage()
	{
		long sum = 0;
		int c = 0;

		calculateMinMax();

		// Stops at the first empty slot, which on a partly filled ring is slot count.
		for (int i = 0; i < measurements.length && measurements[i] != null; i++)
		{
			if (measurements[i].getAverage() >= min
					&& measurements[i].getAverage() <= max)
			{
				sum += measurements[i].getAverage();
				c++;
			}
		}
		// If every sample falls outside the band, or the ring is empty, this falls back to the
		// plain mean, which is -1 when empty.
		return c > 0 ? (sum / c) : getAverage();
	}

	synchronized public long getPeak()
	{
		return peakIndex >= 0 ? measurements[peakIndex].getAverage() : -1;
	}

	public static void main(String args[]) throws Exception
	{
		BandwidthHistory h = new BandwidthHistory();
		while (true)
		{
			System.out.print("\nEnter a new bandwidth measurement: ");
			BufferedReader r = new BufferedReader(new InputStreamReader(
					System.in));
			String rate = r.readLine();
			long rateNum = -1;
			try
			{
				// Non-numeric input is logged and re-prompted without touching the history.
				rateNum = Long.parseLong(rate);
			}
			catch (NumberFormatException e)
			{
				logger.error("caught an exception",e);
				continue;
			}
			BandwidthData d = new BandwidthData(rateNum, -1, -1);
			h.add(d);

			System.out.println("***** Peak = " + h.getPeak());
			System.out.println("***** Avg = " + h.getAverage());
			System.out.println("***** Normalized Avg = "
					+ h.getNormalizedAverage());
		}
	}
}
