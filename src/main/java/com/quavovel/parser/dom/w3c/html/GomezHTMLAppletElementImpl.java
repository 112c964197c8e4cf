/*
 * Models an applet element whose attributes are plain strings and which starts downloads of its
 * code and archive resources once it is in a document. Changing an attribute through setAttribute,
 * or attaching the element through setInDocument, leads to fetchIfNeeded. That method resolves the
 * codebase against the document base URL and passes the code class or the comma-separated archive
 * list to the static helpers on GomezHTMLObjectElementImpl, with this element as the HttpObserver
 * that receives the download results.
 */
package com.quavovel.parser.dom.w3c.html;

import com.quavovel.http.HttpObserver;
import com.quavovel.http.HttpReply;

import java.net.URL;

import org.apache.log4j.Logger;
import org.mozilla.javascript.NOJS;
import org.w3c.dom.Document;
import org.w3c.dom.html.HTMLAppletElement;

public class GomezHTMLAppletElementImpl extends GomezHTMLElementImpl implements HTMLAppletElement, HttpObserver {
  private Logger logger = Logger.getLogger(GomezHTMLAppletElementImpl.class);

  public GomezHTMLAppletElementImpl(Document doc, String tag) {
    super(doc, tag);
  }

  public String getAlign() {
    return getAttribute("align");
  }

  public String getAlt() {
    return getAttribute("alt");
  }

  public String getArchive() {
    return getAttribute("archive");
  }

  public String getCode() {
    return getAttribute("code");
  }

  public String getCodeBase() {
    return getAttribute("codebase");
  }

  public String getHeight() {
    return getAttribute("height");
  }

  public String getHspace() {
    return getAttribute("hspace");
  }

  public String getName() {
    return getAttribute("name");
  }

  public String getObject() {
    return getAttribute("object");
  }

  public String getVspace() {
    return getAttribute("vspace");
  }

  public String getWidth() {
    return getAttribute("width");
  }

  public void setAlign(String align) {
    setAttribute("align", align);
  }

  public void setAlt(String alt) {
    setAttribute("alt", alt);
  }

  public void setArchive(String archive) {
    setAttribute("archive", archive);
  }

  public void setCode(String code) {
    setAttribute("code", code);
  }

  public void setCodeBase(String codeBase) {
    setAttribute("codebase", codeBase);
  }

  public void setHeight(String height) {
    setAttribute("height", height);
  }

  public void setHspace(String hspace) {
    setAttribute("hspace", hspace);
  }

  public void setName(String name) {
    setAttribute("name", name);
  }

  public void setObject(String object) {
    setAttribute("object", object);
  }

  public void setVspace(String vspace) {
    setAttribute("vspace", vspace);
  }

  public void setWidth(String width) {
    setAttribute("width", width);
  }

  /**
   * The old value is read before the superclass stores the new one, so a fetch starts only on a
   * real change: setting code to "A.class" twice fetches once. A null value never starts a fetch.
   */
  @NOJS
  public void setAttribute(String name, Object value, boolean fromParser) {
    String oldValue = getAttribute(name);
    super.setAttribute(name, value, fromParser);
    if (value != null && !value.equals(oldValue)) {
      fetchIfNeeded(name);
    }
  }

  /**
   * Attribute changes made while detached return early from fetchIfNeeded, so on attach a null
   * name makes it consider every resource.
   */
  @NOJS
  public void setInDocument(boolean inDocument) {
    super.setInDocument(inDocument);
    if (inDocument) {
      fetchIfNeeded(null);
    }
  }

  protected void fetchIfNeeded(String name) {
    // A detached element never fetches; the work is picked up again when setInDocument(true) is
    // called.
    if (!isInDocument()) {
      return;
    }
    // A null name, meaning attach, or a codebase change affects everything, since both code and
    // archive are resolved against the codebase URL.
    boolean all = ((name == null) || ("codebase".equalsIgnoreCase(name)));
    URL codebaseUrl = GomezHTMLObjectElementImpl.getCodebaseUrl(getOwnerDocument().getBaseUrl(), getCodeBase());
    // The code attribute is fetched only when the element has no archive attribute; with an
    // archive present, only the archive entries are requested.
    if ((all || "code".equalsIgnoreCase(name)) && (!hasAttribute("archive"))) {
      GomezHTMLObjectElementImpl.fetchCodeIfNeeded(codebaseUrl, getCode(), getParentWindow().getDownloadManager(), this);
    }
    if (all || "archive".equalsIgnoreCase(name)) {
      // The archive attribute is split on commas, so several archive entries can be requested at
      // once.
      GomezHTMLObjectElementImpl.fetchArchiveIfNeeded(codebaseUrl, getArchive(), ",", getParentWindow().getDownloadManager(), this);
    }
  }

  /**
   * Download results are only logged; no state is kept.
   */
  public void observe(HttpReply reply, HttpObserver.Event type) {
    logger.debug("Applet resource loaded");
  }
}
