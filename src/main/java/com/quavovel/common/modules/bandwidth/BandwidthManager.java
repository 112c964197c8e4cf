/*
 * Measures download speed by fetching a large object over a raw HTTP socket for a limited time and
 * recording the observed rates. getConnectionSpeed() walks a caller-supplied list of BandwidthURL
 * entries in round-robin order and passes each one to getConnectionSpeed(BandwidthURL). That
 * method runs a BandwidthTester on a daemon thread and waits for it. The tester resolves the
 * object's address, reads it through TimedInputStream, and publishes its result in the shared
 * currentBandwidth field and the BandwidthHistory. setBandwidthURLs must be called before the
 * list-driven method.
 */
package com.quavovel.common.modules.bandwidth;

import com.quavovel.common.Globals;
import com.quavovel.common.util.BandwidthType;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Random;
import java.util.Vector;

import org.apache.log4j.Logger;

public class BandwidthManager
{
	static Logger logger = Logger.getLogger(BandwidthManager.class.getName());
	/**
	 * Fallback source, overridable through the BandwidthManager.benchmark system property; its
	 * object is null, so runBenchmark fetches the URL directly.
	 */
	private static final BandwidthURL DEFAULT_BENCHMARK = new BandwidthURL(0,System.getProperty("BandwidthManager.benchmark", "http://203.0.113.10/util/downloads/windows/TestClient.exe"), null);
	/**
	 * Default testDuration, compared against TimedInputStream's elapsed time; main sets it as
	 * seconds × 1000.
	 */
	public static final int TEST_TIME = 3000;
	/**
	 * When the ARL cache reaches CACHE_SIZE entries, DECREASE of them are dropped before the next
	 * insert.
	 */
	public static final int CACHE_SIZE = 200;
	public static final int DECREASE = 20;

	/**
	 * Written by the tester thread and read by the caller after join; null means no result. It is
	 * cleared before each test so that a result from an earlier test is not reused.
	 */
	private BandwidthData currentBandwidth;
	private Hashtable ARLCache = new Hashtable();
	/**
	 * window goes to TimedInputStream, and buffer_size is the byte count requested per read.
	 */
	private int window;
	private int buffer_size;
	/**
	 * Gets an id on every failed attempt and is cleared only by setBandwidthURLs, so an entry that
	 * fails on several passes appears several times.
	 */
	private Vector invalidURLs = new Vector(); // stores invalid URL id
	private BandwidthHistory hist = new BandwidthHistory();
	private List urls = null; // stores urls
	private Vector usedURLs = new Vector(); // stores urls used most recently
	/**
	 * url_index and failure_count persist between calls, so each getConnectionSpeed() call resumes
	 * after the entry used last and carries over the current run of consecutive failures.
	 */
	private int url_index = 0;
	private int failure_count = 0;
	private String userAgent = "Mozilla/4.0 (compatible; MSIE 5.0; Windows 98)";
	protected int testDuration = TEST_TIME;
	private static BandwidthManager theInstance;

	// window and buffer_size depend on the user's connection type
	private BandwidthManager(String connectionType)
	{
		// Unknown descriptions fall back to DIALUP, so they get a 60 window and a 1024-byte
		// buffer.
		switch(BandwidthType.fromDescription(connectionType, BandwidthType.DIALUP)){
		case BROADBAND:
		
				window = 80;
				buffer_size = 1024;
			
			break;
		case CORPORATE:
			window = 200;
			buffer_size = 2048;			
			break;
		case DIALUP:
		default:
			window = 60;
			buffer_size = 1024;
			break;
		}

		// Now for setting the user agent string
		String os = Globals.getOS();
		// The chosen string is sent as the User-Agent header of every benchmark request.
		if (os.equals("Linux"))
		{
			userAgent = "Mozilla/4.72 [en] (X11; U; Linux 2.2.14-5.0 i686)";
		}
		else if (os.equals("Solaris"))
		{
			userAgent = "Mozilla/4.7 [en] (X11; I; SunOS 5.8 sun4u)";
		}
		else
		{
			userAgent = "Mozilla/4.0 (compatible; MSIE 5.0; Windows 98)";
		}
	}

	public BandwidthManager(int window, int buffer)
	{
		this.window = window;
		this.buffer_size = buffer;
	}

	/**
	 * Only the first caller's connectionType takes effect; later calls return the same instance
	 * whatever they pass.
	 */
	public static BandwidthManager getInstance(String connectionType)
	{
		if (theInstance == null)
		{
			theInstance = new BandwidthManager(connectionType);
		}
		return theInstance;
	}

	public long getNormalizedAverage()
	{
		return hist.getNormalizedAverage();
	}

	private BandwidthURL lastUsedBandwidthURL = null;

