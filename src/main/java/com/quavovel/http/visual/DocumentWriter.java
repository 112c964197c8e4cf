/*
 * Serializes a parsed HTML document back into markup for offline visual playback, rewriting
 * references to images, backgrounds, embeds, frames and stylesheets so they point at locally
 * written copies. writeDocumentContents either emits an error page or walks the DOM with
 * writeNode, which calls writeStartNode and writeEndNode in document order. Stylesheets are
 * inlined or linked just before the HEAD end tag through writeStyleBlock, cleanCssText and
 * cleanURLs. Resource bodies are written, and their relative paths obtained, through the manager's
 * ReplyWriter, so the manager's cached paths are shared with that class. Text and value attributes
 * pass through cleanText for entity encoding.
 */
package com.quavovel.http.visual;

import com.quavovel.common.util.Base64;
import com.quavovel.common.util.NetUtils;
import com.quavovel.common.util.Utils;
import com.quavovel.http.HttpReply;
import com.quavovel.parser.css.Rule;
import com.quavovel.parser.css.StyleSheet;
import com.quavovel.parser.dom.w3c.GomezElementImpl;
import com.quavovel.parser.dom.w3c.GomezNodeImpl;
import com.quavovel.parser.dom.w3c.GomezNodeListImpl;
import com.quavovel.parser.dom.w3c.W3cUtils;
import com.quavovel.parser.dom.w3c.html.FrameElement;
import com.quavovel.parser.dom.w3c.html.GomezHTMLAnchorElementImpl;
import com.quavovel.parser.dom.w3c.html.GomezHTMLDocumentImpl;
import com.quavovel.parser.dom.w3c.html.GomezHTMLElementImpl;
import com.quavovel.parser.dom.w3c.html.GomezHTMLImageElementImpl;
import com.quavovel.parser.dom.w3c.html.GomezHTMLTitleElementImpl;
import com.quavovel.parser.dom.w3c.html.NekoHtmlSaxParser;
import com.quavovel.parser.dom.w3c.html.Window;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.cyberneko.html.HTMLEntities;
import org.w3c.dom.Node;

public class DocumentWriter {

	protected static final Logger logger = Logger
			.getLogger(DocumentWriter.class.getName());

	/**
	 * Element names whose node and entire subtree are left out of the output, since writeNode
	 * skips them before their children are pushed. Names are compared case-sensitively against
	 * getNodeName, so only upper-case names match.
	 */
	private static final HashSet<String> IGNORED_NODES = new HashSet<String>();

	static {
		IGNORED_NODES.add("BASE");
		IGNORED_NODES.add("NOSCRIPT");
		IGNORED_NODES.add("NOFRAMES");
		IGNORED_NODES.add("SCRIPT");
		IGNORED_NODES.add("META");
		IGNORED_NODES.add("STYLE");
		IGNORED_NODES.add("LINK");
	}

	private GomezHTMLDocumentImpl myDocument;

	private VisualPlaybackManager myManager;

	/**
	 * Set the first time a HEAD end tag is written, so stylesheets are emitted at most once per
	 * writer even if the document has several HEAD elements.
	 */
	private boolean wroteCSS = false;

	/**
	 * When set, a BODY or FRAMESET start tag first closes the title and the head with a
	 * placeholder title.
	 */
	private boolean inTitle = false;

	public DocumentWriter(VisualPlaybackManager man, GomezHTMLDocumentImpl doc) {
		myDocument = doc;
		myManager = man;
	}

	/**
	 * Returns the page markup, or an empty string when the document has no reply or no document
	 * element.
	 */
	public String writeDocumentContents() {
		StringBuilder output = new StringBuilder();
		assert (myDocument != null);

		HttpReply reply = myDocument.getHttpReply();
		logger.trace("doc==" + myDocument.getBaseURI());
		logger.trace("reply==" + reply);

		if (reply != null) {
			// Response code types above 10 are treated as failures: a generated error page keyed
			// on the response code replaces the DOM.
			if (reply.getStatusLine().getResponseCodeType() > 10) {
				logger.trace("statusline==" + reply.getStatusLine());
				output.append(ReplyWriter.writeErrorPage(reply.getStatusLine()
						.getResponseCode()));
			} else if (myDocument.getDocumentElement() != null) {
				writeNode((GomezNodeImpl)myDocument.getDocumentElement(), output);
			}
		}

		return output.toString();

	}

