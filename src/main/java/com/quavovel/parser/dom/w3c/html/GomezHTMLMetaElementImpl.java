/*
 * Backs a META element with accessors for its content, http-equiv, name and scheme attributes, and
 * reacts when http-equiv or content changes. Writes that reach the three-argument setAttribute
 * store the value first and then run handleHttpEquiv. That method acts only once both attributes
 * exist, so the order in which they are set does not matter. A set-cookie value goes to the
 * window's download manager, a refresh value becomes the window's meta refresh URL, and a
 * content-type value may also change the document charset before being recorded like any other
 * header.
 */
package com.quavovel.parser.dom.w3c.html;

import com.quavovel.http.PageRequest;
import com.quavovel.http.Reply;

import org.apache.log4j.Logger;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.html.HTMLMetaElement;

public class GomezHTMLMetaElementImpl extends GomezHTMLElementImpl implements HTMLMetaElement {
  private static final Logger logger = Logger.getLogger(GomezHTMLMetaElementImpl.class.getName());

  public GomezHTMLMetaElementImpl(Document doc, String tag) {
    super(doc, tag);
  }
  public String getContent() {
    return getAttribute("content");
  }
  public String getHttpEquiv() {
    return getAttribute("http-equiv");
  }
  public String getName() {
    return getAttribute("name");
  }
  public String getScheme() {
    return getAttribute("scheme");
  }
  public void setContent(String content) {
    setAttribute("content", content);
  }
  public void setHttpEquiv(String httpEquiv) {
    setAttribute("http-equiv", httpEquiv);
  }
  public void setName(String name) {
    setAttribute("name", name);
  }
  public void setScheme(String scheme) {
    setAttribute("scheme", scheme);
  }
  /**
   * Storing the value before the check lets handleHttpEquiv see the new attribute; names compare
   * case-insensitively, so Content or HTTP-EQUIV also trigger it.
   */
  public void setAttribute(String name, Object value, boolean fromParser) throws DOMException {
    super.setAttribute(name, value, fromParser);
    if("http-equiv".equalsIgnoreCase(name) || "content".equalsIgnoreCase(name)) {
      handleHttpEquiv();
    }
  }
  /**
   * Runs again on every later change to either attribute, so the current pair is re-applied each
   * time. Any exception, such as a missing parent window, is logged rather than thrown back to the
   * setAttribute caller.
   */
  private void handleHttpEquiv() {
    if(hasAttribute("http-equiv") && hasAttribute("content")) {
      try {
        String httpEquiv = getAttribute("http-equiv");
        String content = getAttribute("content");
        // A null content is replaced by an empty string, so none of the handlers below receives
        // null.
        if(content == null) {
          content = "";
        }
        if("set-cookie".equalsIgnoreCase(httpEquiv)) {
          // The cookie text is passed on as written, without being parsed here.
          getOwnerDocument().getParentWindow().getDownloadManager().setCookie(content);
        } else if("refresh".equalsIgnoreCase(httpEquiv)) {
          processMetaRefresh(content);
        } else if("content-type".equalsIgnoreCase(httpEquiv)) {
          String charset = Reply.findCharset(content);
          // The charset is changed only when findCharset finds one, but the header is recorded
          // either way.
          if(charset != null) {
            getOwnerDocument().setCharset(charset);
          }
          getOwnerDocument().getParentWindow().getDownloadManager()
                            .setHttpEquiv(getOwnerDocument().getLocation().getURL(), httpEquiv, content);
        } else {
          getOwnerDocument().getParentWindow().getDownloadManager()
                            .setHttpEquiv(getOwnerDocument().getLocation().getURL(), httpEquiv, content);
        }
      } catch(Exception ex) {
        logger.error("Error handling META tag", ex);
      }
    }
  }
  private void processMetaRefresh(String content) {
    String refreshUrl = PageRequest.parseMetaRefresh(content);
    // parseMetaRefresh yields null when it finds no URL, and then nothing is stored; a found URL
    // is first resolved against the owner document.
    if(refreshUrl != null) {
      String url = getOwnerDocument().calculateUrlString(refreshUrl);
      logger.debug("Found Meta Refresh URL: " + url);
      getParentWindow().setMetaRefreshUrl(url);
    }
  }
}
