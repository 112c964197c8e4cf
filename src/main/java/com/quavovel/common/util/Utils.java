/*
 * Groups static helpers for JDOM XML output and logging, for hashing, for string tests and edits,
 * for file and stream I/O, for reading jar manifests and for recursive deletion. Both getCheckSum
 * overloads and computeMD5 hash bytes, then turn the digest into lowercase hex through toHex,
 * which calls hexDigit for each byte. Most helpers log a failure and return null, false or 0
 * instead of throwing; writeStream is the exception and passes its IOException to the caller.
 */
package com.quavovel.common.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Map;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * Static helpers shared by the whole peer.
 */
public class Utils {
	static Logger logger = Logger.getLogger(Utils.class.getName());

	/**
	 * Lowercase hex digits, indexed by a 4-bit value in hexDigit.
	 */
	private static final char[] HEX = "0123456789abcdef".toCharArray();

	public static String toString(Element el) {
		return new XMLOutputter(Format.getPrettyFormat()).outputString(el);
	}

	public static String toString(Element el, String indent) {
		return new XMLOutputter(Format.getPrettyFormat().setIndent(indent)).outputString(el);
	}

	public static void logXML(Element el) {
		// The level check comes first, so the pretty-printed string is only built when debug
		// output is enabled.
		if (logger.isDebugEnabled()) logger.debug(toString(el));
	}

	public static void logXML(Document doc) {
		if (logger.isDebugEnabled()) logger.debug(new XMLOutputter(Format.getPrettyFormat()).outputString(doc));
	}

	/** One child element per key, holding its value as text. */
	public static Element mapToXml(Map<String, String> map, String rootTag) {
		Element root = new Element(rootTag);
		// Holds the map's own monitor during iteration, which keeps out only writers that also
		// synchronize on the same map.
		synchronized (map) {
			for (Map.Entry<String, String> e : map.entrySet()) {
				// Null keys or values add no child, because JDOM cannot build an element from
				// either.
				if (e.getKey() == null || e.getValue() == null) continue;
				root.addContent(new Element(e.getKey()).setText(e.getValue()));
			}
		}
		return root;
	}

	/** MD5 of the file's contents in lowercase hex, as version.xml carries it; null if unreadable. */
	public static String getCheckSum(File file) {
		InputStream in = null;
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			in = new FileInputStream(file);
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) != -1) md.update(buf, 0, n);
			return toHex(md.digest());
		} catch (Exception e) {
			logger.error("Unable to compute checksum of " + file + ": " + e);
			return null;
		} finally {
			// A failure to close is ignored, so the digest or null already chosen is still
			// returned.
			if (in != null) try { in.close(); } catch (IOException e) { }
		}
	}

	/** Digest (algorithm e.g. "md5") of the string's UTF-8 bytes in lowercase hex. */
	public static String getCheckSum(String s, String algorithm) {
		try {
			return toHex(MessageDigest.getInstance(algorithm).digest(s.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			logger.error("Unable to compute " + algorithm + " checksum: " + e);
			return null;
		}
	}

	/** MD5 in lowercase hex of the string's ISO-8859-1 bytes (digest authentication). */
	public static String computeMD5(String s) {
		try {
			return toHex(MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.ISO_8859_1)));
		} catch (Exception e) {
			logger.error("Unable to compute MD5: " + e);
			return null;
		}
	}

	public static String hexDigit(byte b) {
		// The signed byte is masked after shifting; for example (byte)0xA7 is -89, -89 >> 4 gives
		// -6, -6 & 0xf gives 10, and 10 maps to 'a', while -89 & 0xf gives 7, so the result is
		// "a7".
		return new String(new char[] { HEX[(b >> 4) & 0xf], HEX[b & 0xf] });
	}

	private static String toHex(byte[] bytes) {
		// Two characters per byte, so a 16-byte MD5 digest gives 32 characters.
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) sb.append(hexDigit(b));
		return sb.toString();
	}

	public static String getStringFromManifest(String jar, String attribute) {
		JarFile jf = null;
		try {
			jf = new JarFile(jar);
			Manifest mf = jf.getManifest();
			return mf == null ? null : mf.getMainAttributes().getValue(attribute);
		} catch (IOException e) {
			logger.error("Unable to read manifest of " + jar + ": " + e);
			return null;
		} finally {
			if (jf != null) try { jf.close(); } catch (IOException e) { }
		}
	}

	/** The executable this program runs in. */
	public static String getExecutablePath() {
		// Null when the platform does not report the command of the current process.
		return ProcessHandle.current().info().command().orElse(null);
	}

	public static boolean getBooleanFromString(String s) {
		if (s == null) return false;
		s = s.trim();
		// Other text, including "2" or "y", gives false.
		return s.equalsIgnoreCase("true") || s.equalsIgnoreCase("yes") || s.equalsIgnoreCase("on") || s.equals("1");
	}

	public static boolean safeEquals(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}

	public static boolean safeNotEmpty(String s) {
		return s != null && s.length() > 0;
	}

	public static boolean matchesDigit(String s) {
		return s != null && s.matches("\\d+");
	}

	/** Collapses each run of repeated token into a single token. */
	public static String squeeze(String s, String token) {
		if (s == null || token == null || token.length() == 0) return s;
		String doubled = token + token;
		while (s.indexOf(doubled) != -1) s = s.replace(doubled, token);
		return s;
	}

	public static String truncate(String s, int length) {
		// A negative length throws on any non-null string, because substring is then called with a
		// negative end.
		return (s == null || s.length() <= length) ? s : s.substring(0, length);
	}

	public static String stripQuotes(String s) {
		// The length of at least 2 keeps a lone quote character from counting as both the opening
		// and the closing quote.
		if (s != null && s.length() >= 2 && s.startsWith("\"") && s.endsWith("\""))
			return s.substring(1, s.length() - 1);
		return s;
	}

	public static String replaceString(String s, String from, String to) {
		return s == null ? null : s.replace(from, to);
	}

	public static String createThreadName(String creatorName, String threadName) {
		return threadName + " for " + creatorName;
	}

	public static void writeFile(File file, String contents) {
		try {
			Files.write(file.toPath(), contents.getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			logger.error("Unable to write " + file + ": " + e);
		}
	}

	public static void writeFile(String fileName, String contents) {
		writeFile(new File(fileName), contents);
	}

	public static void writeStream(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
		// Flushes but closes neither stream; the caller still owns both.
		out.flush();
	}

	/** The file's contents, or null if it cannot be read. */
	public static String readFile(String fileName) {
		try {
			return new String(Files.readAllBytes(new File(fileName).toPath()), StandardCharsets.UTF_8);
		} catch (IOException e) {
			logger.error("Unable to read " + fileName + ": " + e);
			return null;
		}
	}

	/** Deletes everything below dir. */
	public static void deleteTree(File dir) {
		File[] children = dir.listFiles();
		// listFiles returns null when dir is not a directory or cannot be read, and dir itself is
		// never deleted.
		if (children == null) return;
		for (File child : children) {
			// A directory's contents are removed first, so that the directory is empty when its
			// own delete is attempted.
			if (child.isDirectory()) deleteTree(child);
			if (!child.delete()) logger.debug("Failed to delete " + child);
		}
	}
}
