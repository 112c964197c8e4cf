/*
 * Writes fetched resources to files under the manager's current directory and returns relative
 * paths for use in rewritten pages, recording each written URL in the manager so later lookups
 * reuse the same file. writeReplyForUrl is the entry point: it returns a cached path, or hands the
 * stored reply to writeReply. writeReply chooses a file name from the URL and content type, then
 * the three-argument writeReply finds a free name and writes the bytes. writeErrorPage builds the
 * page used for failed documents.
 */
package com.quavovel.http.visual;

import com.quavovel.common.util.NetUtils;
import com.quavovel.common.util.OroRegEx;
import com.quavovel.http.Reply;

import java.io.File;
import java.io.FileOutputStream;

import org.apache.log4j.Logger;

public class ReplyWriter {

	protected static final Logger logger = Logger
	.getLogger(ReplyWriter.class.getName());

	protected VisualPlaybackManager myManager = null;

	public ReplyWriter(VisualPlaybackManager man) {
		myManager = man;
	}

	/**
	 * Returns the relative path of the URL's local copy, or the literal string broken when there
	 * is no cached path, no stored reply, a response code type above 5, or any exception.
	 */
	public String writeReplyForUrl(String url) {
		if (myManager.hasCachedPath(url)) {
			logger.trace("Writing cached path " + myManager.getCachedPath(url)
					+ " for " + url);
			return myManager.getCachedPath(url);
		} else if (myManager.hasObjectReply(url)) {
			try {
				Reply rep = myManager.getObjectReply(url);
				if (rep.getStatusLine().getResponseCodeType() > 5) // bad status line
				{
					logger.trace("Object is a failure, not writing reply");
				} else {
					logger.trace("Writing reply for " + url);
					return writeReply(rep);
				}
			} catch (Exception e) {
				logger.fatal("Failed to write reply for " + url, e);
			}
		} else {
			logger.trace("No reply for URL " + url);
		}

		return "broken";
	}


	/**
	 * Follows the child-request chain to its last reply and writes that reply's body, naming the
	 * file after the last request's URL.
	 */
	public String writeReply(Reply reply) {
		while (reply.getRequest().getChildRequest() != null) {
			reply = reply.getRequest().getChildRequest().getReply();
		}

		String actualUrl = reply.getRequest().getUrl();
		String newName = NetUtils.stripFinalPath(reply.getRequest()
				.getUrl());
		newName = cleanName(newName);

		// Adding .no_extension to dotless names guarantees that every name reaching the checks
		// below contains a dot.
		if (newName.indexOf(".") == -1) {
			newName = newName + "." + "no_extension";
			logger.trace("name has no extension, faking to " + newName);
		}

		logger.trace("writing reply " + reply);

		if (reply.getHeaders() != null) {
			String contentType = reply.getHeaders().getFirstValue("content-type");
			if (contentType != null) {
				// drop any parameters such as the charset
				int paramIdx = contentType.indexOf(';');
				if (paramIdx != -1) {
					contentType = contentType.substring(0, paramIdx).trim();
				}
				// change the contentType (extension) if need be
				String contentTypeExt = NetUtils.stripFinalPath(contentType)
						.toLowerCase();
				String currentExtension = NetUtils.stripFinalExtension(newName)
						.toLowerCase();

				logger.trace("contentTypeExt==" + contentTypeExt
						+ ", currentExt==" + currentExtension);

				if (!currentExtension.equals(contentTypeExt)
						&& (contentTypeExt.equals("html") || contentType
								.startsWith("image"))) {
					logger.trace("Current extension == " + currentExtension
							+ ", contentTypeExt == " + contentTypeExt);
					newName = NetUtils.replaceFinalExtension(newName,
							contentTypeExt);
				}

				// CSS files get a _raw.css ending, e.g. site.css becomes site_raw.css; the dot
				// guarantee above keeps lastIndexOf from returning -1.
				if (contentTypeExt.equals("css")) {
					// must change extensions
					int extensionIdx = newName.lastIndexOf('.');
					newName = newName.substring(0, extensionIdx) + "_raw.css";
				}

			}
		}

		return writeReply(actualUrl, newName, reply.getBody());
	}
	
