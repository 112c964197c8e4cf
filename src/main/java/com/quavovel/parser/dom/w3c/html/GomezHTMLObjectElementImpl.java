/*
 * Models an OBJECT element that requests the resources it refers to through the parent window's
 * download manager while it is attached to a document. Insertion fetches code, data and archive. A
 * changed attribute refetches only what depends on it, and a PARAM child named movie is fetched
 * when it is appended while the object is attached. The static helpers resolve each reference
 * against a codebase URL derived from the document base and register this element as the observer,
 * whose callback only logs.
 */
package com.quavovel.parser.dom.w3c.html;

import com.quavovel.common.util.NetUtils;
import com.quavovel.http.HttpObserver;
import com.quavovel.http.HttpReply;
import com.quavovel.http.Request;
import com.quavovel.parser.dom.w3c.W3cUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;
import org.mozilla.javascript.NOJS;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.html.HTMLFormElement;
import org.w3c.dom.html.HTMLObjectElement;

public class GomezHTMLObjectElementImpl extends GomezHTMLElementImpl implements HTMLObjectElement, HttpObserver {
  private static final Logger logger = Logger.getLogger(GomezHTMLObjectElementImpl.class);
  /**
   * Stays null until setContentDocument is called; nothing in this class assigns it otherwise.
   */
  private Document contentDocument;
  private HTMLFormElement form;

