/*
 * Base for form controls whose name and value are kept in the name and value attributes; blur,
 * focus and select do nothing. getForm returns the enclosing form only if that form has registered
 * this control. toPostData relies on that form to choose one of three encodings for the name/value
 * pair: a multipart stanza, a plain-text line, or URL-encoded text.
 */
package com.quavovel.parser.dom.w3c.html;

import com.quavovel.common.util.NetUtils;
import com.quavovel.parser.dom.DOMUtils;

import org.apache.log4j.Logger;
import org.mozilla.javascript.NOJS;
import org.w3c.dom.Document;

public abstract class FormInput extends GomezHTMLElementImpl {

    private static Logger logger = Logger.getLogger(FormInput.class);


    public FormInput(Document doc, String tag) {
        super (doc, tag);
    }



    /**
     * Returns null when a parent form exists but has not registered this control, either in its
     * elements list or, for an image input, in its input-image list. With no parent form it
     * returns null as well.
     */
    public GomezHTMLFormElementImpl getForm() {

        GomezHTMLFormElementImpl form = GomezHTMLFormElementImpl.getParentForm(this);

        if (form != null) {

            if (GomezHTMLFormElementImpl.isValidFormElement(this)) {
                if (!form.getElements().contains(this))
                    return null;

            }

            // Image inputs are tracked in a separate list on the form, so they are checked there
            // rather than in getElements.
            if ("INPUT".equals(getNodeName()) && "image".equals(getAttribute("type"))) {
                if (!form.gomez_inputimages().contains(this))
                    return null;
            }

        }

        return form;
    }

    public String getValue() {
        return getAttribute("value");
    }

    public void setValue(String value) {
        setAttribute("value", value);
    }

    public String getName() {
        return getAttribute("name");
    }

    public void setName(String name) {
        setAttribute("name", name);
    }

    public void blur() {
        // intentionally does nothing
    }

    @Override
    public void focus() {
        // intentionally does nothing
    }

    public void select() {
        // intentionally does nothing
    }

    @NOJS
    public abstract void reset();

    @NOJS
    public byte[] toPostData() {

        String postName = DOMUtils.getStringValue(getName());
        String postValue = DOMUtils.getStringValue(getValue());

        logger.debug("Writing element: " + postName + " = " + postValue);

        // Example with name q and value x: plain text gives "q=x\r\n", and the default gives
        // "q=x&" after wwwEncode on each part. The trailing separators let callers concatenate
        // fields directly.
        if (getForm().isMultiPart()) {
            return getForm().getMultiPartStanza(postName.getBytes(),
                                                postValue.getBytes());
        } else if (getForm().isPlainText()) {
            StringBuilder sb = new StringBuilder();
            sb.append(postName);
            sb.append("=");
            sb.append(postValue);
            sb.append("\r\n");
            // String.getBytes with no argument uses the platform default charset.
            return sb.toString().getBytes();
        } else {
            StringBuilder sb = new StringBuilder();
            sb.append(NetUtils.wwwEncode(postName));
            sb.append("=");
            sb.append(NetUtils.wwwEncode(postValue));
            sb.append("&");

            return sb.toString().getBytes();
        }

    }

    /**
     * Returns a zero-length byte array.
     */
    protected byte[] emptyString() {
        return "".getBytes();
    }

}