	/**
	 * Rewrites each url(...) reference found in one CSS line to the relative path of its locally
	 * written copy. Each match is resolved to the full URL the object is cached under, and on
	 * failure it is retried with the leading './' stripped. Unresolved references are left as they
	 * are, and an empty match returns the line without looking at later matches.
	 */
	protected String cleanURLs(String cssLine) {
		List<String> urls = Rule.getUrlMatches(cssLine);
		for (String url : urls) {
			String urlRule = url.trim();
			if (urlRule == null || urlRule.isEmpty()) {
				return cssLine;
			}
			logger.trace("Matched url: " + urlRule);
			// Get the definitive version of this objects url (that it's cached by)
			urlRule = urlRule.trim();
			String fullObjUrl = myManager.getObjectReplyFromPartial(urlRule);
			if (fullObjUrl == null) {
				// we probably have a match for ./background.jpg even though we
				// cached /path/to/background.jpg
				// so try stripping the ./ off the urlRule and try again
				fullObjUrl = myManager.getObjectReplyFromPartial(NetUtils
						.stripFromLast("./", urlRule));
			}
			logger.trace("Got full url: " + fullObjUrl);
			if (fullObjUrl != null) {
				String cachedPath = myManager.getReplyWriter()
						.writeReplyForUrl(fullObjUrl);
				// The matched text is swapped for the path returned by writeReplyForUrl, which is
				// the string broken when nothing could be written.
				cssLine = Utils.replaceString(cssLine, urlRule, cachedPath);
				logger.trace("Created css line: " + cssLine);
			}
		}
		return cssLine;
	}

	protected String cleanCssText(String cssText) {

		// Example: 'a{color:red;background:url(x.png)}' becomes the lines 'a{', 'color:red;',
		// 'background:url(x.png)' and '}', so cleanURLs sees each declaration separately.
		cssText = cssText.replaceAll(";[\\s]*", ";\r\n");
		cssText = cssText.replaceAll("}[\\s]*", "\r\n}\r\n");
		cssText = cssText.replaceAll("\\{[\\s]*", "{\r\n");

		StringBuilder rvalue = new StringBuilder(cssText.length() + 20);
		BufferedReader br = new BufferedReader(new StringReader(cssText));
		String line = null;

		try {
			while ((line = br.readLine()) != null) {
				logger.trace("Cleaning css line: " + line);
				try {
					//Skip imports, we handle them separately
					if (line.indexOf("@import") == -1) {
						rvalue.append(cleanURLs(line));
					}
				} catch (Exception e) {
					logger.info("Failed to clean css line: " + line, e);
				}
				rvalue.append("\r\n");
			}
		} catch (IOException e) {
			logger.fatal("Failed to read cssText", e);
		}

		logger.trace("\n" + rvalue);
		return rvalue.toString();

	}

