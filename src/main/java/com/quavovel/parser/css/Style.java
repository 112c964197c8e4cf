/*
 * Keeps a set of CSS declarations as a string map and keeps it in step with a Rule. Values come in
 * three ways: parsed from cssText by parseStyle, set through the camel-case getter and setter
 * pairs, or copied from an existing rule's style map. Before any key is read or stored, cssName
 * turns it into hyphenated lower case. Each write goes first to the rule's style map, then to the
 * rule's matching element and its modification signal, and last to the local map; the Rule-copying
 * constructor turns that mirroring off through calledFromRuleConstructor. getCssText and toString
 * read the local map back in insertion order.
 */
package com.quavovel.parser.css;

import com.quavovel.parser.dom.w3c.html.GomezHTMLElementImpl;

import java.net.URL;
import java.util.LinkedHashMap;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

import org.mozilla.javascript.NOJS;

public class Style {
    // Mirrors every change into the backing rule, except while the map is being filled from that rule.
    // Keys are css names (background-color) also where the getters and setters name them in camel case.
    private LinkedHashMap<String, String> props = new LinkedHashMap<String, String>() {

        // Only get and put convert their key; containsKey, remove and keySet see the stored
        // hyphenated names as they are. The cast means a key that is not a String throws
        // ClassCastException.
        public String get(Object key) {
            return super.get(cssName((String) key));
        }

        // The order matters: the rule's own map is written first, then the element is attached and
        // the rule is signalled, and only after that is the local copy updated. A duplicate key
        // replaces the value but keeps the entry's first position in iteration order.
        public String put(String key, String value) {
            key = cssName(key);
            // While the copying constructor runs, entries are taken from the rule itself, so
            // writing them back and signalling a change is skipped.
            if (!calledFromRuleConstructor) {
                rule.getStyles().put(key, value);
                // In the text-based constructor, element is assigned only after the initial parse.
                // Declarations from that first parse therefore never call setMatchingElement; only
                // later writes do.
                if (element != null)
                    rule.setMatchingElement(element);
                rule.signalRuleModified();
            }
            return super.put(key, value);
        }

    };

    /**
     * Matches one ASCII capital letter at a time. The capture group lets the replacement keep the
     * letter after inserting a hyphen.
     */
    private static final Pattern CAPITAL = Pattern.compile("([A-Z])");

    /**
     * Puts a hyphen before each capital and then lower-cases the whole string. For example,
     * "backgroundColor" becomes "background-Color" and then "background-color". A name that is
     * already lower case, such as "margin-top", comes back unchanged. A name that starts with a
     * capital gains a leading hyphen: "Color" becomes "-color".
     */
    private static String cssName(String name) {
        return CAPITAL.matcher(name).replaceAll("-$1").toLowerCase();
    }

    /**
     * True only during the loop in the Rule-copying constructor, so only that loop bypasses
     * mirroring in props.put.
     */
    private boolean calledFromRuleConstructor = false;
    /**
     * Assigned in both constructors and never reassigned. Every write through props is mirrored
     * into this rule's style map.
     */
    private Rule rule;
    /**
     * Set only by the text-based constructor. Styles built from a Rule keep it null, so they never
     * attach an element or forward behaviors.
     */
    private GomezHTMLElementImpl element = null;

    /**
     * Builds a view over an existing rule's declarations. Keys are normalised through cssName
     * while they are copied, and element stays null.
     */
    public Style(Rule styleSheetRule) {
        rule = styleSheetRule;

        // Raised before the loop so that each put fills only the local map and does not write back
        // into the same map being iterated.
        calledFromRuleConstructor = true;

        // Entries are copied in the rule map's own iteration order, and that order is what
        // getCssText later reproduces.
        for (String key : rule.getStyles().keySet()) {
            props.put(key, rule.getStyles().get(key));
        }

        // Cleared once copying is done, so that later setter calls mirror into the rule again.
        calledFromRuleConstructor = false;
    }


    /**
     * Creates a new Rule that points back at this style. A null or empty cssText leaves the map
     * empty, and any other text is parsed right away, which mirrors each declaration into the new
     * rule.
     */
    public Style(String cssText, URL baseUrl, GomezHTMLElementImpl el) {
        // The rule must exist before parseStyle runs, because props.put writes through to
        // rule.getStyles().
        rule = new Rule(baseUrl, this);
        if (cssText != null && !cssText.isEmpty()) {
            parseStyle(cssText);
        }
        // Assigned after parsing, as noted on props.put, so the element is only linked to the rule
        // for later writes.
        this.element = el;
    }


