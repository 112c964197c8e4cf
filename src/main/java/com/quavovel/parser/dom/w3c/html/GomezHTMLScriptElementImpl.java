/*
 * Models an HTML script element and decides when and how its code runs: inline text gathered from
 * the parser, a src fetched through the window's download manager, a javascript: href, or a
 * for/event pair that binds the text as an event handler. executeIfNeeded is the entry point; it
 * is reached from script-driven attribute changes, from insertion while the window is not parsing
 * this element, and from a pending-script flush, and it routes to executeSrc or execute. Fetched
 * bodies come back through observe. While a script runs, the document records it as the executing
 * script, and src scripts that become ready meanwhile queue on it and run once it finishes.
 * Deferred scripts are handed to the document and later run through executeDeferred.
 */
package com.quavovel.parser.dom.w3c.html;

import com.quavovel.common.util.NetUtils;
import com.quavovel.http.HttpObserver;
import com.quavovel.http.HttpReply;
import com.quavovel.http.Request;
import com.quavovel.http.manager.MsDecoder;
import com.quavovel.parser.js.JavascriptExecutor;

import java.net.URL;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;
import org.mozilla.javascript.NOJS;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.Text;
import org.w3c.dom.html.HTMLScriptElement;

public class GomezHTMLScriptElementImpl extends GomezHTMLElementImpl implements
    HTMLScriptElement, HttpObserver {
  /**
   * Set just before the JavaScript runs and cleared whenever src changes, so executeIfNeeded runs
   * each source at most once.
   */
  private AtomicBoolean executed = new AtomicBoolean(false);
  /**
   * Scripts queued by addPendingScript while this element holds the document's executing-script
   * slot; every access synchronizes on the list itself.
   */
  private List<GomezHTMLScriptElementImpl> pendingScripts =
      new LinkedList<GomezHTMLScriptElementImpl>();
  /**
   * Holds a downloaded body or a stripped javascript: src so that executeDeferred can run it after
   * the defer attribute postponed it.
   */
  private String fetchedScript = null;
  /**
   * Chooses a blocking download in executeSrc when the parser set src, and a non-blocking one
   * otherwise.
   */
  private boolean srcSetFromParser = false;
  private static Logger logger =
      Logger.getLogger(GomezHTMLScriptElementImpl.class);

  /**
   * A src equal to this exact value is neither resolved to an absolute URL nor fetched.
   */
  private static final String NON_EXECUTE_SRC = "//:";

  public GomezHTMLScriptElementImpl(Document doc, String tag) {
    super(doc, tag);
  }

  public boolean getDefer() {
    return hasAttribute("defer");
  }

  public void setDefer(boolean defer) {
    if (defer)
      setAttribute("defer", defer);
    else
      removeAttribute("defer");
  }

  public String getCharset() {
    return getAttribute("charset");
  }

  public String getLanguage() {
    return getAttribute("language");
  }

  public void setLanguage(String l) {
    setAttribute("language", l);
  }

  public String getEvent() {
    return getAttribute("event");
  }

  public String getHtmlFor() {
    return getAttribute("htmlfor");
  }

  public String getSrc() {
    return getAttribute("src");
  }

  public String getText() {
    return getAttribute("text");
  }

  public String getType() {
    return getAttribute("type");
  }

  public void setCharset(String charset) {
    setAttribute("charset", charset);
  }

  public void setEvent(String event) {
    setAttribute("event", event);
  }

  public void setHtmlFor(String htmlFor) {
    setAttribute("htmlfor", htmlFor);
  }

  public void setSrc(String src) {
    setAttribute("src", src);
  }

  public void setText(String text) {
    setAttribute("text", text);
  }

  public void setType(String type) {
    setAttribute("type", type);
  }

  /**
   * Only src is rewritten, and only when it is neither a javascript: href nor NON_EXECUTE_SRC, so
   * getSrc yields the absolute URL string that executeSrc passes to new URL.
   */
  public String getAttribute(String name) {
    String value = super.getAttribute(name);

    // Calculate absolute URLs
    if ("src".equalsIgnoreCase(name) && !NetUtils.isJavascriptHref(value)
        && !NON_EXECUTE_SRC.equals(value)) {
      value = getOwnerDocument().calculateUrlString(value);
    }

    return value;
  }

  @NOJS
  @Override
  public void setAttribute(String name, Object value, boolean fromParser)
      throws DOMException {
    super.setAttribute(name, value, fromParser);

    // A new src must be able to run even if an earlier source already ran.
    if ("src".equalsIgnoreCase(name)) {
      executed.set(false);
      srcSetFromParser = fromParser;
    }

    // Parser-set attributes never trigger execution here; script-driven changes try to run at
    // once.
    if (!fromParser) {
      executeIfNeeded();
    }
  }

  protected void childAdded(Node node) {
    super.childAdded(node);
    // Text children are folded into the text attribute and removed, so the element keeps no text
    // nodes; setText replaces the attribute, unlike addTextFromParser, which appends.
    if (node instanceof Text) {
      setText(((Text) node).getData());
      removeChild(node);
    }
  }

  public void setInDocument(boolean inDocument) {
    super.setInDocument(inDocument);
    // Inserting the element runs it at once unless the window reports that it is still parsing
    // this element.
    if (inDocument && !getParentWindow().isParsing(this)) {
      executeIfNeeded();
    }
  }

  @NOJS
  public void executeDeferred() {
    // Passing false to execute keeps the script from being deferred a second time; the fetched
    // body is cleared after use, so a later call falls back to the text attribute.
    if (fetchedScript != null) {
      execute(fetchedScript, false);
      fetchedScript = null;
    } else {
      execute(getText(), false);
    }
  }

  @NOJS
  public void executeIfNeeded() {
    // The checks run in order, so a script with both src and text runs only its src. While another
    // script is executing, any script with a non-empty src is queued on that script instead of
    // running now.
    if (isInDocument() && !executed.get()) {
      if (getOwnerDocument().getExecutingScript() != null
          && getSrc() != null && !getSrc().isEmpty()) {
        getOwnerDocument().getExecutingScript().addPendingScript(this);
      } else if (hasAttribute("for")) {
        // A for script needs both event and text; otherwise nothing is bound and the script is not
        // marked executed.
        if (!hasAttribute("event") || !hasAttribute("text")) {
          return;
        }

        String eventName = getEvent();
        String forName = getAttribute("for");
        if (forName.equals("window")) {
          if (eventName.equalsIgnoreCase("onload")) {
            getParentWindow().setOnload(getText());
          } else {
            getParentWindow().attachEvent(eventName, getText());
          }
        } else if (forName.equals("document")) {
          getOwnerDocument().attachEvent(eventName, getText());
        } else {
          // The for value is looked up in the document's all collection; results that are not
          // elements are ignored.
          Object obj = getOwnerDocument().getAll().item(forName);
          if (obj instanceof GomezHTMLElementImpl) {
            ((GomezHTMLElementImpl) obj).attachEvent(eventName, getText());
          }
        }
      } else if (hasAttribute("src")) {
        executeSrc();
      } else if (hasAttribute("text")) {
        execute(getText(), true);
      }
    }
  }

  private void executeSrc() {
    String src = getSrc();
    // A javascript: src is run inline and also kept in fetchedScript in case it is deferred. Other
    // URLs are requested with this element as observer, so the body arrives in observe. Any
    // exception, such as a malformed URL, is logged and leaves the script unexecuted.
    if (src != null && !NON_EXECUTE_SRC.equals(src)) {
      logger.debug("Executing javascript src for: " + src);
      try {
        if (NetUtils.isJavascriptHref(src)) {
          String script = NetUtils.stripJavascriptHref(src);
          fetchedScript = script;
          execute(script, true);
        } else if (srcSetFromParser) {
          getOwnerDocument().getParentWindow().getDownloadManager()
              .sendBlockingRequest(new Request(new URL(src)), this);
        } else {
          getOwnerDocument().getParentWindow().getDownloadManager()
              .sendRequest(new Request(new URL(src)), this);
        }
      } catch (Exception e) {
        logger.error("Error fetching script from: " + getSrc(), e);
      }
    }
  }

  @NOJS
  public void observe(HttpReply reply, HttpObserver.Event type) {
    // Only successful replies with a body are executed
    if (reply != null && reply.getBodyString() != null && reply.isSuccess()) {
      fetchedScript = reply.getBodyString();
      if (logger.isTraceEnabled())
        logger.trace("Received script for: " + getSrc() + ":\n\n"
            + fetchedScript);
      execute(fetchedScript, true);
    } else if (reply != null && reply.isSuccess()) {
      logger.warn("Received Response Code: "
          + reply.getStatusLine().getResponseCode()
          + " for external script so ignoring: " + getSrc());
    } else {
      logger.warn("No reply received for script: " + getSrc());
    }

  }

  /**
   * Accepts a missing or empty language, plain "javascript", a 13-character "javascript1.1" to
   * "javascript1.3", and "jscript" or "jscript.encode", all compared lowercased. For example
   * "JavaScript1.2" passes, while "javascript1.5" and "javascript " (length 11) fail.
   */
  private boolean isValidJS() {
    String lang = getLanguage();
    if (lang == null || lang.isEmpty()) {
      // No language set, accept script
      return true;
    } else {
      lang = lang.toLowerCase();
      if (lang.startsWith("javascript")) {
        if (lang.length() == 10) {
          // "javascript"
          return true;
        } else if (lang.length() == 13
            && (lang.endsWith("1.1") || lang.endsWith("1.2") || lang
                .endsWith("1.3"))) {
          // versioned javascript
          return true;
        }
      } else if (lang.equals("jscript") || lang.equals("jscript.encode")) {
        // Partially accept jscript, but we'll always run it as javascript
        return true;
      }

      return false;
    }
  }

  private boolean isVBScript() {
    String lang = getLanguage();
    // The language attribute wins: any value containing vbscript or starting with vbs counts; only
    // when it does not match is the type attribute checked for vbscript.
    if (lang != null
        && (lang.toLowerCase().indexOf("vbscript") != -1 || lang
            .toLowerCase().startsWith("vbs"))) {
      return true;
    } else {
      lang = getType();
      return lang != null
          && lang.toLowerCase().indexOf("vbscript") != -1;
    }
  }

  private void execute(String script, boolean shouldDefer) {
    // A deferred script is registered with the document and returns here, so it is neither marked
    // executed nor run until executeDeferred calls back with shouldDefer false.
    if (getDefer() && shouldDefer) {
      logger.info("Saving deferred script for later");
      getDocument().addDeferredScript(this);
      return;
    }

    /*
     * Remove any HTML comments around the script if they exist i.e.
     * <!--javascript //-->
     */
    script = removeComments(script);

    /*
     * Patch small scripts so that conditional-compilation based IE
     * detection fails.
     */
    if (script.length() < 10000 && script.contains("gIE=true")) {
      script = script.replace("/*@cc_on _gIE=true;@*/", "_gIE=true;");
      script = script.replace("/*@cc_on t.gIE=true;@*/", "t.gIE=true;");
    }

    // VBScript is tested before JavaScript validity, so such scripts go to the root window's
    // handler and never set executed or fire onreadystatechange.
    if (isVBScript()) {
      getParentWindow().getRootWindow().getVBScriptHandler()
          .handleVBScript(getParentWindow(), script);
    } else if (!isValidJS()) {
      logger.info("Script language '" + getLanguage() + "' is not supported");
      return;
    } else {
      // Only jscript.encode scripts that contain the marker are passed through MsDecoder before
      // running.
      if ("jscript.encode".equalsIgnoreCase(getAttribute("language"))
          && script.indexOf("#@~^") != -1) {
        script = MsDecoder.decodeHTML(script);
      }

      // Marking before running means a re-entrant executeIfNeeded during the run does nothing, and
      // a script that throws still counts as executed.
      executed.set(true);

      // Only the outermost running script claims the slot; nested scripts leave it, so queued
      // scripts wait for the outermost one.
      if (null == getOwnerDocument().getExecutingScript()) {
        getOwnerDocument().setExecutingScript(this);
      }

      try {
        JavascriptExecutor.execute(getParentWindow(), getParentWindow(),
            script);
      } catch (Exception ex) {
        // It's pretty common for scripts to fail with exceptions
        // Those scripts won't be executed, but the page should continue
      } finally {
        // If the script wrote to the document, make sure it gets committed
        getOwnerDocument().commitPendingDocumentWrites();

        // The slot is released before the flush, so scripts run from the queue see no executing
        // script and run instead of queuing again.
        if (this == getOwnerDocument().getExecutingScript()) {
          getOwnerDocument().setExecutingScript(null);
          executePendingScripts();
        }
      }

      // Fired after every JavaScript run, including ones that threw.
      fireEvent("onreadystatechange", this);
    }
  }

  @NOJS
  public void addPendingScript(GomezHTMLScriptElementImpl script) {
    synchronized (pendingScripts) {
      pendingScripts.add(script);
    }
  }

  @NOJS
  private void executePendingScripts() {
    // Queued scripts run in the order they were added, under the list lock, and the list is
    // cleared afterwards.
    synchronized (pendingScripts) {
      if (!pendingScripts.isEmpty()) {
        for (GomezHTMLScriptElementImpl pendingScript : pendingScripts) {
          pendingScript.executeIfNeeded();
        }

        pendingScripts.clear();
      }
    }
  }

  /**
   * Skips leading whitespace; when the script then starts with <!--, the rest of that line and the
   * line breaks after it are dropped, e.g. "  <!--\nfoo();" becomes "foo();". If nothing follows
   * the opener line the result is empty; a script not starting with the opener comes back
   * unchanged.
   */
  private String removeComments(String script) {
    int pos = 0;
    int len = script.length();

    if (len < 1)
      return script;

    char c = script.charAt(pos);

    for (; pos + 1 < len && isWhitespace(c); pos++, c = script.charAt(pos))
      ;

    int start = -1;
    int end = -1;
    if (c == '<' && pos + 3 < len) {
      pos++;
      if (script.charAt(pos) == '!') {
        pos++;
        if (script.charAt(pos) == '-') {
          pos++;
          if (script.charAt(pos) == '-') {
            for (; pos + 1 < len && !isNewline(c); pos++, c = script
                .charAt(pos))
              ;

            for (; pos + 1 < len && isNewline(c); pos++, c = script
                .charAt(pos))
              ;

            if (pos + 1 >= len) {
              // After "<!--" we need a newline, then more characters after
              // that
              return "";
            }

            start = pos;
            for (pos = len; pos - 1 > start && isWhitespace(c); pos--, c = script
                .charAt(pos))
              ;

            if (c == '>' && pos - 2 > start) {
              pos--;
              if (script.charAt(pos) == '-') {
                pos--;
                if (script.charAt(pos) == '-') {
                  for (; pos - 1 > start
                      && !isNewline(c)
                      && (c != '/' || script.charAt(pos - 1) != '/'); pos--, c = script
                      .charAt(pos))
                    ;

                  for (; pos - 1 > start && isNewline(c); pos--, c = script
                      .charAt(pos))
                    ;

                  if (pos > start) {
                    end = pos;
                  }
                }
              }
            }
          }
        }
      }
    }

    if (start != -1 && end != -1) {
      return script.substring(start, end + 1);
    } else if (start != -1) {
      return script.substring(start);
    } else {
      return script;
    }
  }

  /**
   * Only these four characters count here, not every character Character.isWhitespace accepts.
   */
  private boolean isWhitespace(char c) {
    return c == '\n' || c == '\r' || c == ' ' || c == '\t';
  }

  private boolean isNewline(char c) {
    return c == '\n' || c == '\r';
  }

  @NOJS
  public void addTextFromParser(String s) {
    // Parser chunks are appended with fromParser true, so nothing runs yet; whitespace-only chunks
    // are dropped, so chunks "a", " ", "b" give "ab".
    if (s != null && !s.trim().equals("")) {
      String text = getText();
      if (text == null) {
        text = "";
      }
      setAttribute("text", text + s, true);
    }
  }
}