	/**
	 * Emits one stylesheet and, recursively, its imports into the buffer. A sheet not applicable
	 * to the browser is skipped together with its imports, because the method returns before the
	 * import loop.
	 */
	protected void writeStyleBlock(StyleSheet sheet, StringBuilder buffer) {

		if (!sheet.isApplicable()) {
			logger
					.trace("Media type on stylesheet is not meant for the browser, so skip visual playback");
			return;
		}

		if (sheet.getCssText() != null) {
			String cssText = cleanCssText(sheet.getCssText());

			if (!cssText.trim().isEmpty()) {
				logger.trace("Writing style block for sheet " + sheet.getUrl());

				buffer.append("\r\n<!--" + sheet.getUrl() + "-->");

				// A sheet whose URL equals the document's base URL is taken as inline. Any other
				// sheet is written to a file named after its cleaned final path segment and linked
				// by the relative path writeReply returns.
				String actualUrl = sheet.getUrl().toString();
				// inline sheets go into a STYLE block, external ones are written to their own file
				if (actualUrl.equals(myDocument.getBaseUrl().toString())) {
					buffer.append("\r\n<STYLE>\r\n");
					buffer.append(cssText);
					buffer.append("\r\n</STYLE>\r\n");
				} else {
					logger.trace("Writing stylesheet " + actualUrl);
					String newName = NetUtils.stripFinalPath(actualUrl);
					newName = ReplyWriter.cleanName(newName);
					buffer
							.append("\r\n<LINK rel='stylesheet' type='text/css' href='");
					buffer.append(myManager.getReplyWriter().writeReply(
							actualUrl, newName, cssText.getBytes()));
					buffer.append("'></LINK>\r\n");
				}
			}
		}

		if (!sheet.getImports().isEmpty()) {
			ArrayList<StyleSheet> imports = sheet.getImports();
			// Iteration holds the import list's lock, so other code synchronizing on the same list
			// can't change it mid-loop.
			synchronized (imports) {
				for (StyleSheet importSheet : sheet.getImports()) {
					logger.trace("Found import " + importSheet + " in "
							+ sheet.getUrl());
					writeStyleBlock(importSheet, buffer);
				}
			}
		}

	}

	/**
	 * Walks the subtree iteratively in document order with an explicit stack. An element with
	 * children is visited twice: the first pop writes its start tag, re-pushes it and pushes its
	 * children in reverse so the first child pops next; the second pop, recognized through seen,
	 * writes its end tag. Example: for P with children A and B the pops are P (start), A, B, P
	 * (end). depth counts open ancestors and only feeds indentation, and output is gathered
	 * locally and appended once.
	 */
	protected void writeNode(GomezNodeImpl node, StringBuilder output) {
		LinkedList<GomezNodeImpl> stack = new LinkedList<GomezNodeImpl>();
		LinkedList<GomezNodeImpl> seen = new LinkedList<GomezNodeImpl>();
		int depth = 0;
		stack.push(node);
		StringBuilder buffer = new StringBuilder();
		while (stack.size() > 0) {
			GomezNodeImpl curr = stack.pop();
			// just skip these nodes
			if (IGNORED_NODES.contains(curr.getNodeName())) {
				continue;
			}

			// Leaf nodes get their start and end in a single visit, so they never enter seen.
			if (curr.getChildNodes().getLength() == 0) {
				writeStartNode(curr, depth, buffer);
				writeEndNode(curr, depth, buffer);
			} else if (seen.contains(curr)) {
				depth--;
				writeEndNode(curr, depth, buffer);
				seen.remove(curr);
			} else {
				writeStartNode(curr, depth, buffer);
				stack.push(curr);
				seen.push(curr);
				depth++;
				GomezNodeListImpl kids = curr.getChildNodes();
				int length = kids.getLength();
				for (int i = length - 1; i >= 0; i--) {
					stack.push((GomezNodeImpl)kids.item((i)));
				}
			}

		}
		output.append(buffer);
	}

