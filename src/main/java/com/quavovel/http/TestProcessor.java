/*
 * Stands in for a network connection in tests. Each write is stored in a static in-memory list of
 * requests, and the URL path from a request line picks a file under test/resources/raw whose bytes
 * read then returns. Files are numbered per path: with advanceRequest on, repeated requests to one
 * path open path.0, path.1 and so on, each getting its own recorded request; with it off, every
 * request opens path.0 and all writes pile into one recording. All this state is static and shared
 * by every instance, so resetTest has to run between tests.
 */
package com.quavovel.http;

import com.quavovel.common.util.Utils;
import com.quavovel.http.proxy.ProxyManager;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

public class TestProcessor extends NetworkProcessor {

	private final static List<ByteArrayOutputStream> requests;

	private static ByteArrayOutputStream current;
	// Number of requests seen so far for each test file path
	private static HashMap<String, Integer> urlRequestNum;
	private static boolean advanceRequest = true;

	private static final Logger logger = Logger
			.getLogger(TestProcessor.class.getName());

	private FileInputStream fis;
	private String testFilename;
	private FileChannel fcin;

	static {
		requests = new LinkedList<ByteArrayOutputStream>();
		urlRequestNum = new HashMap<String, Integer>();
		current = null;
	}

	public static void resetTest() {
		resetTest(true);
	}

	/**
	 * Clears every recorded request and per-path count, sets the advancing mode, and resets the
	 * ProxyManager as well.
	 */
	public static void resetTest(boolean advance) {
		requests.clear();
		urlRequestNum.clear();
		advanceRequest = advance;
		current = null;
		ProxyManager.getInstance();
		ProxyManager.reset();
	}

	/**
	 * Starts a new recording for each request when advancing; otherwise only the first request
	 * creates one and later ones append to it.
	 */
	private static void nextStep() {
		if (advanceRequest) {
			current = new ByteArrayOutputStream();
			requests.add(current);
		} else if (current == null) {
			current = new ByteArrayOutputStream();
			requests.add(current);
		}
	}

	public static List<byte[]> getRequests() {
		List<byte[]> resultArrays = new ArrayList<byte[]>(requests.size());
		for (ByteArrayOutputStream baos : requests) {
			resultArrays.add(baos.toByteArray());
		}
		return resultArrays;
	}

	public static List<String> getRequestsAsStrings() throws Exception {
		List<String> results = new ArrayList<String>(requests.size());
		for (ByteArrayOutputStream baos : requests) {
			// windows-1252 maps each byte to one character, so raw request bytes can be compared
			// as text.
			results.add(new String(baos.toByteArray(), "windows-1252"));
		}
		return results;
	}

	public TestProcessor() {
		super(null);
	}

	private void parsePath(String path) {
		if ((path == null) || (path.length() == 0)) {
			throw new IllegalArgumentException(
					"URL must have a path so we know where the test file content is");
		}
		// Example: with advancing on, the first request for "/a/b.html" opens
		// test/resources/raw/a/b.html.0 and stores 1 for that path, so the next one opens
		// b.html.1.
		path = "test/resources/raw" + path;
		int requestNum = 0;
		if (urlRequestNum.containsKey(path)) {
			requestNum = urlRequestNum.get(path);
		}
		urlRequestNum.put(path, advanceRequest ? requestNum + 1 : requestNum);
		testFilename = path + "." + requestNum;
		return;
	}

	public void close(ByteBuffer data) {
		try {
			if (fcin != null)
				fcin.close();
		} catch (IOException ex) {
			logger.error("Unable to close input file.  Ignoring.");
		}
	}

	/**
	 * Takes the request target, the second token of the first line. Returns null when there is no
	 * CRLF, the data starts with CRLF, or the line has fewer than three tokens, so writes such as
	 * bodies open no file and are only recorded.
	 */
	private String parseRequest(byte[] data) {
		String request = new String(data);
		int idx = request.indexOf("\r\n");
		if (idx < 1) {
			return null;
		}
		String requestLine = Utils.squeeze(request.substring(0, idx).trim(),
				" ");
		String[] tokens = requestLine.split(" ");
		if (tokens.length < 3) {
			return null;
		}
		// Just return the URL. We assume this is not CONNECT
		return tokens[1];
	}

	public void connect(InetAddress connectTo, int port, long timeout,
			ByteBuffer data) throws IOException {
	}

	public int read(ByteBuffer data, int timeout) throws IOException {
		// Reads from the file opened by the last request write; FileChannel returns -1 at end of
		// file.
		return fcin.read(data);
	}

	public int write(ByteBuffer data, int timeout) throws IOException {
		int length = data.remaining();
		byte[] toWrite = new byte[length];
		data.get(toWrite);
		String url = parseRequest(toWrite);
		if (url != null) {
			if (url.contains("test://www.testsite.example")) {
				url = url.substring("test://www.testsite.example".length());
			}
			parsePath(url);
			logger.info("Opening test file: " + testFilename);
			fis = new FileInputStream(testFilename);
			fcin = fis.getChannel();
			nextStep();
		}
		// Every write is added to the current recording, whether or not it opened a file.
		current.write(toWrite);
		return length;
	}

	public boolean isAlive() {
		// Stays true until close closes the file channel.
		return fcin.isOpen();
	}

	public void abort() {
	}

	public void destroy() {
	}

}
