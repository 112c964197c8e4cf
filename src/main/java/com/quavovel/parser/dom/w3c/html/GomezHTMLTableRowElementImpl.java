/*
 * Models an HTML table row: attribute getters and setters map to lowercase attributes of the same
 * names, and the cell methods edit the row's TD and TH children. getCells builds a filtered view
 * of the children on every call, which deleteCell and insertCell use to check positions and find
 * neighbours. getRowIndex asks the enclosing table for its row list and finds this row there by
 * identity.
 */
package com.quavovel.parser.dom.w3c.html;

import com.quavovel.parser.dom.DomException;
import com.quavovel.parser.dom.w3c.AllArray;
import com.quavovel.parser.dom.w3c.W3cUtils;

import org.apache.log4j.Logger;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.html.HTMLTableRowElement;

public class GomezHTMLTableRowElementImpl extends GomezHTMLElementImpl implements HTMLTableRowElement {
    private static final Logger logger = Logger.getLogger(GomezHTMLTableRowElementImpl.class.getName());

    public GomezHTMLTableRowElementImpl(Document doc, String tag) {
        super(doc, tag);
    }

    public int getRowIndex() {
        // Returns -1 when no enclosing TABLE is found, when it is not this table implementation,
        // or when the table's row list does not contain this row.
        Node table = W3cUtils.getParent(this, "TABLE");
        if (!(table instanceof GomezHTMLTableElementImpl)) {
            return -1;
        }
        AllArray rows = ((GomezHTMLTableElementImpl) table).getRows();
        for (int i = 0; i < rows.getLength(); i++) {
            if (rows.item(i) == this) {
                return i;
            }
        }
        return -1;
    }

    public int getSectionRowIndex() {
        // Read from the sectionrowindex attribute, not computed from the row's position in its
        // section.
        return W3cUtils.toInt(getAttribute("sectionrowindex"));
    }

    public String getAlign() {
        return getAttribute("align");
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

    public String getVAlign() {
        return getAttribute("valign");
    }

    public void setAlign(String align) {
        setAttribute("align", align);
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

    public void setVAlign(String valign) {
        setAttribute("valign", valign);
    }

    public void deleteCell(int pos) throws DOMException {
        AllArray cells = getCells();
        // Accepted positions run from -1 to count - 1, and -1 picks the last cell, so with 4 cells
        // it removes index 3.
        if (pos < -1 || pos > cells.getLength() - 1) {
            throw DomException.invalidArgument();
        }

        if (pos == -1) {
            pos = cells.getLength() - 1;
        }

        GomezHTMLTableCellElementImpl cell = (GomezHTMLTableCellElementImpl) cells.item(pos);
        cell.getParentElement().removeChild(cell);
    }

    public GenericAllArray getCells() {
        return new GenericAllArray(getDocument(), this) {
            // Only element children named TD or TH count; text nodes and other tags are skipped,
            // and the names are compared exactly, in upper case.
            protected boolean isValidNode(Node node) {
                if (!(node instanceof Element)) {
                    return false;
                }
                return "TD".equals(node.getNodeName()) || "TH".equals(node.getNodeName());
            }
        };
    }

    public GomezHTMLTableCellElementImpl insertCell(int pos) throws DOMException {
        // The cell is created before the range check, so an invalid position leaves it unattached
        // and discarded.
        GomezHTMLTableCellElementImpl cell = (GomezHTMLTableCellElementImpl) getDocument().createElement("TD");
        AllArray cells = getCells();
        if (pos < -1 || pos > cells.getLength()) {
            throw DomException.invalidArgument();
        }
        // -1 or an empty row appends; otherwise, with pos 1 the cell goes before the current cell
        // 1 and takes index 1.
        if (cells.getLength() == 0 || pos == -1) {
            appendChild(cell);
        }
        else {
            insertBefore(cell, cells.item(pos));
        }

        return cell;
    }
}
