/*
 * Holds one test's average, peak and last rates as plain mutable longs. The no-argument
 * constructor sets all three to -1, and the getters return -1 until a setter or the three-value
 * constructor supplies a real value.
 */
package com.quavovel.common.modules.bandwidth;

public class BandwidthData
{
	private long averageRate;
	private long peakRate;
	private long lastRate;

	public BandwidthData()
	{
		this(-1, -1, -1);
	}

	public BandwidthData(long average, long peak, long last)
	{
		averageRate = average;
		peakRate = peak;
		lastRate = last;
	}

	public void setAverage(long avg)
	{
		averageRate = avg;
	}

	public void setPeak(long peak)
	{
		peakRate = peak;
	}

	public void setLast(long last)
	{
		lastRate = last;
	}

	public long getAverage()
	{
		return averageRate;
	}

	public long getPeak()
	{
		return peakRate;
	}

	public long getLast()
	{
		return lastRate;
	}

	public String toString()
	{
		return "BandwidthData ave: " + averageRate + "bps  peak: " + peakRate
				+ "bps  last rate:" + lastRate;
	}
}
