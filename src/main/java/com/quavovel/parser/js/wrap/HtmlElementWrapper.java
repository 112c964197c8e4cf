/*
 * Script view of an HTML element. A read tries special names, then Java members, then descendants
 * by name, then attributes: those with a default for this tag or those set on the element. A write
 * goes to an existing member first, then to a known attribute through setAttribute, and otherwise
 * becomes a plain script property. getElementByName is the hook that subclasses override.
 */
package com.quavovel.parser.js.wrap;

import com.quavovel.parser.dom.w3c.html.AttributeDefaults;
import com.quavovel.parser.dom.w3c.html.FrameElement;
import com.quavovel.parser.dom.w3c.html.GomezHTMLElementImpl;
import com.quavovel.parser.dom.w3c.html.GomezHTMLInputElementImpl;
import com.quavovel.parser.js.JSUtils;

import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;

public class HtmlElementWrapper extends BaseWrapper
{

    private GomezHTMLElementImpl element;

    public HtmlElementWrapper(Scriptable scope, GomezHTMLElementImpl element) 
    {
        super(scope, element);
        this.element = element;
    }

    protected Object getElementByName(String name)
    {
        return element.getAll().item(name);
    }
    
    public Object get(String name, Scriptable start)
    {
        Object result = null;
        if ("all".equals(name)) 
        {
            result = element.getAll();
        } 
        else if ("getAttribute".equals(name))
        {
            // Script calls to getAttribute reach the Java method getAttributeObject instead.
            result = super.get("getAttributeObject", start);
        }
        else if ("getBoundingClientRect".equals(name))
        {
            // Found directly as a Java method with no parameters on the element's runtime class.
            result = JSUtils.getJavaMethod(element.getClass(), name, new Class<?>[0]);
        }
        else 
        {
            result = super.get(name, start);
            if (result == Scriptable.NOT_FOUND) 
            {
                result = getElementByName(name);
                if (result == null)
                {
                    // A name that is neither a default attribute for this tag nor present on the
                    // element reads as missing.
                    if (!AttributeDefaults.hasAttr(element.getNodeName(), name) && !element.hasAttribute(name))
                    {
                        result = Scriptable.NOT_FOUND;
                    }
                    else
                    {
                        // For an attribute name, a function of the same name on the window wins
                        // over the attribute value. For example, if the window holds an "onclick"
                        // function, el.onclick returns that function rather than the element's
                        // attribute.
                        Object tmp = JSUtils.getWindowProperty(element.getParentWindow(), name);
                        if (tmp != null && tmp instanceof Function)
                        {
                            result = tmp;
                        }
                        else
                        {
                            result = element.getAttributeObject(name);
                        }
                    }
                }
                else if (result instanceof FrameElement)
                {
                    result = ((FrameElement)result).getContentWindow();
                }
            }
        }
        return JSUtils.wrap(this, result);
    }
    
    @Override
    public void put(String name, Scriptable start, Object value) 
    {
        // For an input element, gomez_fileContents is stored as the value's string form. The value
        // must not be null here, because toString is called on it.
        if (element instanceof GomezHTMLInputElementImpl && "gomez_fileContents".equals(name))
        {
            ((GomezHTMLInputElementImpl)element).setGomez_fileContents(value.toString());
        }
        else if (super.has(name, start)) 
        {
            super.put(name, start, value);
        } 
        else if (AttributeDefaults.hasAttr(element.getNodeName(), name)) 
        {
            element.setAttribute(name, value);
        }
        else 
        {
            super.put(name, start, value);
        }
    }

}
