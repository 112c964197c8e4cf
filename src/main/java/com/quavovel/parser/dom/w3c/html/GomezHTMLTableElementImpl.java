/*
 * Models an HTML table element: string accessors read and write table attributes, while the row,
 * caption, head and foot helpers edit the child tree. The background attribute drives a download.
 * A script-side change to it, or the element joining the document, calls fetch. fetch resolves the
 * URL against the owner document and submits a request with this element as the observer, whose
 * callback only logs. Caption, head and foot lookups share one helper that keeps only matches
 * whose parent is this table, so elements of nested tables are ignored. The create methods reuse
 * an existing match before making a new one.
 */
package com.quavovel.parser.dom.w3c.html;

import com.quavovel.http.HttpObserver;
import com.quavovel.http.HttpReply;
import com.quavovel.http.Request;
import com.quavovel.parser.dom.DomException;
import com.quavovel.parser.dom.w3c.AllArray;

import java.net.MalformedURLException;
import java.net.URL;

import org.apache.log4j.Logger;
import org.mozilla.javascript.NOJS;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.html.HTMLTableCaptionElement;
import org.w3c.dom.html.HTMLTableElement;
import org.w3c.dom.html.HTMLTableSectionElement;

public class GomezHTMLTableElementImpl extends TableSection implements HTMLTableElement, HttpObserver {
    private static final Logger logger = Logger.getLogger(GomezHTMLTableElementImpl.class.getName());

    public GomezHTMLTableElementImpl(Document doc, String tag) {
        super(doc, tag);
    }

    /**
     * Values set by the parser do not start a download here; they are fetched once the element is
     * placed in the document, through setInDocument.
     */
    public void setAttribute(String name, Object value, boolean fromParser) throws DOMException {
        super.setAttribute(name, value, fromParser);
        if ("background".equalsIgnoreCase(name) && !fromParser) {
            fetch();
        }
    }

    @NOJS
    public void setInDocument(boolean val) {
        super.setInDocument(val);
        // Only joining the document triggers a fetch; passing false starts nothing.
        if (val) {
            fetch();
        }
    }