    /**
     * Splits the text on semicolons and then each chunk at its first colon; chunks with no colon
     * are skipped. For example, " COLOR : Red ; ;width:10px" stores color=Red and width=10px, and
     * the empty chunk between the two semicolons is dropped. Semicolons inside values are not
     * treated specially and also split the text.
     */
    protected void parseStyle(String cssText) {
        // A null cssText makes the StringTokenizer constructor throw a NullPointerException.
        StringTokenizer tok = new StringTokenizer(cssText, ";");

        while (tok.hasMoreTokens()) {
            String styleChunk = tok.nextToken().trim();
            // Only the first colon separates name from value, so a value that itself holds colons
            // is kept whole after it.
            int idx = styleChunk.indexOf(":");
            if (idx != -1) {
                // Only the name is lower-cased, which makes "Background-Color" and
                // "background-color" the same key. The value keeps its case, as in Red above.
                String styleName = styleChunk.substring(0, idx).trim().toLowerCase();
                String styleValue = styleChunk.substring(idx + 1).trim();
                // Goes through the overriding put, so each parsed declaration is also written into
                // the rule and signals it. A repeated name keeps the last value at the position
                // where it first appeared.
                props.put(styleName, styleValue);
            }
        }
    }

    @NOJS
    public Rule getRule() { return rule; }

    @NOJS
    public boolean isVisible() { return rule == null ? true : rule.isVisible(); }

    /**
     * When an element is linked, the behavior is added to it before the map is updated. For styles
     * built from a Rule, element is null and only the map is written.
     */
    public void setBehavior(String value) {
        if(element != null)
            element.addBehavior(value);
        props.put("behavior", value);
    }
    /**
     * Joins the entries in insertion order as NAME: value, with "; " between entries and none at
     * the end. For example, {color=red, margin-top=0} gives "COLOR: red; MARGIN-TOP: 0". A null
     * value is appended as the text "null".
     */
    public String getCssText() {
        StringBuffer cssText = new StringBuffer();
        for(String key : props.keySet()) {
            if(cssText.length() != 0)
                cssText.append("; ");
            // Keys are upper-cased only in this output; the stored keys stay lower case.
            cssText.append(key.toUpperCase());
            cssText.append(": ");
            // Going back through the overriding get is harmless here, because stored keys contain
            // no capitals and cssName leaves them as they are.
            cssText.append(props.get(key));
        }
        return cssText.toString();
    }

    /**
     * Replaces every declaration. The local map and the rule are cleared first, and then the new
     * text is parsed through put, which mirrors into the rule again.
     */
    public void setCssText(String value) {
        // clear is not overridden, so it empties only the local map; the rule side is handled by
        // rule.clean().
        props.clear();
        rule.clean();
        // A null value makes parseStyle throw, and at that point the map and the rule have already
        // been cleared.
        parseStyle(value);
    }