	/**
	 * Writes indentation and then either an element's start tag or a text node's entity-encoded
	 * text; other node types produce only whitespace. Attribute values that must point at local
	 * copies are first collected in nodeValueReplacements, keyed by attribute name, then applied
	 * while attributes are written. Any exception is logged, and whatever was already appended
	 * stays in the buffer.
	 */
	protected void writeStartNode(GomezNodeImpl node, int depth,
			StringBuilder buffer) {

		try {
			if (logger.isTraceEnabled()) {
				logger.trace("Writing node " + node + ", depth: " + depth);
			}

			writeWhitespace(node, depth, buffer);

			if (node.getNodeType() == Node.ELEMENT_NODE) {
				GomezHTMLElementImpl el = (GomezHTMLElementImpl) node;

				HashMap<String, String> nodeValueReplacements = new HashMap<String, String>();
				GomezHTMLDocumentImpl currentDoc = el.getDocument();

				// rewrite style node
				String styleToWrite = null;
				// The element's style text, with URLs rewritten, replaces its style attribute; if
				// the element has no style attribute, the text is appended at the end of the tag
				// instead.
				if (el.hasStyle() && el.getStyle().getRule() != null) {
					styleToWrite = cleanURLs(el.getStyle().getCssText());
					nodeValueReplacements.put("style", styleToWrite);
					logger.trace("Need to write style " + styleToWrite);
				}

				// Handle special nodes
				if (node.getNodeName().equals("FRAME") || node.getNodeName().equals("IFRAME")) {
					FrameElement frameEl = (FrameElement)el;
					// Take window associated with frame
					Window win = frameEl.getContentWindow();
					// Create key for this frame window and add it as an attribute
					if (win != null && win.getLocation().getURL() != null) {
						String loc = VisualPlaybackUtils.getWindowLocation(win);
						// The src becomes the Base64 of the frame window's location plus .html, a
						// file name derived only from that location.
						String cachedFrame = Base64.encode(loc) + ".html";
						logger.trace("Adding link to frame cached at " + cachedFrame);
						nodeValueReplacements.put("src", cachedFrame);
					}

				} else if (node.getNodeName().equals("BODY") || node.getNodeName().equals("FRAMESET")) {
					if (inTitle) {
						logger
						.info("Saw body before title closed, employing hack-around");
						inTitle = false;
						buffer.append("--No Title--</title></head>\n");
					}
					String bgSrc = el.getAttribute("background");
					if (bgSrc != null) {
						logger.trace("adding body background download link "
								+ bgSrc);
						try {
							// The background is resolved against the document's base URL; a
							// malformed URL leaves the attribute unchanged.
							URL url = NetUtils.calculateUrl(currentDoc
									.getBaseUrl(), bgSrc);
							String bgFile = myManager.getReplyWriter()
							.writeReplyForUrl(url.toString());
							nodeValueReplacements.put("background", bgFile);
						} catch (MalformedURLException mue) {
							logger.info("Failed to create url for " + bgSrc, mue);
						}
					}

				} else if (node.getNodeName().equals("A")) {
					// The href attribute is overwritten in the DOM itself with the element's
					// getHref result unless it is a javascript href. With no href attribute the
					// null node throws inside this try, and the tag is written unchanged.
					try {
						Node hrefNode = el.getAttributeNode("href");
						String hrefValue = hrefNode.getNodeValue();
						if ((hrefValue == null || !NetUtils
								.isJavascriptHref(hrefValue))
								&& el instanceof GomezHTMLAnchorElementImpl) {
							hrefNode
									.setNodeValue(((GomezHTMLAnchorElementImpl) el)
											.getHref());
						}
					} catch (Exception e) {
						// no op
					}
				} else if (node.getNodeName().equals("IMG")) {
					Node srcNode = el.getAttributeNode("src");
					if (srcNode != null) {
						logger.trace("adding image download link "
								+ srcNode.getNodeValue());
						try {
							URL url = null;
							// Image elements supply an absolute URL through getSrc; other IMG
							// nodes resolve src against the base URL.
							if (el instanceof GomezHTMLImageElementImpl) {
								url = new URL(((GomezHTMLImageElementImpl) el)
										.getSrc());
							} else {
								url = NetUtils.calculateUrl(currentDoc
										.getBaseUrl(), srcNode.getNodeValue());
							}

							nodeValueReplacements.put(srcNode.getNodeName(),
									myManager.getReplyWriter()
											.writeReplyForUrl(url.toString()));
						} catch (MalformedURLException mue) {
							logger.info("Failed to create url for "
									+ srcNode.getNodeValue(), mue);
						}
					}
				} else if (node.getNodeName().equals("TD") || node.getNodeName().equals("TABLE") || node.getNodeName().equals("TR")) {
					Node bgNode = el.getAttributeNode("background");
					if (bgNode != null) {
						logger.trace("adding table background download link "
								+ bgNode.getNodeValue());
						try {
							URL url = NetUtils.calculateUrl(currentDoc
									.getBaseUrl(), bgNode.getNodeValue());
							String bgFile = myManager.getReplyWriter()
							.writeReplyForUrl(url.toString());
							nodeValueReplacements.put(bgNode.getNodeName(), bgFile);
						} catch (MalformedURLException mue) {
							logger.info("Failed to create url for "
									+ bgNode.getNodeValue(), mue);
						}
					}
				} else if (node.getNodeName().equals("EMBED")) {
					Node srcNode = el.getAttributeNode("src");
					if (srcNode != null) {
						logger.trace("adding embed download link "
								+ srcNode.getNodeValue());
						try {
							URL url = NetUtils.calculateUrl(currentDoc
									.getBaseUrl(), srcNode.getNodeValue());
							nodeValueReplacements.put(srcNode.getNodeName(),
									myManager.getReplyWriter()
											.writeReplyForUrl(url.toString()));
						} catch (MalformedURLException mue) {
							logger.info("Failed to create url for "
									+ srcNode.getNodeValue(), mue);
						}
					}
				} else if (node.getNodeName().equals("PARAM")) {
					// Only a PARAM named movie has its value attribute rewritten.
					String pnodeName = el.getAttribute("name");
					Node srcNode = el.getAttributeNode("value");
					if (pnodeName != null) {
						if (pnodeName.equals("movie") && srcNode != null) {
							logger.trace("adding param download link "
									+ srcNode.getNodeValue());
							try {
								URL url = NetUtils.calculateUrl(currentDoc
										.getBaseUrl(), srcNode.getNodeValue());
								nodeValueReplacements.put(srcNode
										.getNodeName(), myManager
										.getReplyWriter().writeReplyForUrl(
												url.toString()));
							} catch (MalformedURLException mue) {
								logger.info("Failed to create url for "
										+ srcNode.getNodeValue(), mue);
							}
						}
					}
				} else if (node.getNodeName().equals("SELECT") || node.getNodeName().equals("INPUT") || node.getNodeName().equals("BUTTON") || node.getNodeName().equals("OPTION") || node.getNodeName().equals("TEXTAREA")) {
					Node srcNode = el.getAttributeNode("src");
					if (srcNode != null) {
						logger.trace("adding input image link "
								+ srcNode.getNodeValue());
						try {
							URL url = NetUtils.calculateUrl(currentDoc
									.getBaseUrl(), srcNode.getNodeValue());
							nodeValueReplacements.put(srcNode.getNodeName(),
									myManager.getReplyWriter()
											.writeReplyForUrl(url.toString()));
						} catch (MalformedURLException mue) {
							logger.info("Failed to create url for "
									+ srcNode.getNodeValue(), mue);
						}
					}
				}

				// Now write the actual node
				buffer.append("<");
				buffer.append(node.getNodeName());
				// Attributes are written from the element's own name set, each taking its
				// collected replacement when there is one.
				Set<String> attrNames = ((GomezElementImpl) node)
						.getAttributes().getNames();
				for (String name : attrNames) {
					Node attr = node.getAttributes().getNamedItem(name);
					String val = nodeValueReplacements.containsKey(attr
							.getNodeName()) ? nodeValueReplacements.get(attr
							.getNodeName()) : attr.getNodeValue();
					// Encode any characters in the value attribute
					if (attr.getNodeName().equalsIgnoreCase("value")) {
						val = cleanText(val);
					}

					logger.trace(attr.getNodeName() + " maps to " + val);

					// An existing style attribute has already received styleToWrite through the
					// replacements, so clearing it prevents a second style attribute below.
					if (attr.getNodeName().equals("style")) {
						styleToWrite = null; // we've already written this one
					}

					// event handler attributes are dropped
					if (!attr.getNodeName().startsWith("on")) {
						// Double quotes are escaped here because cleanText leaves them literal;
						// otherwise a value could end the attribute early.
						buffer.append(" " + attr.getNodeName() + "=\""
								+ (val == null ? null : val.replace("\"", "&quot;"))
								+ "\"");
					}
				}
				// if we still need to write a style node, do so
				if (styleToWrite != null && !styleToWrite.equals("")) {
					buffer.append(" style=\"" + styleToWrite.replace("\"", "&quot;") + "\"");
				}

				GomezNodeListImpl children = el.getChildNodes();
				int length = children.getLength();

				// There are no children and no text content, close the tag
				if (length == 0 && el.getTextContent() == null) {
					if (el instanceof GomezHTMLTitleElementImpl) {
						GomezHTMLTitleElementImpl titleEl = (GomezHTMLTitleElementImpl) el;
						buffer.append(">");
						if (titleEl.getText() != null) {
							buffer.append(cleanText(titleEl.getText()));
						}
						buffer.append("</TITLE>");
					} else if (W3cUtils.CLOSE_TAGS.contains(node.getNodeName())) {
						buffer.append("></").append(node.getNodeName())
								.append(">");
					} else if (NekoHtmlSaxParser
							.isChildNodesAndTextForbidden(el)) {
						buffer.append(">");
					} else {
						buffer.append(" />");
					}
				} else {
					// Elements with children stay open until writeEndNode closes them on the
					// second visit.
					buffer.append(">");
				}
			} else if (node.getNodeType() == Node.TEXT_NODE) {
				buffer.append(cleanText(node.getNodeValue()));
			}
		} catch (Exception e) {
			logger.error("Failed to write node", e);
		}
	}