    protected void fetch() {
        String url = getBackground();
        // Null, empty and about:blank backgrounds leave nothing to download, so no request is made
        // and downloads already running for this element are not cancelled.
        if (url == null || url.equals("")) {
            return;
        }
        if (url.equals("about:blank")) {
            return;
        }

        try {
            // Relative values are resolved against the owner document before the URL is built.
            url = getOwnerDocument().calculateUrlString(url);
            // Downloads already registered for this element are cancelled first, so a newer
            // background replaces an earlier request instead of adding to it.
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

    // Impl HTMLTableElement

    public String getAlign() {
        return getAttribute("align");
    }

    public String getBgColor() {
        return getAttribute("bgcolor");
    }

    public String getBorder() {
        return getAttribute("border");
    }

    public String getCellPadding() {
        return getAttribute("cellpadding");
    }

    public String getCellSpacing() {
        return getAttribute("cellspacing");
    }

    public String getFrame() {
        return getAttribute("frame");
    }

    public String getRules() {
        return getAttribute("rules");
    }

    public String getSummary() {
        return getAttribute("summary");
    }

    public String getWidth() {
        return getAttribute("width");
    }

    public void setAlign(String align) {
        setAttribute("align", align);
    }

    public void setBgColor(String bgColor) {
        setAttribute("bgcolor", bgColor);
    }

    public void setBorder(String border) {
        setAttribute("border", border);
    }

    public void setCellPadding(String cellPadding) {
        setAttribute("cellpadding", cellPadding);
    }

    public void setCellSpacing(String cellSpacing) {
        setAttribute("cellspacing", cellSpacing);
    }

    public void setFrame(String frame) {
        setAttribute("frame", frame);
    }

    public void setRules(String rules) {
        setAttribute("rules", rules);
    }

    public void setSummary(String summary) {
        setAttribute("summary", summary);
    }

    public void setWidth(String width) {
        setAttribute("width", width);
    }

    @NOJS
    public AllArray getTBodies() {
        return null;
    }

    /**
     * Builds a fresh collection on each call, passing the tag name tbody to pick out the body
     * sections.
     */
    public AllArray gettBodies() {
        return new GenericAllArray(getDocument(), this, "tbody");
    }

    /**
     * Valid indexes run from -1 to the current row count, where -1 means append. Rows are found
     * through the table-wide row collection, so a new row joins whichever section holds its
     * neighbour.
     */
    protected void insertRow(int atIndex, GomezHTMLTableRowElementImpl row) {
        AllArray rows = getRows();
        if (atIndex < -1 || atIndex > rows.getLength()) {
            throw DomException.invalidArgument();
        }

        // Appending, or inserting into a table with no rows, targets the last TBODY child, found
        // by scanning the children backwards; a TBODY is created and appended when none exists.
        if (rows.getLength() == 0 || atIndex == -1) {
            Node lastTBody = null;
            for (Node n = getLastChild(); n != null && lastTBody == null; n = n.getPreviousSibling()) {
                if ("TBODY".equals(n.getNodeName())) {
                    lastTBody = n;
                }
            }
            if (lastTBody == null) {
                lastTBody = appendChild(getDocument().createElement("TBODY"));
            }
            lastTBody.appendChild(row);
        }
        else {
            // Index equal to the row count: with 3 rows and atIndex 3, the row is appended to the
            // section that holds row 2.
            if (rows.getLength() == atIndex) {
                GomezHTMLTableRowElementImpl prevRow = (GomezHTMLTableRowElementImpl) rows.item(atIndex - 1);
                prevRow.getParentElement().appendChild(row);
            }
            else {
                // With atIndex 1 the row goes before the current row 1 in that row's section, and
                // so becomes row 1 itself.
                GomezHTMLTableRowElementImpl afterRow = (GomezHTMLTableRowElementImpl) rows.item(atIndex);
                afterRow.getParentElement().insertBefore(row, afterRow);
            }
        }
    }

    /**
     * Returns the existing direct caption if there is one; otherwise a new CAPTION is inserted
     * afterBegin, as the table's first child.
     */
    public GomezHTMLTableCaptionElementImpl createCaption() {
        GomezHTMLTableCaptionElementImpl cap = getCaption();
        if (null != cap) {
            return cap;
        }

        cap = (GomezHTMLTableCaptionElementImpl) getDocument().createElement("CAPTION");
        insertAdjacentElement("afterBegin", cap);
        return cap;
    }

    public GomezHTMLTableCaptionElementImpl getCaption() {
        // getElementsByTagName also matches captions inside nested tables, hence the filtering
        // below.
        NodeList nl = getElementsByTagName("CAPTION");
        if (0 == nl.getLength()) {
            return null;
        }

        return (GomezHTMLTableCaptionElementImpl) firstOwnChild(nl);
    }

    /**
     * Returns the first node whose parent is this table, or null when every match belongs to a
     * deeper element.
     */
    private Node firstOwnChild(NodeList nl) {
        for (int i = 0; i < nl.getLength(); i++) {
            if (nl.item(i).getParentNode() == this) {
                return nl.item(i);
            }
        }
        return null;
    }

    public void deleteCaption() {
        GomezHTMLTableCaptionElementImpl cap = getCaption();
        if (cap != null) {
            // getCaption only returns direct children, so the parent here is this table.
            cap.getParentElement().removeChild(cap);
        }
    }

    public void setCaption(HTMLTableCaptionElement caption) {
        // Always throws; captions are added only through createCaption.
        throw DomException.propertyOrMethodUnsupported();
    }

    public GomezHTMLTableSectionElementImpl createTHead() {
        GomezHTMLTableSectionElementImpl thead = gettHead();
        if (null != thead) {
            return thead;
        }

        // A new THEAD is placed before the first body section.
        thead = (GomezHTMLTableSectionElementImpl) getDocument().createElement("THEAD");
        insertBefore(thead, gettBodies().item(0));
        return thead;
    }

    @NOJS
    public GomezHTMLTableSectionElementImpl getTHead() {
        return null;
    }

    public GomezHTMLTableSectionElementImpl gettHead() {
        NodeList nl = getElementsByTagName("THEAD");
        if (0 == nl.getLength()) {
            return null;
        }

        return (GomezHTMLTableSectionElementImpl) firstOwnChild(nl);
    }

    public void deleteTHead() {
        GomezHTMLTableSectionElementImpl thead = gettHead();
        if (thead != null) {
            thead.getParentElement().removeChild(thead);
        }
    }

    @NOJS
    public void setTHead(HTMLTableSectionElement thead) {
    }

    public void settHead(HTMLTableSectionElement thead) {
        // Always throws; heads are added only through createTHead.
        throw DomException.propertyOrMethodUnsupported();
    }

    public GomezHTMLTableSectionElementImpl createTFoot() {
        GomezHTMLTableSectionElementImpl tfoot = gettFoot();
        if (null != tfoot) {
            return tfoot;
        }

        // TFOOT is also inserted directly before the first body section, so a THEAD that already
        // sits before that section stays ahead of it.
        tfoot = (GomezHTMLTableSectionElementImpl) getDocument().createElement("TFOOT");
        insertBefore(tfoot, gettBodies().item(0));
        return tfoot;
    }

    @NOJS
    public GomezHTMLTableSectionElementImpl getTFoot() {
        return null;
    }

    public GomezHTMLTableSectionElementImpl gettFoot() {
        NodeList nl = getElementsByTagName("TFOOT");
        if (0 == nl.getLength()) {
            return null;
        }

        return (GomezHTMLTableSectionElementImpl) firstOwnChild(nl);
    }

    public void deleteTFoot() {
        GomezHTMLTableSectionElementImpl tfoot = gettFoot();
        if (tfoot != null) {
            tfoot.getParentElement().removeChild(tfoot);
        }
    }

    @NOJS
    public void setTFoot(HTMLTableSectionElement tfoot) {
    }

    public void settFoot(HTMLTableSectionElement tfoot) {
        // Always throws; feet are added only through createTFoot.
        throw DomException.propertyOrMethodUnsupported();
    }

    /**
     * Called for the background request; it only logs the background value and ignores the reply
     * and the event type.
     */
    public void observe(HttpReply reply, Event type) {
        logger.debug("Background Loaded: " + getBackground());
    }
}
