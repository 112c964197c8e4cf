/*
 * Models a table cell whose W3C HTMLTableCellElement accessors read and write attributes of the
 * same lower-case name, and which also loads its background. The background is fetched when it is
 * set outside the parser, or when the cell is placed into a document. fetch resolves the value
 * through the owner document and sends a request to the parent window's download manager, with the
 * cell itself as the observer. The reply arrives through observe, which only writes a debug line,
 * so the fetch loads the resource without changing the cell.
 */
package com.quavovel.parser.dom.w3c.html;

import com.quavovel.http.HttpObserver;
import com.quavovel.http.HttpReply;
import com.quavovel.http.Request;
import com.quavovel.parser.dom.w3c.W3cUtils;

import java.net.MalformedURLException;
import java.net.URL;

import org.apache.log4j.Logger;
import org.mozilla.javascript.NOJS;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.html.HTMLTableCellElement;

/**
 * Acts as its own HttpObserver so the background request reports back to this cell.
 */
public class GomezHTMLTableCellElementImpl extends GomezHTMLElementImpl implements HTMLTableCellElement, HttpObserver {
    private static final Logger logger = Logger.getLogger(GomezHTMLTableCellElementImpl.class.getName());

    public GomezHTMLTableCellElementImpl(Document doc, String tag) {
        super(doc, tag);
    }

    public void setAttribute(String name, Object value, boolean fromParser) throws DOMException {
        super.setAttribute(name, value, fromParser);
        // Values set by the parser are not fetched here; the cell fetches them when
        // setInDocument(true) runs, so parsing alone sends no request.
        if ("background".equalsIgnoreCase(name) && !fromParser) {
            fetch();
        }
    }

    @NOJS
    public void setInDocument(boolean val) {
        super.setInDocument(val);
        // Detaching (false) requests nothing; each attach re-runs fetch.
        if (val) {
            fetch();
        }
    }

    protected void fetch() {
        String url = getBackground();
        // No background, an empty one, or about:blank leaves nothing to download.
        if (url == null || url.equals("")) {
            return;
        }
        if (url.equals("about:blank")) {
            return;
        }

        try {
            url = getOwnerDocument().calculateUrlString(url);
            // The download manager is asked to cancel requests tied to this cell before the new
            // one is sent, so a changed background or a reattach does not add a second request.
            getParentWindow().getDownloadManager().cancelAll(this);
            getParentWindow().getDownloadManager().sendRequest(new Request(new URL(url)), this);
        }
        catch (MalformedURLException e) {
            logger.error("Invalid background url: " + url, e);
        }
    }

    public String getBackground() {
        return getAttribute("background");
    }

    public void setBackground(String background) {
        setAttribute("background", background);
    }

    /**
     * The index comes from a cellindex attribute, not from the cell's position in its row.
     */
    public int getCellIndex() {
        return W3cUtils.toInt(getAttribute("cellindex"));
    }

    public int getColSpan() {
        return W3cUtils.toInt(getAttribute("colspan"));
    }

    public int getRowSpan() {
        return W3cUtils.toInt(getAttribute("rowspan"));
    }

    public boolean getNoWrap() {
        return W3cUtils.toBool(getAttribute("nowrap"));
    }

    public void setColSpan(int colspan) {
        setAttribute("colspan", colspan);
    }

    public void setRowSpan(int rowspan) {
        setAttribute("rowspan", rowspan);
    }

    public void setNoWrap(boolean noWrap) {
        setAttribute("nowrap", noWrap);
    }

    public String getAbbr() {
        return getAttribute("abbr");
    }

    public String getAlign() {
        return getAttribute("align");
    }

    public String getAxis() {
        return getAttribute("axis");
    }

    public String getBgColor() {
        return getAttribute("bgcolor");
    }

    public String getCh() {
        return getAttribute("ch");
    }

    public String getChOff() {
        return getAttribute("choff");
    }

    public String getHeaders() {
        return getAttribute("headers");
    }

    public String getHeight() {
        return getAttribute("height");
    }

    public String getScope() {
        return getAttribute("scope");
    }

    public String getVAlign() {
        return getAttribute("valign");
    }

    public String getWidth() {
        return getAttribute("width");
    }

    public void setAbbr(String abbr) {
        setAttribute("abbr", abbr);
    }

    public void setAlign(String align) {
        setAttribute("align", align);
    }

    public void setAxis(String axis) {
        setAttribute("axis", axis);
    }

    public void setBgColor(String bgColor) {
        setAttribute("bgcolor", bgColor);
    }

    public void setCh(String ch) {
        setAttribute("ch", ch);
    }

    public void setChOff(String choff) {
        setAttribute("choff", choff);
    }

    public void setHeaders(String headers) {
        setAttribute("headers", headers);
    }

    public void setHeight(String height) {
        setAttribute("height", height);
    }

    public void setScope(String scope) {
        setAttribute("scope", scope);
    }

    public void setVAlign(String valign) {
        setAttribute("valign", valign);
    }

    public void setWidth(String width) {
        setAttribute("width", width);
    }

    /**
     * Receives the background reply and logs the attribute's current value, which can differ from
     * the URL requested if the attribute changed in between.
     */
    public void observe(HttpReply reply, Event type) {
        logger.debug("Background Loaded: " + getBackground());
    }
}