	public BandwidthURL getLastUsedBandwidthURL()
	{
		return lastUsedBandwidthURL;
	}

	public Vector getInvalidURLs()
	{
		return invalidURLs;
	}

	public Vector getUsedURLs()
	{
		return usedURLs;
	}

	public long getHistoricalPeakRate()
	{
		return hist.getPeak();
	}

	public long getConnectionSpeed(BandwidthURL bu)
			throws NoBandwidthDataException, InterruptedException
	{
		// Cleared first so that a null after the wait reliably means this test produced nothing.
		currentBandwidth = null;

		logger.warn("Starting bandwidth test,ID=" + bu.getID() + ";URL=" + bu.getURL());

		Thread benchmark = new Thread(new BandwidthTester(bu));
		benchmark.setDaemon(true);
		benchmark.setPriority(Thread.MAX_PRIORITY);
		benchmark.start();
		logger.warn("Spawned test thread, waiting for test to complete");
		// Every call takes at least 5 seconds. If the thread is still running after the further
		// 60-second join, currentBandwidth is probably still null, and the exception below is
		// thrown while the daemon thread keeps running.
		Thread.sleep(5000);
		benchmark.join(60000);

		if (currentBandwidth == null)
		{
			throw new NoBandwidthDataException(
					"Bandwidth data not available: currentBandwidth is null.");
		}
		logger.warn("Test thread completed, peak is: "	+ currentBandwidth.getPeak());

		// set lastUsedBandwidthURL so that the corresponding Deployment can be
		// updated
		lastUsedBandwidthURL = bu;
		return currentBandwidth.getAverage();
	}

	/**
	 * Replaces the list and restarts both the cursor and the failure bookkeeping.
	 */
	public void setBandwidthURLs(List urls)
	{
		this.urls = urls;
		url_index = 0;
		failure_count = 0;
		invalidURLs.clear();
		usedURLs.clear();
	}

	public long getConnectionSpeed() throws NoBandwidthDataException,
			InterruptedException
	{
		if (urls == null || urls.size() == 0)
			throw new NoBandwidthDataException("Need to call setBandwidthURLs(List) first.");

		BandwidthURL bu;
		long speed = -1;

		// url_index is wrapped to 0 before this condition is checked again, so the loop ends only
		// by the break on success or by the throw.
		while (url_index < urls.size())
		{
			bu = (BandwidthURL) urls.get(url_index++);
			// if end of the vector, then reset
			if (url_index == urls.size())
				url_index = 0;

			// Example with 3 entries that all fail: entries 0, 1 and 2 raise failure_count to 3,
			// and the fourth pass throws before testing entry 0 again.
			if (failure_count >= urls.size())
			{
				throw new NoBandwidthDataException("BandwidthURLs are all bad!");
			}
			try
			{
				speed = getConnectionSpeed(bu);
				usedURLs.add(new Long(bu.getID()));
				failure_count = 0; // reset consecutive failure count
				logger.debug("Used URL: " + bu.getID() + ";URL=" + bu.getURL());
				break;
			}
			catch (NoBandwidthDataException e)
			{
				// update name list for invalid URLs
				invalidURLs.add(new Long(bu.getID()));
				logger.debug("Bandwidth test failed for BandwidthURL: " + bu
						+ " due to exception - " + e.getMessage());
				// increment failure count
				failure_count++;
				continue; // go to next bandwidth url in the list
			}
		}
		// Reached only after a success, so the default benchmark is tried only when that test
		// returned an average of 0 or less.
		if (speed <= 0)
			speed = getConnectionSpeed(DEFAULT_BENCHMARK);
		return speed;
	}

	private String getARL(String mainUrl, String object)
	{
		// Cache entries are keyed by object name alone, so the same object name under a different
		// page URL reuses the first address found.
		String ARL = (String) ARLCache.get(object);

		if (ARL != null)
		{
			logger.info("Cache hit on object: " + object);
			return ARL;
		}
		logger.info("Cache miss on object: " + object);
		try
		{
			URL url = new URL(mainUrl);
			BufferedReader page = new BufferedReader(new InputStreamReader(url
					.openStream()));
			String line;

			while ((line = page.readLine()) != null)
			{
				int k;
				if ((k = line.indexOf(object)) > 0)
				{
					// now extract url
					int j = k + object.length();
					line = line.substring(0, j);
					int i = line.lastIndexOf("http://");
					if (i > 0)
					{
						ARL = line.substring(i);
						cacheARL(object, ARL);
						break;
					}
				}
			}
		}
		catch (IOException e)
		{
			logger.error("IOException when trying to get "	+ mainUrl);
		}
		catch (NullPointerException e)
		{
			logger.error("NullPointerException: " + e.getMessage());
		}
		logger.info("ARL is " + ARL);
		return ARL;
	}

