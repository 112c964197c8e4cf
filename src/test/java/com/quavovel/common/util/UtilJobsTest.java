/*
 * Checks three utilities: DateConverter on header date formats, Stats on odd and even sample
 * counts, and BlockingQueue handing items from one thread to another until it is closed.
 */
package com.quavovel.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.junit.Test;

public class UtilJobsTest {

	@Test
	public void datesOfTheHeaderFormatsParseAndOthersDoNot() {
		// The two-digit year 99 is read as 1999.
		Date d = DateConverter.convertDate("Wednesday, 09-Nov-99 23:12:40 GMT");
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		cal.setTime(d);
		assertEquals(1999, cal.get(Calendar.YEAR));
		assertEquals(23, cal.get(Calendar.HOUR_OF_DAY));
		cal.setTime(DateConverter.convertDate("Thu Jan 01 2004 10:00:00 GMT+0100"));
		// 10:00 at GMT+0100 is 09:00 GMT, so the offset is applied.
		assertEquals(9, cal.get(Calendar.HOUR_OF_DAY));
		assertNull(DateConverter.convertDate("not a date"));
	}

	@Test
	public void statsOfOddAndEvenCounts() {
		Stats odd = new Stats(new double[] {5, 1, 3});
		assertEquals("5.0,1.0,3.0", odd.listing());
		assertEquals(3.0, odd.median(), 0);
		// Mean 3, squared deviations 4 + 4 + 0 = 8, and 8 / 2 = 4.0 shows division by n - 1.
		assertEquals(4.0, odd.variance(), 1e-9);
		Stats even = new Stats(new double[] {4, 1, 3, 2});
		// With an even count the median is the mean of the middle two, (2 + 3) / 2 = 2.5.
		assertEquals(2.5, even.median(), 0);
		assertEquals(1.0, even.min(), 0);
		assertEquals(4.0, even.max(), 0);
		assertEquals(0.0, new Stats(new double[] {7}).variance(), 0);
	}

	@Test
	public void blockingQueueHandsOverInOrderAndEndsWhenClosed() throws Exception {
		final BlockingQueue<String> queue = new BlockingQueue<String>();
		Thread writer = new Thread() {
			public void run() {
				queue.enqueue("a");
				queue.enqueue("b");
				queue.close();
				queue.enqueue("ignored");
			}
		};
		writer.start();
		assertEquals("a", queue.dequeue());
		assertEquals("b", queue.dequeue());
		// Once closed and empty, dequeue returns null instead of blocking; the size of 0 after
		// join shows the enqueue after close was dropped.
		assertNull(queue.dequeue());
		writer.join();
		assertEquals(0, queue.size());
	}
}