	/**
	 * Writes the end tag of an element with children; text and childless nodes get nothing here
	 * because writeStartNode already closed them. Before the first HEAD end tag, every document
	 * stylesheet is written, so the STYLE and LINK blocks land inside the head.
	 */
	protected void writeEndNode(GomezNodeImpl node, int depth,
			StringBuilder buffer) {
		if (node.getNodeType() == Node.ELEMENT_NODE) {
			if (node.getNodeName().equals("HEAD")) {
				// write the document's stylesheets, once
				if (!wroteCSS) {
					wroteCSS = true;

					logger.trace("Checking for CSS to write");
					List<StyleSheet> sheets = myDocument.getStyleSheets();

					logger.trace("There are " + sheets.size()
							+ " sheets in the document");
					// The sheet list's lock is held while iterating, matching the import loop in
					// writeStyleBlock.
					synchronized (sheets) {
						for (StyleSheet sheet : sheets) {
							logger.trace("Writing top-level sheet "
									+ sheet.getUrl());
							writeStyleBlock(sheet, buffer);
						}
					}

				}
			}

			if (node.getChildNodes().getLength() > 0) // don't close tag if we don't have kids
			{
				buffer.append("</");
				buffer.append(node.getNodeName());
				buffer.append(">");
			}

		}
	}

