/*
 * Document object seen by scripts. A fixed list of collection names is answered from the
 * document's getters. Other names go to Java members and then to elements found by name in the all
 * collection, with a frame giving its content window. A write to location takes a string or a
 * wrapped Location and calls setLocation; other writes use the default property store.
 */
package com.quavovel.parser.js.wrap;

import com.quavovel.parser.dom.w3c.html.FrameElement;
import com.quavovel.parser.dom.w3c.html.GomezHTMLDocumentImpl;
import com.quavovel.parser.dom.w3c.html.Location;
import com.quavovel.parser.js.JSUtils;

import org.mozilla.javascript.GomezNativeJavaObject;
import org.mozilla.javascript.Scriptable;

public class HtmlDocumentWrapper extends BaseWrapper 
{
    private GomezHTMLDocumentImpl doc;

    public HtmlDocumentWrapper(Scriptable scope, GomezHTMLDocumentImpl doc) 
    {
        super(scope, doc);
        this.doc = doc;
    }

    public Object get(String name, Scriptable start)
    {
        Object result = null;
        // These collection names skip Java member lookup entirely.
        if ("all".equals(name)) 
        {
            result = doc.getAll();
        } 
        else if ("anchors".equals(name)) 
        {
            result = doc.getAnchors();
        } 
        else if ("applets".equals(name)) 
        {
            result = doc.getApplets();
        } 
        else if ("embeds".equals(name))
        {
            result = doc.getEmbeds();
        }
        else if ("forms".equals(name)) 
        {
            result = doc.getForms();
        } 
        else if ("images".equals(name))
        {
            result = doc.getImages();
        }
        else if ("scripts".equals(name)) 
        {
            result = doc.getScripts();
        } 
        else if ("styleSheets".equals(name))
        {
            result = doc.getStyleSheets();
        }
        else if ("ownerDocument".equals(name))
        {
            // ownerDocument always reads as null on the document.
            result = null;
        }
        else 
        {
            result = super.get(name, start);
            // Named access such as document.someName is resolved here. A frame element gives its
            // content window, so document.frameName yields that frame's window.
            if (result == Scriptable.NOT_FOUND) 
            {
                result = doc.getAll().item(name);
                if (result == null)
                {
                    result = Scriptable.NOT_FOUND;
                }
                else if (result instanceof FrameElement)
                {
                    result = ((FrameElement)result).getContentWindow();
                }
            }
        }
        return JSUtils.wrap(this, result);
    }

    public void put(String name, Scriptable start, Object value) 
    {
        // Assigning null to getElementById is ignored, so the method stays in place.
        if ("getElementById".equals(name) && value == null)
        {
            return;
        }
        // Writes to location never reach the default store. For example, document.location =
        // "page.html" calls setLocation("page.html"). Values that are neither a String nor a
        // wrapped Location are dropped.
        if ("location".equals(name))
        {
            if (value instanceof String)
            {
                doc.setLocation((String) value);
            }
            else if (value instanceof GomezNativeJavaObject)
            {
                Object o = ((GomezNativeJavaObject) value).unwrap();
                if (o instanceof Location)
                {
                    doc.setLocation(((Location) o).getHref());
                }
            }
            return;
        }
        else
        {
            super.put(name, start, value);
        }
    }
}