	private void cacheARL(String object, String ARL)
	{
		if (ARLCache.size() >= CACHE_SIZE)
		{
			logger.info("ARL cache is full." + " Time to delete old entries");
			Enumeration keys = ARLCache.keys();
			// Drops the first DECREASE keys in Hashtable enumeration order, which bears no
			// relation to insertion or use.
			for (int i = 0; i < DECREASE; i++)
			{
				String obj = (String) keys.nextElement();
				ARLCache.remove(obj);
				logger.info("Removed ARL for " + obj);
			}
		}
		ARLCache.put(object, ARL);
	}

	/**
	 * This returns the BandwidthData updated by the BandwidthTester thread.
	 * This method returns null, if the associated test thread has not completed
	 * yet. This is because the initial value of currentBandwidth is null.
	 */
	public BandwidthData getBandwidthData()
	{
		return currentBandwidth;
	}

	/**
	 * run logs every exception it catches, so to the waiting caller a failed test looks only like
	 * currentBandwidth staying null.
	 */
	class BandwidthTester implements java.lang.Runnable
	{
		private BandwidthURL URL;

		public BandwidthTester()
		{
			this(DEFAULT_BENCHMARK);
		}

		public BandwidthTester(BandwidthURL bu)
		{
			URL = bu;
		}

		public void run()
		{
			try
			{
				runBenchmark(URL);
			}
			catch (MalformedURLException e)
			{
				logger.error("URL is bad, but this is a theoretical impossiblity");
			}
			catch (IOException e)
			{
				logger.error("Failed to get bandwidth data due to IOException: " + e.getMessage());
				logger.error("caught an exception",e);
			}
			catch (NoBandwidthDataException e)
			{
				logger.error("Failed to get bandwidth data due to Exception: " + e.getMessage());
			}
			catch (Exception e)// for the uncatched exceptions
			{
				logger.error("Failed to get bandwidth data due to uncatched Exception", e);
			}
		}

		private void runBenchmark(BandwidthURL bu) throws MalformedURLException,
				java.io.FileNotFoundException, IOException,
				NoBandwidthDataException
		{

			TimedInputStream testStream = null;
			Socket sock = null;
			BufferedWriter bw = null;
			BufferedReader br = null;

			String urlStr = null;

			//
			// First find the ARL for the object specified, by looking for
			// the Object string in the original URL.
			//
			if (bu.getObject() == null || bu.getObject().equals(""))
			{
				// if object is not specified then treat it as a normal url
				urlStr = bu.getURL();
				logger.debug("Using non-akamaized object: " + urlStr);
			}
			else
			{
				urlStr = getARL(bu.getURL(), bu.getObject());
			}

			if (urlStr == null)
			{
				throw new NoBandwidthDataException("Could not find object "	+ bu.getObject() + " in " + bu.getURL());
			}

			//
			// Open a socket to the URL and send a GET string to retrieve the
			// object
			//
			try
			{

				// open a socket to the server and get the remote object
				URL url = new URL(urlStr);
				// Always connects to port 80, whatever port the URL names, and sends the same port
				// in the Host header.
				sock = new Socket(url.getHost(), 80);
				logger.debug("Created a socket to: " + url.getHost());

				bw = new BufferedWriter(new OutputStreamWriter(sock
						.getOutputStream()));
				bw.write("GET " + url.getFile() + " HTTP/1.1\r\n");
				logger.debug("Requesting: " + url.getFile());
				bw.write("User-Agent: " + userAgent + "\r\n");
				bw.write("Host: " + url.getHost() + ":80\r\n");
				bw.write("\r\n");
				bw.flush();
				InputStream in = sock.getInputStream();
				br = new BufferedReader(new InputStreamReader(in));
				String line;
				int n = 0;
				// Scans header lines, upper-cased, until Content-Length appears, the stream ends,
				// or the line cap is passed; the cap stops it from reading into the body.
				for (line = br.readLine(); line != null; line = br.readLine())
				{
					line = line.toUpperCase().trim();
					if (line.startsWith("CONTENT-LENGTH:"))
						break;
					// make sure to look only at at-most 20 lines
					if (++n > 20)
						break;
				}
				long len = 0;
				if (line == null)
				{
					// A stream that ended before any Content-Length line is treated as a missing
					// object.
					throw new FileNotFoundException("Null line read");
				}
				if (line.startsWith("CONTENT-LENGTH:"))
				{
					len = Long.parseLong(line.substring(line.indexOf(":") + 1)
							.trim());
				}

				// test object size should be more than 500K
				if (len < (500000))
				{
					logger.error("Failed to get the object for "
							+ "bandwidth test. Will abort.");
					throw new FileNotFoundException("Content length < 500K");
				}
				logger.debug("Bandwidth test object size: " + len);
				byte[] buf = new byte[buffer_size];
				// Now run the test for testDuration milliseconds and find bandwidth
				testStream = new TimedInputStream(in, window);
				// One read happens before the loop. Reading then continues until testDuration has
				// elapsed or the stream reports end of data.
				int bytesRead = testStream.read(buf, 0, buf.length);
				long elapsedTime = 0;

				while(elapsedTime < testDuration && bytesRead != -1)
				{
					bytesRead = testStream.read(buf, 0, buf.length);
					elapsedTime = testStream.getElapsedTime();
					logger.trace(String.format("bytesRead=%d, elapsedTime=%d", bytesRead, elapsedTime));
				}

				// Publishing here is what lets the waiting caller see a result, and each success
				// is also added to the shared history.
				currentBandwidth = new BandwidthData(testStream.getAverageSpeed(), testStream.getPeakSpeed(), testStream.getLastSpeed()); // in bps
				hist.add(currentBandwidth);
			}
			finally
			{
				if (bw != null)
					bw.close();
				if (br != null)
					br.close();
				if (sock != null)
				{
					try
					// must guarantee closing can occur
					{
						// Guarded separately so that an error here does not stop testStream and
						// the socket from being closed below.
						sock.shutdownInput();
					}
					catch (Exception e)
					{
						logger.debug("Problem closing socket input! (probably already closed) " + e.getMessage());
					}
				}
				logger.debug("Before closing stream");
				if (testStream != null)
					testStream.close();
				logger.debug("After closing stream");
				if (sock != null)
					sock.close();
			}
		}
	}

