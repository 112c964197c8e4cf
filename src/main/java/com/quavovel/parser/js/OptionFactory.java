package com.quavovel.parser.js;

import com.quavovel.parser.dom.w3c.html.GomezHTMLOptionElementImpl;
import com.quavovel.parser.dom.w3c.html.Window;
import com.quavovel.parser.js.wrap.WindowWrapper;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * The JavaScript Option object factory.  The main difference between this and the regular factory is that it sets the
 * text of the created option to the first javascript argument, and sets the value of the created option to the second
 * javascript argument.
 */
public class OptionFactory extends BaseFunction {

    @Override
    public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
        WindowWrapper ww = (WindowWrapper) ScriptableObject.getTopLevelScope(scope);
        Window w = (Window) ww.unwrap();

        // Assumes the document creates this implementation class for "option".
        GomezHTMLOptionElementImpl opt = (GomezHTMLOptionElementImpl) w.getDocument().createElement("option");
        // A missing first argument gives empty text, and a missing second argument gives an empty
        // value below.
        String text = "";
        if (args.length > 0) {
            text = convertFromDoubleIfNeeded(args[0]);
        }
        opt.setText(text);
        String value = "";
        if (args.length > 1) {
            value = convertFromDoubleIfNeeded(args[1]);
        }
        opt.setValue(value);
        // The selected flags are set only from real Boolean arguments; other types leave the
        // option's defaults unchanged.
        if (args.length > 2 && args[2] instanceof Boolean) {
            opt.setDefaultSelected((Boolean) args[2]);
        }
        if (args.length > 3 && args[3] instanceof Boolean) {
            opt.setSelected((Boolean) args[3]);
        }

        return JSUtils.wrap(scope, opt);
    }

    /**
     * Script numbers arrive as Double. Context.toString prints a whole number without a fraction,
     * so 1.0 becomes "1", not "1.0" as Double.toString would give.
     */
    private String convertFromDoubleIfNeeded(Object arg) {
        String value = "";
        if (arg instanceof Double) {
            //the value 0 is a double, only interested in casting if it's all integers
            value = Context.toString(arg);
        } else {
            value = arg.toString();
        }
        return value;
    }
}
