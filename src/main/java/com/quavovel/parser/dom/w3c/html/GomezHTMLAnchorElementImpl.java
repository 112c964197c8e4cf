/*
 * DOM anchor element whose properties read and write attributes directly. Reads of href return a
 * resolved URL unless the href is a javascript: URL. After a click event completes with its
 * default action allowed, the anchor either runs the script from a javascript: href in the parent
 * window, or navigates the document's window, or a named target window found from the root window.
 */
package com.quavovel.parser.dom.w3c.html;

import com.quavovel.common.util.NetUtils;
import com.quavovel.parser.dom.w3c.W3cUtils;
import com.quavovel.parser.js.JavascriptExecutionException;
import com.quavovel.parser.js.JavascriptExecutor;

import org.apache.log4j.Logger;
import org.mozilla.javascript.NOJS;
import org.w3c.dom.Document;
import org.w3c.dom.html.HTMLAnchorElement;

public class GomezHTMLAnchorElementImpl  extends GomezHTMLElementImpl implements HTMLAnchorElement
{
    private static final Logger logger = Logger.getLogger(GomezHTMLAnchorElementImpl.class);

    public GomezHTMLAnchorElementImpl(Document doc, String tag) {
        super(doc, tag);
    }

    public int getTabIndex() {
        return W3cUtils.toInt(getAttribute("tabindex"));
    }

    public void setTabIndex(int tabIndex) {
        setAttribute("tabindex", tabIndex);
    }


    public String getAccessKey() {
        return getAttribute("accesskey");
    }

    public String getCharset() {
        return getAttribute("charset");
    }

    public String getCoords() {
        return getAttribute("coords");
    }

    public String getHref() {
        return getAttribute("href");
    }

    public String getHreflang() {
        return getAttribute("hreflang");
    }

    public String getName() {
        return getAttribute("name");
    }

    public String getRel() {
        return getAttribute("rel");
    }

    public String getRev() {
        return getAttribute("rev");
    }


    public String getShape() {
        return getAttribute("shape");
    }

    public String getTarget() {
        return getAttribute("target");
    }

    public String getType() {
        return getAttribute("type");
    }

    public void setAccessKey(String accessKey) {
        setAttribute("accesskey", accessKey);
    }

    public void setCharset(String charset) {
        setAttribute("charset", charset);
    }

    public void setCoords(String coords) {
        setAttribute("coords", coords);
    }

    public void setHref(String href) {
        setAttribute("href", href);
    }

    public void setHreflang(String hreflang) {
        setAttribute("hreflang", hreflang);
    }

    public void setName(String name) {
        setAttribute("name", name);
    }

    public void setRel(String rel) {
        setAttribute("rel", rel);
    }

    public void setRev(String rev) {
        setAttribute("rev", rev);
    }

    public void setShape(String shape) {
        setAttribute("shape", shape);
    }

    public void setTarget(String target) {
        setAttribute("target", target);
    }

    public void setType(String type) {
        setAttribute("type", type);
    }

    @Override
    public void blur() {
        // intentionally does nothing
    }

    @Override
    public void focus() {
        // intentionally does nothing
    }

    /**
     * Fires the event only; navigation happens in onJSEventCompleted once the click event has been
     * processed.
     */
    public void click()
    {
        fireEvent("onclick");
    }

    public String getInnerText() {
        // Passes the anchor's own tag name to the shared helpers that build inner text and markup.
        return GomezHTMLElementImpl.getInnerText(this, "A");
    }

    public String getInnerHTML() {
        return super.getInnerHTML("A");
    }


    /**
     * Every href read, including through getHref and toString, passes through here. A relative
     * href such as a.html therefore comes back resolved against the owner document.
     */
    @Override
    public String getAttribute(String name) {
        String value = super.getAttribute(name);

        if ("href".equals(name) && !NetUtils.isJavascriptHref(value))
            value = getOwnerDocument().calculateUrlString(value);

        return value;
    }

    @Override
    @NOJS
    public void onJSEventCompleted(JSEvent event)
    {
        // All three conditions must hold: the event is a click, its default action was not
        // cancelled, and an href attribute is present.
        if ("click".equals(event.getType()) && event.shouldExecuteDefaultAction() && hasAttribute("href")) {
            String href = getHref();
            if (NetUtils.isJavascriptHref(href)) {
                try {
                    // The javascript: prefix is stripped before execution. A
                    // JavascriptExecutionException is caught and ignored, so a failing script ends
                    // the handler quietly without navigating.
                    JavascriptExecutor.execute(getParentWindow(), this, NetUtils.stripJavascriptHref(href));
                } catch (JavascriptExecutionException e) {
                }

            } else  {

                Window window = getDocument().getParentWindow();

                // Target names are looked up from the root window. An unknown name is logged and
                // the anchor's own window is used instead.
                if (getTarget() != null && !getTarget().isEmpty()) {
                    Window w = window.getRootWindow().getNamedWindow(getTarget());
                    if (w != null)
                        window = w;
                    else
                        logger.warn("Invalid target window: " + getTarget());
                }

                // getHref returns the resolved URL, so navigation always gets the absolute form.
                window.navigate(getHref());
            }
        }
    }

    /**
     * Returns the resolved href, or whatever getAttribute returns when no href is set.
     */
    public String toString() {
        return getHref();
    }

}