	/**
	 * Puts elements named in CLOSE_TAGS on a new line indented by one space per depth level,
	 * unless the element is its parent's first child. Example: such an element at depth 3 that
	 * follows a sibling gets CRLF and three spaces.
	 */
	protected void writeWhitespace(Node node, int depth, StringBuilder buffer) {
		// These elements get their own line
		if (W3cUtils.CLOSE_TAGS.contains(node.getNodeName())) {
			if (node.getParentNode().getFirstChild() != node) {
				buffer.append("\r\n");
				for (int x = 0; x < depth; x++) {
					buffer.append(" ");
				}
			}
		}
	}

	/**
	 * Encodes one char at a time: chars with a named entity become &name;, other chars above 127
	 * become decimal references, and the rest are copied. Example: '<' becomes &lt; and U+4E2D,
	 * which has no entity, becomes &#20013;.
	 */
	private static String cleanText(String text) {
		//TODO: move this string buffer into class level scope and only .setLength(0); at the beginning
		StringBuffer output = new StringBuffer(text.length() + 10);

		if (logger.isTraceEnabled()) {
			logger.trace("Cleaning: " + text);
		}
		for (int i = 0; i < text.length(); i++) {
			int ch = text.charAt(i);
			String entity = getEntity(ch);
			if (entity != null) {
				output.append("&");
				output.append(entity);
				output.append(";");
			} else if (ch > 127) {
				output.append("&#");
				output.append(ch);
				output.append(";");
			} else {
				output.append((char) ch);
			}
		}

		if (logger.isTraceEnabled()) {
			logger.trace("Cleaned: " + output.toString());
		}

		return output.toString();
	}

	/**
	 * Quote characters map to null so they stay literal; attribute values get their double quotes
	 * escaped separately in writeStartNode.
	 */
	private static String getEntity(int ch) {
		if (ch == '\'') {
			return null;
		}
		if (ch == '\"') {
			return null;
		}
		return HTMLEntities.get(ch);
	}

}