    /**
     * A plain lower-case name such as "clear" passes through cssName unchanged. Each getter
     * returns null when the property was never set.
     */
    public String getClear() { return props.get("clear"); }
    /**
     * Each setter goes through props.put and so mirrors into the rule. A null value is stored as
     * it is.
     */
    public void setClear(String value) { props.put("clear", value); }
    /**
     * Converted to the key "pos-right", so it only matches text that uses that exact hyphenated
     * name.
     */
    public String getPosRight() { return props.get("posRight"); }
    public void setPosRight(String value) { props.put("posRight", value); }
    public String getBackgroundRepeat() { return props.get("backgroundRepeat"); }
    public void setBackgroundRepeat(String value) { props.put("backgroundRepeat", value); }
    public String getBorderTopStyle() { return props.get("borderTopStyle"); }
    public void setBorderTopStyle(String value) { props.put("borderTopStyle", value); }
    public String getMarginTop() { return props.get("marginTop"); }
    public void setMarginTop(String value) { props.put("marginTop", value); }
    public String getFontVariant() { return props.get("fontVariant"); }
    public void setFontVariant(String value) { props.put("fontVariant", value); }
    public String getListStylePosition() { return props.get("listStylePosition"); }
    public void setListStylePosition(String value) { props.put("listStylePosition", value); }
    /**
     * A trailing capital also gets a hyphen: "backgroundPositionX" becomes
     * "background-position-x".
     */
    public String getBackgroundPositionX() { return props.get("backgroundPositionX"); }
    public void setBackgroundPositionX(String value) { props.put("backgroundPositionX", value); }
    public String getLineHeight() { return props.get("lineHeight"); }
    public void setLineHeight(String value) { props.put("lineHeight", value); }
    public String getScrollbarHighlightColor() { return props.get("scrollbarHighlightColor"); }
    public void setScrollbarHighlightColor(String value) { props.put("scrollbarHighlightColor", value); }
    public String getOverflowX() { return props.get("overflowX"); }
    public void setOverflowX(String value) { props.put("overflowX", value); }
    public String getPaddingLeft() { return props.get("paddingLeft"); }
    public void setPaddingLeft(String value) { props.put("paddingLeft", value); }
    public String getBorderLeftWidth() { return props.get("borderLeftWidth"); }
    public void setBorderLeftWidth(String value) { props.put("borderLeftWidth", value); }
    public String getPadding() { return props.get("padding"); }
    public void setPadding(String value) { props.put("padding", value); }
    public String getListStyleType() { return props.get("listStyleType"); }
    public void setListStyleType(String value) { props.put("listStyleType", value); }
    public String getBorderLeftColor() { return props.get("borderLeftColor"); }
    public void setBorderLeftColor(String value) { props.put("borderLeftColor", value); }
    public String getDisplay() { return props.get("display"); }
    public void setDisplay(String value) { props.put("display", value); }
    /**
     * Each capital adds a hyphen, so this key is "text-decoration-line-through".
     */
    public String getTextDecorationLineThrough() { return props.get("textDecorationLineThrough"); }
    public void setTextDecorationLineThrough(String value) { props.put("textDecorationLineThrough", value); }
    public String getMarginBottom() { return props.get("marginBottom"); }
    public void setMarginBottom(String value) { props.put("marginBottom", value); }
    public String getTextKashidaSpace() { return props.get("textKashidaSpace"); }
    public void setTextKashidaSpace(String value) { props.put("textKashidaSpace", value); }
    public String getBorderCollapse() { return props.get("borderCollapse"); }
    public void setBorderCollapse(String value) { props.put("borderCollapse", value); }
    public String getTextDecorationBlink() { return props.get("textDecorationBlink"); }
    public void setTextDecorationBlink(String value) { props.put("textDecorationBlink", value); }
    public String getScrollbarFaceColor() { return props.get("scrollbarFaceColor"); }
    public void setScrollbarFaceColor(String value) { props.put("scrollbarFaceColor", value); }
    public String getBackgroundAttachment() { return props.get("backgroundAttachment"); }
    public void setBackgroundAttachment(String value) { props.put("backgroundAttachment", value); }
    public String getBorderRightStyle() { return props.get("borderRightStyle"); }
    public void setBorderRightStyle(String value) { props.put("borderRightStyle", value); }
    public String getFontStyle() { return props.get("fontStyle"); }
    public void setFontStyle(String value) { props.put("fontStyle", value); }
    public String getTextUnderlinePosition() { return props.get("textUnderlinePosition"); }
    public void setTextUnderlinePosition(String value) { props.put("textUnderlinePosition", value); }
    public String getTextIndent() { return props.get("textIndent"); }
    public void setTextIndent(String value) { props.put("textIndent", value); }
    public String getTextDecorationOverline() { return props.get("textDecorationOverline"); }
    public void setTextDecorationOverline(String value) { props.put("textDecorationOverline", value); }
    public String getLayoutGridMode() { return props.get("layoutGridMode"); }
    public void setLayoutGridMode(String value) { props.put("layoutGridMode", value); }
    public String getRight() { return props.get("right"); }
    public void setRight(String value) { props.put("right", value); }
    public String getPageBreakAfter() { return props.get("pageBreakAfter"); }
    public void setPageBreakAfter(String value) { props.put("pageBreakAfter", value); }
    public String getBackground() { return props.get("background"); }
    public void setBackground(String value) { props.put("background", value); }
    public String getFilter() { return props.get("filter"); }
    public void setFilter(String value) { props.put("filter", value); }
    public String getBorderColor() { return props.get("borderColor"); }
    public void setBorderColor(String value) { props.put("borderColor", value); }
    public String getPosWidth() { return props.get("posWidth"); }
    public void setPosWidth(String value) { props.put("posWidth", value); }
    public String getLeft() { return props.get("left"); }
    public void setLeft(String value) { props.put("left", value); }
    public String getMinHeight() { return props.get("minHeight"); }
    public void setMinHeight(String value) { props.put("minHeight", value); }
    public String getAccelerator() { return props.get("accelerator"); }
    public void setAccelerator(String value) { props.put("accelerator", value); }
    public String getRubyOverhang() { return props.get("rubyOverhang"); }
    public void setRubyOverhang(String value) { props.put("rubyOverhang", value); }
    public String getLayoutGrid() { return props.get("layoutGrid"); }
    public void setLayoutGrid(String value) { props.put("layoutGrid", value); }
    public String getVisibility() { return props.get("visibility"); }
    public void setVisibility(String value) { props.put("visibility", value); }
    public String getVerticalAlign() { return props.get("verticalAlign"); }
    public void setVerticalAlign(String value) { props.put("verticalAlign", value); }
    public String getBorderBottomWidth() { return props.get("borderBottomWidth"); }
    public void setBorderBottomWidth(String value) { props.put("borderBottomWidth", value); }
    public String getScrollbarShadowColor() { return props.get("scrollbarShadowColor"); }
    public void setScrollbarShadowColor(String value) { props.put("scrollbarShadowColor", value); }
    public String getTextTransform() { return props.get("textTransform"); }
    public void setTextTransform(String value) { props.put("textTransform", value); }
    public String getLineBreak() { return props.get("lineBreak"); }
    public void setLineBreak(String value) { props.put("lineBreak", value); }
    public String getScrollbarArrowColor() { return props.get("scrollbarArrowColor"); }
    public void setScrollbarArrowColor(String value) { props.put("scrollbarArrowColor", value); }
    public String getMargin() { return props.get("margin"); }
    public void setMargin(String value) { props.put("margin", value); }
    public String getBorderBottomColor() { return props.get("borderBottomColor"); }
    public void setBorderBottomColor(String value) { props.put("borderBottomColor", value); }
    public String getBorderTopWidth() { return props.get("borderTopWidth"); }
    public void setBorderTopWidth(String value) { props.put("borderTopWidth", value); }
    /**
     * Pairs with setBehavior above, which is the only write path for this key that also forwards
     * the value to the element.
     */
    public String getBehavior() { return props.get("behavior"); }
    public String getLetterSpacing() { return props.get("letterSpacing"); }
    public void setLetterSpacing(String value) { props.put("letterSpacing", value); }
    public String getLayoutFlow() { return props.get("layoutFlow"); }
    public void setLayoutFlow(String value) { props.put("layoutFlow", value); }
    public String getFont() { return props.get("font"); }
    public void setFont(String value) { props.put("font", value); }
    public String getBorderTopColor() { return props.get("borderTopColor"); }
    public void setBorderTopColor(String value) { props.put("borderTopColor", value); }
    public String getPaddingBottom() { return props.get("paddingBottom"); }
    public void setPaddingBottom(String value) { props.put("paddingBottom", value); }
    public String getWhiteSpace() { return props.get("whiteSpace"); }
    public void setWhiteSpace(String value) { props.put("whiteSpace", value); }
    public String getOverflow() { return props.get("overflow"); }
    public void setOverflow(String value) { props.put("overflow", value); }
    public String getBorderBottomStyle() { return props.get("borderBottomStyle"); }
    public void setBorderBottomStyle(String value) { props.put("borderBottomStyle", value); }
    public String getWidth() { return props.get("width"); }
    public void setWidth(String value) { props.put("width", value); }
    public String getClip() { return props.get("clip"); }
    public void setClip(String value) { props.put("clip", value); }
    public String getCursor() { return props.get("cursor"); }
    public void setCursor(String value) { props.put("cursor", value); }
    public String getFontSize() { return props.get("fontSize"); }
    public void setFontSize(String value) { props.put("fontSize", value); }
    public String getImeMode() { return props.get("imeMode"); }
    public void setImeMode(String value) { props.put("imeMode", value); }
    public String getBackgroundPosition() { return props.get("backgroundPosition"); }
    public void setBackgroundPosition(String value) { props.put("backgroundPosition", value); }
    public String getColor() { return props.get("color"); }
    public void setColor(String value) { props.put("color", value); }
    public String getPaddingRight() { return props.get("paddingRight"); }
    public void setPaddingRight(String value) { props.put("paddingRight", value); }
    public String getTextAutospace() { return props.get("textAutospace"); }
    public void setTextAutospace(String value) { props.put("textAutospace", value); }
    public String getPageBreakBefore() { return props.get("pageBreakBefore"); }
    public void setPageBreakBefore(String value) { props.put("pageBreakBefore", value); }
    public String getDirection() { return props.get("direction"); }
    public void setDirection(String value) { props.put("direction", value); }
    public String getBottom() { return props.get("bottom"); }
    public void setBottom(String value) { props.put("bottom", value); }
    public String getFontFamily() { return props.get("fontFamily"); }
    public void setFontFamily(String value) { props.put("fontFamily", value); }
    public String getUnicodeBidi() { return props.get("unicodeBidi"); }
    public void setUnicodeBidi(String value) { props.put("unicodeBidi", value); }
    public String getPosHeight() { return props.get("posHeight"); }
    public void setPosHeight(String value) { props.put("posHeight", value); }
    public String getPosBottom() { return props.get("posBottom"); }
    public void setPosBottom(String value) { props.put("posBottom", value); }
    public String getBorderRightColor() { return props.get("borderRightColor"); }
    public void setBorderRightColor(String value) { props.put("borderRightColor", value); }
    /**
     * Stored under "style-float", not "float", so a "float" declaration parsed from cssText is not
     * returned here.
     */
    public String getStyleFloat() { return props.get("styleFloat"); }
    public void setStyleFloat(String value) { props.put("styleFloat", value); }
    public String getTextJustify() { return props.get("textJustify"); }
    public void setTextJustify(String value) { props.put("textJustify", value); }
    public String getBackgroundColor() { return props.get("backgroundColor"); }
    public void setBackgroundColor(String value) { props.put("backgroundColor", value); }
    public String getPosTop() { return props.get("posTop"); }
    public void setPosTop(String value) { props.put("posTop", value); }
    /**
     * "zIndex" becomes "z-index", the same key that parsing "z-index: 1" produces, so both paths
     * share one value.
     */
    public String getzIndex() { return props.get("zIndex"); }
    public void setzIndex(String value) { props.put("zIndex", value); }
    public String getBorderLeftStyle() { return props.get("borderLeftStyle"); }
    public void setBorderLeftStyle(String value) { props.put("borderLeftStyle", value); }
    public String getZoom() { return props.get("zoom"); }
    public void setZoom(String value) { props.put("zoom", value); }
    public String getListStyleImage() { return props.get("listStyleImage"); }
    public void setListStyleImage(String value) { props.put("listStyleImage", value); }
    public String getWordSpacing() { return props.get("wordSpacing"); }
    public void setWordSpacing(String value) { props.put("wordSpacing", value); }
    public String getTextDecoration() { return props.get("textDecoration"); }
    public void setTextDecoration(String value) { props.put("textDecoration", value); }
    public String getBorderBottom() { return props.get("borderBottom"); }
    public void setBorderBottom(String value) { props.put("borderBottom", value); }
    public String getLayoutGridChar() { return props.get("layoutGridChar"); }
    public void setLayoutGridChar(String value) { props.put("layoutGridChar", value); }
    public String getTableLayout() { return props.get("tableLayout"); }
    public void setTableLayout(String value) { props.put("tableLayout", value); }
    public String getBorder() { return props.get("border"); }
    public void setBorder(String value) { props.put("border", value); }
    public String getTextAlign() { return props.get("textAlign"); }
    public void setTextAlign(String value) { props.put("textAlign", value); }
    public String getBackgroundPositionY() { return props.get("backgroundPositionY"); }
    public void setBackgroundPositionY(String value) { props.put("backgroundPositionY", value); }
    public String getBackgroundImage() { return props.get("backgroundImage"); }
    public void setBackgroundImage(String value) { props.put("backgroundImage", value); }
    public String getBorderWidth() { return props.get("borderWidth"); }
    public void setBorderWidth(String value) { props.put("borderWidth", value); }
    public String getBorderTop() { return props.get("borderTop"); }
    public void setBorderTop(String value) { props.put("borderTop", value); }
    public String getTextJustifyTrim() { return props.get("textJustifyTrim"); }
    public void setTextJustifyTrim(String value) { props.put("textJustifyTrim", value); }
    /**
     * Digits get no hyphen, so the key is "scrollbar3d-light-color".
     */
    public String getScrollbar3dLightColor() { return props.get("scrollbar3dLightColor"); }
    public void setScrollbar3dLightColor(String value) { props.put("scrollbar3dLightColor", value); }
    public String getFontWeight() { return props.get("fontWeight"); }
    public void setFontWeight(String value) { props.put("fontWeight", value); }
    public String getScrollbarDarkShadowColor() { return props.get("scrollbarDarkShadowColor"); }
    public void setScrollbarDarkShadowColor(String value) { props.put("scrollbarDarkShadowColor", value); }
    public String getTextAlignLast() { return props.get("textAlignLast"); }
    public void setTextAlignLast(String value) { props.put("textAlignLast", value); }
    public String getPosLeft() { return props.get("posLeft"); }
    public void setPosLeft(String value) { props.put("posLeft", value); }
    public String getBorderRightWidth() { return props.get("borderRightWidth"); }
    public void setBorderRightWidth(String value) { props.put("borderRightWidth", value); }
    public String getPaddingTop() { return props.get("paddingTop"); }
    public void setPaddingTop(String value) { props.put("paddingTop", value); }
    public String getWordBreak() { return props.get("wordBreak"); }
    public void setWordBreak(String value) { props.put("wordBreak", value); }
    public String getTextOverflow() { return props.get("textOverflow"); }
    public void setTextOverflow(String value) { props.put("textOverflow", value); }
    public String getRubyPosition() { return props.get("rubyPosition"); }
    public void setRubyPosition(String value) { props.put("rubyPosition", value); }
    public String getBorderStyle() { return props.get("borderStyle"); }
    public void setBorderStyle(String value) { props.put("borderStyle", value); }
    public String getBorderRight() { return props.get("borderRight"); }
    public void setBorderRight(String value) { props.put("borderRight", value); }
    public String getWordWrap() { return props.get("wordWrap"); }
    public void setWordWrap(String value) { props.put("wordWrap", value); }
    public String getPosition() { return props.get("position"); }
    public void setPosition(String value) { props.put("position", value); }
    public String getOverflowY() { return props.get("overflowY"); }
    public void setOverflowY(String value) { props.put("overflowY", value); }
    public String getTextDecorationUnderline() { return props.get("textDecorationUnderline"); }
    public void setTextDecorationUnderline(String value) { props.put("textDecorationUnderline", value); }
    public String getLayoutGridLine() { return props.get("layoutGridLine"); }
    public void setLayoutGridLine(String value) { props.put("layoutGridLine", value); }
    public String getTop() { return props.get("top"); }
    public void setTop(String value) { props.put("top", value); }
    /**
     * "textDecorationNone" becomes "text-decoration-none", a key separate from the
     * "text-decoration" used by getTextDecoration.
     */
    public String getTextDecorationNone() { return props.get("textDecorationNone"); }
    public void setTextDecorationNone(String value) { props.put("textDecorationNone", value); }
    public String getWritingMode() { return props.get("writingMode"); }
    public void setWritingMode(String value) { props.put("writingMode", value); }
    public String getHeight() { return props.get("height"); }
    public void setHeight(String value) { props.put("height", value); }
    public String getScrollbarTrackColor() { return props.get("scrollbarTrackColor"); }
    public void setScrollbarTrackColor(String value) { props.put("scrollbarTrackColor", value); }
    public String getListStyle() { return props.get("listStyle"); }
    public void setListStyle(String value) { props.put("listStyle", value); }
    public String getScrollbarBaseColor() { return props.get("scrollbarBaseColor"); }
    public void setScrollbarBaseColor(String value) { props.put("scrollbarBaseColor", value); }
    public String getMarginRight() { return props.get("marginRight"); }
    public void setMarginRight(String value) { props.put("marginRight", value); }
    public String getMarginLeft() { return props.get("marginLeft"); }
    public void setMarginLeft(String value) { props.put("marginLeft", value); }
    public String getLayoutGridType() { return props.get("layoutGridType"); }
    public void setLayoutGridType(String value) { props.put("layoutGridType", value); }
    public String getTextKashida() { return props.get("textKashida"); }
    public void setTextKashida(String value) { props.put("textKashida", value); }
    public String getRubyAlign() { return props.get("rubyAlign"); }
    public void setRubyAlign(String value) { props.put("rubyAlign", value); }
    public String getBorderLeft() { return props.get("borderLeft"); }
    public void setBorderLeft(String value) { props.put("borderLeft", value); }



    /**
     * Uses LinkedHashMap's own format with the stored hyphenated keys in insertion order, for
     * example "{color=red, margin-top=0}". getCssText uses a different, upper-cased form.
     */
    @Override
    public String toString() {
        return props.toString();
    }
}