	/*
	 * Simple test program for bandwidth tests
	 */
	static public void main(String args[])
	{
		// Runs 5 rounds of 5 tests, each with a random duration of 1 to 5 seconds, and keeps
		// totals, peaks, minimums and maximums per duration bucket.
		int numTests = 5;
		BandwidthURLCache buc = BandwidthURLCache.getInstance();
		BandwidthManager manager = new BandwidthManager(200, 2048);
		final int maxDuration = 5;
		
		long[] totals = new long[maxDuration];
		long[] peaks = new long[maxDuration];
		long[] mins = new long[maxDuration];
		long[] maxes = new long[maxDuration];
		int[] durations = new int[maxDuration];
		
		int failures = 0;
		for (int i = 0; i < mins.length; i++)
		{
			// Starting at Long.MAX_VALUE lets the first result become the minimum; a bucket that
			// never gets a result prints MAX_VALUE here and 0 as its maximum.
			mins[i] = Long.MAX_VALUE;
		}

		for (int i = 0; i < numTests; i++)
		{
			System.out.println("Starting Test " + (i+1));			
			manager.setBandwidthURLs(buc.getURLs());
			for (int j = 0; j < maxDuration; j++)
			{
				long average = -1;
				int duration = Math.abs((new Random()).nextInt())%maxDuration+1;
				manager.testDuration = duration*1000;
				
				try
				{
					average = manager.getConnectionSpeed();
				}
				catch (Exception e)
				{
					System.out.println("!!!Test failed");
					failures++;
					continue;
				}
				
				int index = duration-1;
				totals[index] += average;
				// Adds the history's peak so far, not this single test's peak.
				peaks[index] += manager.getHistoricalPeakRate();
				System.out.println("Duration=" + duration + " Avg="+ average + " Peak=" + manager.getHistoricalPeakRate());
				if (average < mins[index])
				{
					mins[index] = average;
				}
				if (average > maxes[index])
				{
					maxes[index] = average;
				}
				durations[index]++;
			}
		}
		
		System.out.println("Number of tests: " + numTests*maxDuration);		
		System.out.println();
		System.out.println("Number of failures: " + failures);
		System.out.println();
		System.out.println("Avarage:");
		for(int k=0; k < totals.length; k++)
		{
			// Buckets with no successful test print 0 rather than dividing by zero.
			System.out.println("[" + (k+1) + "]: " + totals[k] + " / " + durations[k] + " = " + (durations[k] > 0 ? totals[k]/durations[k] : 0));			
		}
		System.out.println();
		System.out.println("Peak:");
		for(int k=0; k < peaks.length; k++)
		{
			System.out.println("[" + (k+1) + "]: " + peaks[k] + " / " + durations[k] + " = " + (durations[k] > 0 ? peaks[k]/durations[k] : 0));
		}
		System.out.println();
		System.out.println("Min:");
		for (int k = 0; k < mins.length; k++)
		{
			System.out.println("[" + (k+1) + "]: " + mins[k]);
		}
		System.out.println();
		System.out.println("Max:");
		for (int k = 0; k < mins.length; k++)
		{
			System.out.println("[" + (k + 1) + "]: " + maxes[k]);
		}
	}
}