  public GomezHTMLObjectElementImpl(Document doc, String tag) {
    super(doc, tag);
  }
  public int getTabIndex() {
    return W3cUtils.toInt(getAttribute("tabindex"));
  }
  public boolean getDeclare() {
    return W3cUtils.toBool(getAttribute("declare"));
  }
  public void setTabIndex(int tabIndex) {
    setAttribute("tabindex", Integer.valueOf(tabIndex));
  }
  public void setDeclare(boolean declare) {
    setAttribute("declare", Boolean.valueOf(declare));
  }
  public String getAlign() {
    return getAttribute("align");
  }
  public String getArchive() {
    return getAttribute("archive");
  }
  public String getMovie() {
    return getAttribute("movie");
  }
  public String getBorder() {
    return getAttribute("border");
  }
  public String getCode() {
    return getAttribute("code");
  }
  public String getCodeBase() {
    return getAttribute("codebase");
  }
  public String getCodeType() {
    return getAttribute("codetype");
  }
  public String getData() {
    return getAttribute("data");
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
  public String getStandby() {
    return getAttribute("standby");
  }
  public String getType() {
    return getAttribute("type");
  }
  public String getUseMap() {
    return getAttribute("usemap");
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
  public void setArchive(String archive) {
    setAttribute("archive", archive);
  }
  public void setBorder(String border) {
    setAttribute("border", border);
  }
  public void setCode(String code) {
    setAttribute("code", code);
  }
  public void setCodeBase(String codeBase) {
    setAttribute("codebase", codeBase);
  }
  public void setCodeType(String codeType) {
    setAttribute("codetype", codeType);
  }
  public void setData(String data) {
    setAttribute("data", data);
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
  public void setStandby(String standby) {
    setAttribute("standby", standby);
  }
  public void setType(String type) {
    setAttribute("type", type);
  }
  public void setUseMap(String useMap) {
    setAttribute("usemap", useMap);
  }
  public void setVspace(String vspace) {
    setAttribute("vspace", vspace);
  }
  public void setWidth(String width) {
    setAttribute("width", width);
  }
  public Document getContentDocument() {
    return contentDocument;
  }
  protected void setContentDocument(Document doc) {
    contentDocument = doc;
  }
  public HTMLFormElement getForm() {
    return form;
  }
  protected void setForm(HTMLFormElement form) {
    this.form = form;
  }
  @NOJS
  @Override
  public void setAttribute(String name, Object value, boolean fromParser) {
    // The old value is read before the write so that a null or unchanged value skips fetching, and
    // repeating an identical write sends no new request.
    String oldValue = getAttribute(name);
    super.setAttribute(name, value, fromParser);
    if(value == null || value.equals(oldValue)) {
      return; // no change
    }
    fetchIfNeeded(name);
  }
  @Override
  protected void childAdded(Node node) {
    super.childAdded(node);
    // A PARAM appended while the object is detached is not fetched then, and the later full fetch
    // on attach does not look at PARAM children.
    if(node instanceof GomezHTMLParamElementImpl && isInDocument()) {
      fetchParamIfNeeded((GomezHTMLParamElementImpl) node);
    }
  }
  @NOJS
  @Override
  public void setInDocument(boolean inDocument) {
    super.setInDocument(inDocument);
    // Only attaching starts a fetch; detaching just updates state.
    if(inDocument) {
      fetchIfNeeded(null);
    }
  }
  protected void fetchIfNeeded(String name) {
    if(!isInDocument()) {
      return;
    }
    // A null name (first attach) or a codebase change refetches all three kinds, because the
    // codebase changes how each one resolves; any other name refetches only its own kind, and
    // unrelated names fetch nothing.
    boolean all = name == null || "codebase".equalsIgnoreCase(name);
    String codebase = getCodeBase();
    // A javascript: codebase is run as script in the parent window instead of being resolved, and
    // no code, data or archive request follows.
    if(NetUtils.isJavascriptHref(codebase)) {
      getParentWindow().execScript(NetUtils.stripJavascriptHref(codebase), "javascript");
      return;
    }
    URL codebaseUrl = getCodebaseUrl(getOwnerDocument().getBaseUrl(), codebase);
    if(all || "code".equalsIgnoreCase(name)) {
      if(!hasAttribute("archive")) { // only fetch code when archive is absent
        fetchCodeIfNeeded(codebaseUrl, getCode(), getParentWindow().getDownloadManager(), this);
      }
    }
    if(all || "data".equalsIgnoreCase(name)) {
      fetchDataIfNeeded(codebaseUrl, getData(), getParentWindow().getDownloadManager(), this);
    }
    if(all || "archive".equalsIgnoreCase(name)) {
      // Archive lists are split on spaces, so archive="a.jar lib/b.jar" sends two requests.
      fetchArchiveIfNeeded(codebaseUrl, getArchive(), " ", getParentWindow().getDownloadManager(), this);
    }
  }
  protected void fetchParamIfNeeded(GomezHTMLParamElementImpl param) {
    if(!isInDocument()) {
      return;
    }
    // Only a PARAM named movie, in any case, with a non-empty value is requested, and its value
    // resolves against the document base URL rather than the codebase.
    if("movie".equalsIgnoreCase(param.getName()) && param.getValue() != null && !"".equals(param.getValue())) {
      try {
        String url = NetUtils.calculateUrl(getDocument().getBaseUrl(), param.getValue()).toString();
        getParentWindow().getDownloadManager().sendRequest(new Request(new URL(url)), this);
        logger.debug("Found movie url: " + url);
      } catch(MalformedURLException e) {
        logger.error("Bad movie url: " + param.getValue(), e);
      }
    }
  }
  /**
   * Turns a class name into a path: code="com.example.Applet.class" is cut to com.example.Applet,
   * becomes com/example/Applet, then gains .class before being resolved against the codebase. Null
   * or blank code requests nothing.
   */
  protected static void fetchCodeIfNeeded(URL codebaseUrl, String code, DownloadManager dm, HttpObserver observer) {
    if(code == null || code.trim().equals("")) {
      return;
    }
    // strip the .class suffix and anything after it
    int dotclass = code.indexOf(".class");
    if(dotclass != -1) {
      code = code.substring(0, dotclass);
    }
    // convert the java package name to a path
    code = code.replace('.', '/');
    // After the dot replacement no dot is left, so the suffix is added at this point in every
    // case.
    if(!code.endsWith(".class")) {
      code += ".class";
    }
    try {
      String url = NetUtils.calculateUrl(codebaseUrl, code).toString();
      dm.sendRequest(new Request(new URL(url)), observer);
      logger.debug("Parsed code url: " + url);
    } catch(MalformedURLException e) {
      logger.error("Bad code url: " + code + ", Error: " + e.getMessage(), e);
    }
  }
  /**
   * Null or blank data requests nothing, and a malformed result is logged rather than thrown.
   */
  protected static void fetchDataIfNeeded(URL codebaseUrl, String data, DownloadManager dm, HttpObserver observer) {
    if(data == null || data.trim().equals("")) {
      return;
    }
    try {
      String url = NetUtils.calculateUrl(codebaseUrl, data).toString();
      dm.sendRequest(new Request(new URL(url)), observer);
      logger.debug("Parsed data url: " + url);
    } catch(MalformedURLException e) {
      logger.error("Bad data url: " + data + ", Error: " + e.getMessage(), e);
    }
  }
  /**
   * Each token is trimmed and requested separately; empty tokens and about:blank are skipped, and
   * a malformed entry is logged without stopping the remaining ones.
   */
  protected static void fetchArchiveIfNeeded(URL codebaseUrl, String archives, String delimiter, DownloadManager dm, HttpObserver observer) {
    if(archives == null || archives.trim().equals("")) {
      return;
    }
    StringTokenizer st = new StringTokenizer(archives, delimiter);
    while(st.hasMoreTokens()) {
      String src = st.nextToken().trim();
      try {
        if(src.equals("") || src.equalsIgnoreCase("about:blank")) {
          continue;
        }
        String url = NetUtils.calculateUrl(codebaseUrl, src).toString();
        dm.sendRequest(new Request(new URL(url)), observer);
        logger.debug("Parsed archive url: " + url);
      } catch(MalformedURLException e) {
        logger.error("Bad archive url: " + src + ", Error: " + e.getMessage(), e);
      }
    }
  }
  /**
   * Falls back to the document base URL when the codebase is blank or cannot be resolved.
   * Otherwise a trailing slash is added, so "applets" becomes "applets/" and is treated as a
   * directory when other references are later resolved against it.
   */
  protected static URL getCodebaseUrl(URL docBaseUrl, String codebase) {
    if(codebase == null || codebase.trim().equals("")) {
      return docBaseUrl;
    }
    if(codebase != null && !codebase.endsWith("/")) {
      codebase += "/";
    }
    try {
      return NetUtils.calculateUrl(docBaseUrl, codebase);
    } catch(MalformedURLException e) {
      logger.error("Bad codebase url: " + codebase + ", Error: " + e.getMessage(), e);
      return docBaseUrl;
    }
  }
  /**
   * The single callback for every request this element sends; nothing from the reply is kept.
   */
  public void observe(HttpReply reply, HttpObserver.Event type) {
    // the reply itself is not used
    logger.debug("Received object reply");
  }
}
