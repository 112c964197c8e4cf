/*
 * Models a textarea whose value is the text of its child nodes: setValue replaces all children
 * with one text node, and getValue reads the inner text back. As the parser adds text children,
 * childAdded folds them into that single node. reset restores the default value, which falls back
 * to the current value when none was set.
 */
package com.quavovel.parser.dom.w3c.html;

import com.quavovel.parser.dom.w3c.GomezNodeListImpl;
import com.quavovel.parser.dom.w3c.W3cUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.Text;
import org.w3c.dom.html.HTMLTextAreaElement;

public class GomezHTMLTextAreaElementImpl extends FormInput implements HTMLTextAreaElement {
    private String defaultValue = null;

    public GomezHTMLTextAreaElementImpl(Document doc, String tag) {
        super(doc, tag);
    }

    /**
     * Assumes the new node is already in the child list: with two or more children, item 0 holds
     * the text gathered so far, so "ab" plus an added "cd" becomes one node "abcd". Non-text
     * children are left as they are.
     */
    protected void childAdded(Node node) {
        if (node.getNodeType() == Node.TEXT_NODE) {
            String existing = "";
            GomezNodeListImpl nl = getChildNodes();
            if (nl.getLength() > 1) {
                existing = nl.item(0).getNodeValue();
            }

            setValue(existing + node.getNodeValue());
        }
    }

    public int getCols() {
        return W3cUtils.toInt(getAttribute("cols"));
    }

    public int getRows() {
        return W3cUtils.toInt(getAttribute("rows"));
    }

    public int getTabIndex() {
        return W3cUtils.toInt(getAttribute("tabindex"));
    }

    public boolean getReadOnly() {
        return W3cUtils.toBool(getAttribute("readonly"));
    }

    public void setCols(int cols) {
        setAttribute("cols", cols);
    }

    public void setRows(int rows) {
        setAttribute("rows", rows);
    }

    public void setTabIndex(int tabIndex) {
        setAttribute("tabindex", tabIndex);
    }

    public void setReadOnly(boolean readonly) {
        setAttribute("readonly", readonly);
    }

    public String getAccessKey() {
        return getAttribute("accesskey");
    }

    /**
     * Without setDefaultValue the default is the live value, so reset then leaves the text
     * unchanged.
     */
    public String getDefaultValue() {
        return (null != defaultValue ? defaultValue : getValue());
    }

    public String getType() {
        return "textarea";
    }

    public String getValue() {
        return getInnerText();
    }

    public void setAccessKey(String accesskey) {
        this.setAttribute("accesskey", accesskey);
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public void setValue(String value) {
        getChildNodes().clear();
        Text txt = getDocument().createTextNode(value);
        getChildNodes().addNode(txt);
    }

    public void reset() {
        setValue(getDefaultValue());
    }
}
