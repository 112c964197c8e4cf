/*
 * Adds form behaviour to element wrapping. Form controls are found by name or by position in the
 * form's elements collection before the parent wrapper's element rules apply. The names "elements"
 * and "gomez_inputimages" are handled on their own, ahead of any other lookup.
 */
package com.quavovel.parser.js.wrap;

import com.quavovel.parser.dom.w3c.html.GomezHTMLFormElementImpl;
import com.quavovel.parser.dom.w3c.html.GomezHTMLImageElementImpl;
import com.quavovel.parser.js.JSUtils;

import org.mozilla.javascript.Scriptable;

public class FormWrapper extends HtmlElementWrapper 
{
    private GomezHTMLFormElementImpl form;

    public FormWrapper(Scriptable scope, GomezHTMLFormElementImpl element) 
    {
        super(scope, element);
        this.form = element;
    }
    
    @Override
    protected Object getElementByName(String name) 
    {
        // If the form has no control with this name, the parent's lookup of descendants is used,
        // but only image elements are kept. So a named image resolves, while any other named
        // descendant gives null.
        Object result = form.getElements().namedItem(name);
        if (result == null || result == Scriptable.NOT_FOUND)
        {
            result = super.getElementByName(name);
            if (result != null && !(result instanceof GomezHTMLImageElementImpl))
            {
                //don't return anything besides images for now
                result = null;
            }
        }
        return result;
    }

    public Object get(String name, Scriptable start) 
    {   
        Object result = null;
        if ("elements".equals(name)) 
        {
            return JSUtils.wrap(this, form.getElements());
        }
        else if ("gomez_inputimages".equals(name))
        {
            return JSUtils.wrap(this, form.gomez_inputimages());
        }
        else
        {
            // Controls are checked before Java members here. A control named the same as a form
            // member therefore hides that member from scripts.
            result = form.getElements().item(name);
            if (result == null || result == Scriptable.NOT_FOUND)
            {
                result = super.get(name, start);
                // A null result from the parent's lookup becomes NOT_FOUND, so the property reads
                // as missing.
                if (result == null) 
                {
                    result = Scriptable.NOT_FOUND;
                }
            }
        }
        return JSUtils.wrap(this, result);
    }

    public Object get(int index, Scriptable start) 
    {
        return JSUtils.wrap(this, form.getElements().item(index));
    }
    
}
