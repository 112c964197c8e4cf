/*
 * Decides whether an on* name is an event handler of a tag. It checks a set of handlers shared by
 * all elements, then a per-tag set keyed by upper-case tag name; both are filled once at class
 * initialization.
 */
package com.quavovel.parser.dom.w3c.html;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Which on* attributes are event handlers on which tags. A handler attribute's script is
 * compiled into a function when it is set.
 */
public class EventLookupTable
{
	/** Handlers every element has. */
	private static final Set<String> COMMON = set("onclick", "ondblclick", "onmousedown", "onmouseup",
		"onmouseover", "onmousemove", "onmouseout", "onmouseenter", "onmouseleave", "onmousewheel",
		"onkeypress", "onkeydown", "onkeyup", "onfocus", "onblur", "onfocusin", "onfocusout", "onactivate",
		"ondeactivate", "onbeforeactivate", "onbeforedeactivate", "oncontextmenu", "onhelp",
		"onpropertychange", "onreadystatechange", "onresize", "onscroll", "onselectstart", "ondrag",
		"ondragstart", "ondragend", "ondragenter", "ondragleave", "ondragover", "ondrop", "oncopy",
		"oncut", "onpaste", "onbeforecopy", "onbeforecut", "onbeforepaste", "onlosecapture",
		"onlayoutcomplete", "onmove", "onmoveend", "onmovestart", "onresizeend", "onresizestart",
		"oncontrolselect", "onfilterchange", "onpage", "onbeforeeditfocus");

	/** Handlers of particular tags. */
	private static final HashMap<String, Set<String>> BY_TAG = new HashMap<String, Set<String>>();

	static
	{
		// BODY and FRAMESET share one Set instance. IMG, SCRIPT, LINK, STYLE, IFRAME, FRAME and
		// EMBED share loads. The sets are only read after this block.
		Set<String> window = set("onload", "onunload", "onbeforeunload", "onafterprint", "onbeforeprint", "onerror");
		BY_TAG.put("BODY", window);
		BY_TAG.put("FRAMESET", window);
		BY_TAG.put("FORM", set("onsubmit", "onreset"));
		Set<String> input = set("onchange", "onselect", "onerrorupdate", "onbeforeupdate", "onafterupdate", "onload", "onerror", "onabort");
		BY_TAG.put("INPUT", input);
		BY_TAG.put("TEXTAREA", set("onchange", "onselect", "onerrorupdate", "onbeforeupdate", "onafterupdate"));
		BY_TAG.put("SELECT", set("onchange", "onerrorupdate", "onbeforeupdate", "onafterupdate"));
		Set<String> loads = set("onload", "onerror", "onabort");
		BY_TAG.put("IMG", loads);
		BY_TAG.put("SCRIPT", loads);
		BY_TAG.put("LINK", loads);
		BY_TAG.put("STYLE", loads);
		BY_TAG.put("IFRAME", loads);
		BY_TAG.put("FRAME", loads);
		BY_TAG.put("OBJECT", set("onload", "onerror", "onabort", "onerrorupdate", "onbeforeupdate", "onafterupdate",
			"ondataavailable", "ondatasetchanged", "ondatasetcomplete", "onrowenter", "onrowexit", "onrowsdelete", "onrowsinserted"));
		// APPLET gets the very same set object as OBJECT, so it has exactly OBJECT's handlers.
		BY_TAG.put("APPLET", BY_TAG.get("OBJECT"));
		BY_TAG.put("EMBED", loads);
		BY_TAG.put("MARQUEE", set("onbounce", "onfinish", "onstart"));
	}

	private static Set<String> set(String... names)
	{
		return new HashSet<String>(Arrays.asList(names));
	}

	/** Whether the attribute is an event handler of the tag. */
	public static boolean isValidEventFor(String tag, String attr)
	{
		if(tag == null || attr == null)
			return false;
		// The name is lower-cased and must begin with "on", so "click" or an empty name is
		// rejected before any lookup.
		attr = attr.toLowerCase();
		if(!attr.startsWith("on"))
			return false;
		if(COMMON.contains(attr))
			return true;
		// isValidEventFor("img", "ONLOAD") lower-cases to "onload", misses the common set and
		// finds it in the set under "IMG". The same name on "div" gives false, since DIV has no
		// entry.
		Set<String> handlers = BY_TAG.get(tag.toUpperCase());
		return handlers != null && handlers.contains(attr);
	}
}
