package com.quavovel.common.util;

import com.quavovel.common.Globals;

import java.awt.Desktop;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;

import org.apache.log4j.Logger;

/**
 * Static URL, download and address helpers.
 */
public class NetUtils {
	static Logger logger = Logger.getLogger(NetUtils.class.getName());

	private static final String JAVASCRIPT = "javascript:";

	/**
	 * Resolves rel against base the way a browser does: absolute URLs stand, relative ones
	 * (and a bare "?query") are taken from base, and "." and ".." segments are removed (never above the root).
	 */
	public static URL calculateUrl(URL base, String rel) throws MalformedURLException {
		rel = rel.trim();
		if (base != null && rel.startsWith("?")) rel = base.getPath() + rel;
		URL url = base == null ? new URL(rel) : new URL(base, rel);
		String path = url.getPath();
		if (path.indexOf("/.") == -1) return url;
		String[] segs = path.split("/", -1);
		String[] out = new String[segs.length];
		int n = 0;
		for (int i = 1; i < segs.length; i++) {
			boolean last = i == segs.length - 1;
			if (segs[i].equals(".")) {
				if (last) out[n++] = "";
			} else if (segs[i].equals("..")) {
				if (n > 0) n--;
				if (last) out[n++] = "";
			} else {
				out[n++] = segs[i];
			}
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < n; i++) sb.append('/').append(out[i]);
		if (sb.length() == 0) sb.append('/');
		String file = sb.toString() + (url.getQuery() != null ? "?" + url.getQuery() : "");
		URL rvalue = new URL(url.getProtocol(), url.getHost(), url.getPort(), file);
		return url.getRef() != null ? new URL(rvalue, "#" + url.getRef()) : rvalue;
	}

	/** The URL with its host lower-cased and stripped of blanks and a trailing dot. */
	public static URL cleanUrlHost(URL url) {
		String host = url.getHost();
		if (host == null || host.length() == 0) return url;
		String clean = host.trim().toLowerCase();
		if (clean.endsWith(".")) clean = clean.substring(0, clean.length() - 1);
		if (clean.equals(host)) return url;
		try {
			return new URL(url.getProtocol(), clean, url.getPort(), url.getFile() + (url.getRef() != null ? "#" + url.getRef() : ""));
		} catch (MalformedURLException e) {
			logger.warn("Unable to clean host of " + url);
			return url;
		}
	}

	/** Downloads url to dest over a direct connection; the file, or null on failure. */
	public static File downloadURL(String url, String dest) {
		return downloadURL(url, dest, null);
	}

	/** Downloads url to dest through manager (null: a direct connection); the file, or null on failure. */
	public static File downloadURL(String url, String dest, DownloadManager manager) {
		try {
			URL u = new URL(url);
			if (manager == null) return downloadURLImmediate(u, dest);
			InputStream in = manager.openInputStream(u);
			if (in == null) {
				logger.error("No content for " + url);
				return null;
			}
			return save(in, dest);
		} catch (Exception e) {
			logger.error("Failed to download " + url + " to " + dest + ": " + e);
			return null;
		}
	}

	/** Copies the content of url to dest at once; the file, or null on failure. */
	public static File downloadURLImmediate(URL url, String dest) {
		try {
			return save(url.openStream(), dest);
		} catch (IOException e) {
			logger.error("Failed to download " + url + " to " + dest + ": " + e);
			return null;
		}
	}

	private static File save(InputStream in, String dest) throws IOException {
		File file = new File(dest);
		OutputStream out = null;
		try {
			out = new FileOutputStream(file);
			Utils.writeStream(in, out);
		} catch (IOException e) {
			if (out != null) out.close();
			out = null;
			file.delete();
			throw e;
		} finally {
			in.close();
			if (out != null) out.close();
		}
		return file;
	}

	public static long ip2Long(String ip) {
		String[] parts = ip.trim().split("\\.");
		if (parts.length != 4) throw new NumberFormatException("Not an IPv4 address: " + ip);
		long rvalue = 0;
		for (String part : parts) {
			int b = Integer.parseInt(part);
			if (b < 0 || b > 255) throw new NumberFormatException("Not an IPv4 address: " + ip);
			rvalue = (rvalue << 8) | b;
		}
		return rvalue;
	}

	/** True for private, loopback, link-local and unusable addresses; false for public ones. */
	public static boolean isKnownPrivate(String ip) {
		long n;
		try {
			n = ip2Long(ip);
		} catch (RuntimeException e) {
			return true;
		}
		return inBlock(n, "10.0.0.0", 8) || inBlock(n, "172.16.0.0", 12) || inBlock(n, "192.168.0.0", 16)
				|| inBlock(n, "127.0.0.0", 8) || inBlock(n, "169.254.0.0", 16) || inBlock(n, "0.0.0.0", 8);
	}

	private static boolean inBlock(long ip, String net, int bits) {
		return (ip >> (32 - bits)) == (ip2Long(net) >> (32 - bits));
	}

	public static boolean isJavascriptHref(String href) {
		return href != null && href.trim().toLowerCase().startsWith(JAVASCRIPT);
	}

	public static String stripJavascriptHref(String href) {
		return isJavascriptHref(href) ? href.trim().substring(JAVASCRIPT.length()) : href;
	}

	/** Opens url in the user's browser. */
	public static void openURL(String url) {
		try {
			for (String browser : Globals.BROWSER_PATH) {
				if (new File(browser).exists()) {
					Runtime.getRuntime().exec(new String[] { browser, url });
					return;
				}
			}
			if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
				Desktop.getDesktop().browse(new URI(url));
			} else {
				Runtime.getRuntime().exec(new String[] { "xdg-open", url });
			}
		} catch (Exception e) {
			logger.error("Unable to open " + url + " in a browser: " + e);
		}
	}

	public static String removeAnchors(String url) {
		int i = url.indexOf('#');
		return i == -1 ? url : url.substring(0, i);
	}

	public static String removeQuery(String url) {
		int i = url.indexOf('?');
		return i == -1 ? url : url.substring(0, i);
	}

	/** What follows the last '/'. */
	public static String stripFinalPath(String s) {
		return s.substring(s.lastIndexOf('/') + 1);
	}

	/** What follows the last '.'. */
	public static String stripFinalExtension(String s) {
		return s.substring(s.lastIndexOf('.') + 1);
	}

	public static String replaceFinalExtension(String s, String extension) {
		int i = s.lastIndexOf('.');
		return (i == -1 ? s : s.substring(0, i)) + "." + extension;
	}

	/** What follows the last token in s; s if token is absent. */
	public static String stripFromLast(String token, String s) {
		int i = s.lastIndexOf(token);
		return i == -1 ? s : s.substring(i + token.length());
	}

	/** application/x-www-form-urlencoded form of s. */
	public static String wwwEncode(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return s;
		}
	}
}
