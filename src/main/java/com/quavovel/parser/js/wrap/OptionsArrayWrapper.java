/*
 * The options collection of a select element, read like any other DOM list. Index assignment edits
 * the options: null removes an entry, and a wrapped option is inserted at the index. If the index
 * is past the end, the select is padded first.
 */
package com.quavovel.parser.js.wrap;

import com.quavovel.parser.dom.w3c.html.GomezHTMLElementImpl;
import com.quavovel.parser.dom.w3c.html.GomezHTMLOptionElementImpl;
import com.quavovel.parser.dom.w3c.html.GomezHTMLSelectElementImpl;
import com.quavovel.parser.dom.w3c.html.OptionsArray;

import org.mozilla.javascript.Scriptable;

public class OptionsArrayWrapper extends DomArrayListWrapper 
{
    private OptionsArray options;

    public OptionsArrayWrapper(Scriptable scope, OptionsArray opts)
    {
        super(scope, opts);
        this.options = opts;
    }

    public void put(int index, Scriptable start, Object value) 
    {
        // For example, opts[2] = null removes the option at index 2.
        if (value == null) 
        {
            options.remove(index);
        } 
        else if (value instanceof HtmlElementWrapper) 
        {
            // Wrapped elements that are not options are ignored with no effect.
            GomezHTMLElementImpl el = (GomezHTMLElementImpl)((HtmlElementWrapper) value).unwrap();
            if (el instanceof GomezHTMLOptionElementImpl)
            {
                final GomezHTMLOptionElementImpl opt = (GomezHTMLOptionElementImpl)el;
                // For example, with a length of 2 and index 5, the select is asked to pad by 5 - 2
                // = 3 before the option is added at index 5.
                if (index > options.getLength())
                {
                    GomezHTMLSelectElementImpl select = options.getSelect();
                    select.padOptionsArray(index - options.getLength());
                }
                options.add(opt, index);
            }
        } 
        else
        {
            // Any value that is neither null nor an element wrapper goes to the default index
            // write.
            super.put(index, start, value);
        }
    }
}