	/**
	 * Finds a name that no existing file uses, writes the body and records actualUrl against the
	 * relative path, which is cached and returned even if writing fails. Numbers accumulate on
	 * retries: if a.png is taken the next try is a1.png, then a12.png, then a123.png. A name
	 * without a dot is written over the existing file.
	 */
	public String writeReply(String actualUrl, String newName, byte[] body) {
		String newPath = myManager.getCurrentAbsolutePath() + newName;
		int prefix = 1;
		// number the file name until it no longer collides with an existing file
		while (fileExists(newPath)) {
			int idx = newName.lastIndexOf(".");
			if (idx == -1) {
				logger.trace("File has an unconventional name, giving up");
				break;
			}
			newName = newName.substring(0, idx) + prefix
					+ newName.substring(idx);
			newPath = myManager.getCurrentAbsolutePath() + newName;
			prefix++;
		}

		String newRelativePath = myManager.getCurrentRelativePath() + newName;
		logger.trace("Writing object " + newPath);
		writeFile(newPath, body);
		myManager.addCachedPath(actualUrl, newRelativePath);
		return newRelativePath;
	}

	/**
	 * Runs ',' and '%' through oneSubst with an empty replacement, then cuts the name at the first
	 * '='; e.g. img.php?id=5 becomes img.php?id.
	 */
	static String cleanName(String nodeName) {
		nodeName = OroRegEx.oneSubst(",", nodeName, "");
		nodeName = OroRegEx.oneSubst("%", nodeName, "");
		// cut the name off at the first '='
		int idx = -1;
		if ((idx = nodeName.indexOf('=')) != -1) {
			nodeName = nodeName.substring(0, idx);
		}

		return nodeName;
	}

	/**
	 * Builds a minimal HTML page for a failed request. One group of connection-level codes yields
	 * a script that redirects to a hosted error page, a few codes get a fixed heading, and any
	 * other code is shown as 'Error code: N'.
	 */
	public static String writeErrorPage(int errorCode) {
		StringBuilder rvalue = new StringBuilder();
		rvalue
				.append("<HTML><HEAD><TITLE>Network Failure</TITLE></HEAD><BODY><H1>");
		switch (errorCode) {
		case 10061:/* WSAECONNREFUSED Connection refused*/
		case 10001:/* WSANOTINITIALISED Init Winsock first*/ 
		case 12013:/* ERROR_INTERNET_INCORRECT_HANDLE_TYPE (handel invalid or not open) */
		case 12000:/* ERROR_INTERNET_OUT_OF_HANDLES (handle is invalid)*/
		case 11005:/* WSA_QOS_EFLOWDESC What's a QoS descriptor */
		case 10054:/* WSAECONNRESET Connection reset by peer.*/
		case 10052:/* WSAENETRESET Network dropped connection on reset.*/
			rvalue
					.append("<script>window.location.replace(\"http://www.netmonitor.example/errorpages/dns_or_net_error.html\");</script>");
			break;
		case 999: /* Deadline exceeded */
			rvalue.append("Deadline Exceeded");
			break;
		case (30002): /* EXCESSIVE REDIRECTS */
			rvalue.append("Excessive redirects");
			break;
		case (14001) : /* BYTE LIMIT EXCEEDED */
			rvalue.append("Byte limit exceeded");
			break;
		default:
			rvalue.append("Error code: " + errorCode);
		}

		rvalue.append("</H1></BODY></HTML>");
		return rvalue.toString();
	}

	/**
	 * Replaces any existing file at the path, and returns false after logging through
	 * DocumentWriter's logger if anything throws.
	 */
	public static boolean writeFile(String file, byte[] contents) {

		try {
			FileOutputStream fos = new FileOutputStream(file);
			fos.write(contents);
			fos.close();
			return true;
		} catch (Exception e) {
			DocumentWriter.logger.fatal("Failed to write file", e);
			return false;
		}
	}

	public static boolean fileExists(String file) {
		File f = new File(file);
		return f.exists();
	}

}
