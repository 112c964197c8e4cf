/*
 * Holds fixed tables of attribute names: one set shared by all tags, and one set per upper-case
 * tag name, filled once in the static block. hasAttr ignores case and also consults
 * EventLookupTable. A name counts if it is common, is a handler of the tag, or is listed for the
 * tag.
 */
package com.quavovel.parser.dom.w3c.html;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * The HTML attributes of each tag (HTML 4.01 and IE's additions). A script property that is one of
 * them reads and writes the element's attribute; any other name is a plain script property.
 */
public class AttributeDefaults
{
	/** Attributes every element has. */
	private static final Set<String> COMMON = set("id", "class", "style", "title", "lang", "dir", "accesskey",
		"tabindex", "contenteditable", "hidefocus", "language", "unselectable", "disabled");

	/**
	 * Keys are upper-case tag names and values are lower-case attribute names. Tags listed in one
	 * put() share one Set instance. This field must be declared before the static block, which
	 * fills it during class initialization.
	 */
	private static final HashMap<String, Set<String>> BY_TAG = new HashMap<String, Set<String>>();

	static
	{
		// Each call gives the attribute set first, then every tag that gets it; for example,
		// BASEFONT and FONT both map to color, face and size.
		put(set("charset", "coords", "href", "hreflang", "name", "rel", "rev", "shape", "target", "type", "urn", "methods"), "A");
		put(set("align", "alt", "archive", "code", "codebase", "height", "hspace", "name", "object", "vspace", "width", "mayscript"), "APPLET");
		put(set("alt", "coords", "href", "nohref", "shape", "target"), "AREA");
		put(set("href", "target"), "BASE");
		put(set("color", "face", "size"), "BASEFONT", "FONT");
		put(set("cite"), "BLOCKQUOTE", "Q");
		put(set("alink", "background", "bgcolor", "link", "text", "vlink", "bgproperties", "bottommargin",
			"leftmargin", "rightmargin", "topmargin", "scroll", "nowrap"), "BODY");
		put(set("clear"), "BR");
		put(set("name", "type", "value"), "BUTTON");
		put(set("align", "valign"), "CAPTION");
		put(set("align", "char", "charoff", "span", "valign", "width"), "COL", "COLGROUP");
		put(set("cite", "datetime"), "DEL", "INS");
		put(set("compact"), "DIR", "DL", "MENU", "UL");
		put(set("align", "nowrap"), "DIV");
		put(set("align", "height", "hidden", "hspace", "name", "pluginspage", "src", "type", "units", "vspace", "width"), "EMBED");
		put(set("align"), "FIELDSET", "LEGEND", "H1", "H2", "H3", "H4", "H5", "H6", "P");
		put(set("accept", "accept-charset", "action", "enctype", "encoding", "method", "name", "target", "autocomplete"), "FORM");
		put(set("frameborder", "longdesc", "marginheight", "marginwidth", "name", "noresize", "scrolling", "src",
			"allowtransparency", "bordercolor"), "FRAME");
		put(set("align", "frameborder", "height", "longdesc", "marginheight", "marginwidth", "name", "scrolling",
			"src", "width", "allowtransparency", "hspace", "vspace", "border"), "IFRAME");
		put(set("cols", "rows", "border", "bordercolor", "frameborder", "framespacing"), "FRAMESET");
		put(set("profile"), "HEAD");
		put(set("align", "noshade", "size", "width", "color"), "HR");
		put(set("version"), "HTML");
		put(set("align", "alt", "border", "height", "hspace", "ismap", "longdesc", "name", "src", "usemap",
			"vspace", "width", "lowsrc", "dynsrc", "loop", "start", "galleryimg"), "IMG");
		put(set("accept", "align", "alt", "checked", "maxlength", "name", "readonly", "size", "src", "type",
			"usemap", "value", "autocomplete", "vcard_name", "border", "height", "width", "hspace", "vspace"), "INPUT");
		put(set("prompt", "action"), "ISINDEX");
		put(set("for", "htmlfor"), "LABEL");
		put(set("type", "value"), "LI");
		put(set("charset", "href", "hreflang", "media", "rel", "rev", "target", "type"), "LINK");
		put(set("name"), "MAP");
		put(set("content", "http-equiv", "name", "scheme", "url", "charset"), "META");
		put(set("align", "archive", "border", "classid", "codebase", "codetype", "data", "declare", "height",
			"hspace", "name", "standby", "type", "usemap", "vspace", "width", "code"), "OBJECT");
		put(set("compact", "start", "type"), "OL");
		put(set("label"), "OPTGROUP");
		put(set("label", "selected", "value"), "OPTION");
		put(set("name", "type", "value", "valuetype"), "PARAM");
		put(set("width"), "PRE");
		put(set("charset", "defer", "event", "for", "src", "type", "htmlfor"), "SCRIPT");
		put(set("multiple", "name", "size"), "SELECT");
		put(set("media", "type"), "STYLE");
		put(set("align", "bgcolor", "border", "cellpadding", "cellspacing", "frame", "rules", "summary", "width",
			"background", "bordercolor", "height", "cols"), "TABLE");
		put(set("align", "char", "charoff", "valign", "bgcolor"), "TBODY", "THEAD", "TFOOT");
		put(set("abbr", "align", "axis", "bgcolor", "char", "charoff", "colspan", "headers", "height", "nowrap",
			"rowspan", "scope", "valign", "width", "background"), "TD", "TH");
		put(set("cols", "name", "readonly", "rows", "wrap"), "TEXTAREA");
		put(set("align", "bgcolor", "char", "charoff", "valign", "height"), "TR");
	}

	private static Set<String> set(String... names)
	{
		return new HashSet<String>(Arrays.asList(names));
	}

	/**
	 * A later put() for the same tag replaces its earlier set instead of adding to it.
	 */
	private static void put(Set<String> attrs, String... tags)
	{
		for(String tag : tags)
			BY_TAG.put(tag, attrs);
	}

	/** Whether the name is an HTML attribute (or event handler) of the tag. */
	public static boolean hasAttr(String tag, String attr)
	{
		// A null tag or name gives false rather than an exception.
		if(tag == null || attr == null)
			return false;
		// Attribute names are lower-cased and tag names upper-cased to match the tables.
		// hasAttr("td", "COLSPAN") finds "colspan" under TD and returns true.
		String name = attr.toLowerCase();
		// Tags with no entry still have the common attributes and handlers, so hasAttr("span",
		// "onclick") is true. hasAttr("div", "onload") is false: onload is a handler only of
		// certain tags, and DIV lists just align and nowrap.
		if(COMMON.contains(name) || EventLookupTable.isValidEventFor(tag, name))
			return true;
		Set<String> attrs = BY_TAG.get(tag.toUpperCase());
		return attrs != null && attrs.contains(name);
	}
}
