package com.quavovel.parser.css;

import com.quavovel.parser.dom.w3c.html.GomezHTMLElementImpl;

import java.net.URL;
import java.util.LinkedHashMap;
import java.util.StringTokenizer;

import org.mozilla.javascript.NOJS;

public class Style {
    // Mirrors every change into the backing rule, except while the map is being filled from that rule.
    private LinkedHashMap<String, String> props = new LinkedHashMap<String, String>() {

        public String put(String key, String value) {
            if (!calledFromRuleConstructor) {
                rule.getStyles().put(key, value);
                if (element != null)
                    rule.setMatchingElement(element);
                rule.signalRuleModified();
            }
            return super.put(key, value);
        }

    };

    private boolean calledFromRuleConstructor = false;
    private Rule rule;
    private GomezHTMLElementImpl element = null;

    public Style(Rule styleSheetRule) {
        rule = styleSheetRule;

        calledFromRuleConstructor = true;

        for (String key : rule.getStyles().keySet()) {
            props.put(key, rule.getStyles().get(key));
        }

        calledFromRuleConstructor = false;
    }


    public Style(String cssText, URL baseUrl, GomezHTMLElementImpl el) {
        rule = new Rule(baseUrl, this);
        if (cssText != null && !cssText.isEmpty()) {
            parseStyle(cssText);
        }
        this.element = el;
    }


    protected void parseStyle(String cssText) {
        StringTokenizer tok = new StringTokenizer(cssText, ";");

        while (tok.hasMoreTokens()) {
            String styleChunk = tok.nextToken().trim();
            int idx = styleChunk.indexOf(":");
            if (idx != -1) {
                String styleName = styleChunk.substring(0, idx).trim().toLowerCase();
                String styleValue = styleChunk.substring(idx + 1).trim();
                props.put(styleName, styleValue);
            }
        }
    }

    @NOJS
    public Rule getRule() { return rule; }

    @NOJS
    public boolean isVisible() { return rule == null ? true : rule.isVisible(); }

    public void setBehavior(String value) {
        if(element != null)
            element.addBehavior(value);
        props.put("behavior", value);
    }
    public String getCssText() {
        StringBuffer cssText = new StringBuffer();
        for(String key : props.keySet()) {
            if(cssText.length() != 0)
                cssText.append("; ");
            cssText.append(key.toUpperCase());
            cssText.append(": ");
            cssText.append(props.get(key));
        }
        return cssText.toString();
    }

    public void setCssText(String value) {
        props.clear();
        rule.clean();
        parseStyle(value);
    }

    public String getClear() { return (String) props.get("clear"); }
    public void setClear(String value) { props.put("clear", value); }
    public String getPosRight() { return (String) props.get("posRight"); }
    public void setPosRight(String value) { props.put("posRight", value); }
    public String getBackgroundRepeat() { return (String) props.get("backgroundRepeat"); }
    public void setBackgroundRepeat(String value) { props.put("backgroundRepeat", value); }
    public String getBorderTopStyle() { return (String) props.get("borderTopStyle"); }
    public void setBorderTopStyle(String value) { props.put("borderTopStyle", value); }
    public String getMarginTop() { return (String) props.get("marginTop"); }
    public void setMarginTop(String value) { props.put("marginTop", value); }
    public String getFontVariant() { return (String) props.get("fontVariant"); }
    public void setFontVariant(String value) { props.put("fontVariant", value); }
    public String getListStylePosition() { return (String) props.get("listStylePosition"); }
    public void setListStylePosition(String value) { props.put("listStylePosition", value); }
    public String getBackgroundPositionX() { return (String) props.get("backgroundPositionX"); }
    public void setBackgroundPositionX(String value) { props.put("backgroundPositionX", value); }
    public String getLineHeight() { return (String) props.get("lineHeight"); }
    public void setLineHeight(String value) { props.put("lineHeight", value); }
    public String getScrollbarHighlightColor() { return (String) props.get("scrollbarHighlightColor"); }
    public void setScrollbarHighlightColor(String value) { props.put("scrollbarHighlightColor", value); }
    public String getOverflowX() { return (String) props.get("overflowX"); }
    public void setOverflowX(String value) { props.put("overflowX", value); }
    public String getPaddingLeft() { return (String) props.get("paddingLeft"); }
    public void setPaddingLeft(String value) { props.put("paddingLeft", value); }
    public String getBorderLeftWidth() { return (String) props.get("borderLeftWidth"); }
    public void setBorderLeftWidth(String value) { props.put("borderLeftWidth", value); }
    public String getPadding() { return (String) props.get("padding"); }
    public void setPadding(String value) { props.put("padding", value); }
    public String getListStyleType() { return (String) props.get("listStyleType"); }
    public void setListStyleType(String value) { props.put("listStyleType", value); }
    public String getBorderLeftColor() { return (String) props.get("borderLeftColor"); }
    public void setBorderLeftColor(String value) { props.put("borderLeftColor", value); }
    public String getDisplay() { return (String) props.get("display"); }
    public void setDisplay(String value) { props.put("display", value); }
    public String getTextDecorationLineThrough() { return (String) props.get("textDecorationLineThrough"); }
    public void setTextDecorationLineThrough(String value) { props.put("textDecorationLineThrough", value); }
    public String getMarginBottom() { return (String) props.get("marginBottom"); }
    public void setMarginBottom(String value) { props.put("marginBottom", value); }
    public String getTextKashidaSpace() { return (String) props.get("textKashidaSpace"); }
    public void setTextKashidaSpace(String value) { props.put("textKashidaSpace", value); }
    public String getBorderCollapse() { return (String) props.get("borderCollapse"); }
    public void setBorderCollapse(String value) { props.put("borderCollapse", value); }
    public String getTextDecorationBlink() { return (String) props.get("textDecorationBlink"); }
    public void setTextDecorationBlink(String value) { props.put("textDecorationBlink", value); }
    public String getScrollbarFaceColor() { return (String) props.get("scrollbarFaceColor"); }
    public void setScrollbarFaceColor(String value) { props.put("scrollbarFaceColor", value); }
    public String getBackgroundAttachment() { return (String) props.get("backgroundAttachment"); }
    public void setBackgroundAttachment(String value) { props.put("backgroundAttachment", value); }
    public String getBorderRightStyle() { return (String) props.get("borderRightStyle"); }
    public void setBorderRightStyle(String value) { props.put("borderRightStyle", value); }
    public String getFontStyle() { return (String) props.get("fontStyle"); }
    public void setFontStyle(String value) { props.put("fontStyle", value); }
    public String getTextUnderlinePosition() { return (String) props.get("textUnderlinePosition"); }
    public void setTextUnderlinePosition(String value) { props.put("textUnderlinePosition", value); }
    public String getTextIndent() { return (String) props.get("textIndent"); }
    public void setTextIndent(String value) { props.put("textIndent", value); }
    public String getTextDecorationOverline() { return (String) props.get("textDecorationOverline"); }
    public void setTextDecorationOverline(String value) { props.put("textDecorationOverline", value); }
    public String getLayoutGridMode() { return (String) props.get("layoutGridMode"); }
    public void setLayoutGridMode(String value) { props.put("layoutGridMode", value); }
    public String getRight() { return (String) props.get("right"); }
    public void setRight(String value) { props.put("right", value); }
    public String getPageBreakAfter() { return (String) props.get("pageBreakAfter"); }
    public void setPageBreakAfter(String value) { props.put("pageBreakAfter", value); }
    public String getBackground() { return (String) props.get("background"); }
    public void setBackground(String value) { props.put("background", value); }
    public String getFilter() { return (String) props.get("filter"); }
    public void setFilter(String value) { props.put("filter", value); }
    public String getBorderColor() { return (String) props.get("borderColor"); }
    public void setBorderColor(String value) { props.put("borderColor", value); }
    public String getPosWidth() { return (String) props.get("posWidth"); }
    public void setPosWidth(String value) { props.put("posWidth", value); }
    public String getLeft() { return (String) props.get("left"); }
    public void setLeft(String value) { props.put("left", value); }
    public String getMinHeight() { return (String) props.get("minHeight"); }
    public void setMinHeight(String value) { props.put("minHeight", value); }
    public String getAccelerator() { return (String) props.get("accelerator"); }
    public void setAccelerator(String value) { props.put("accelerator", value); }
    public String getRubyOverhang() { return (String) props.get("rubyOverhang"); }
    public void setRubyOverhang(String value) { props.put("rubyOverhang", value); }
    public String getLayoutGrid() { return (String) props.get("layoutGrid"); }
    public void setLayoutGrid(String value) { props.put("layoutGrid", value); }
    public String getVisibility() { return (String) props.get("visibility"); }
    public void setVisibility(String value) { props.put("visibility", value); }
    public String getVerticalAlign() { return (String) props.get("verticalAlign"); }
    public void setVerticalAlign(String value) { props.put("verticalAlign", value); }
    public String getBorderBottomWidth() { return (String) props.get("borderBottomWidth"); }
    public void setBorderBottomWidth(String value) { props.put("borderBottomWidth", value); }
    public String getScrollbarShadowColor() { return (String) props.get("scrollbarShadowColor"); }
    public void setScrollbarShadowColor(String value) { props.put("scrollbarShadowColor", value); }
    public String getTextTransform() { return (String) props.get("textTransform"); }
    public void setTextTransform(String value) { props.put("textTransform", value); }
    public String getLineBreak() { return (String) props.get("lineBreak"); }
    public void setLineBreak(String value) { props.put("lineBreak", value); }
    public String getScrollbarArrowColor() { return (String) props.get("scrollbarArrowColor"); }
    public void setScrollbarArrowColor(String value) { props.put("scrollbarArrowColor", value); }
    public String getMargin() { return (String) props.get("margin"); }
    public void setMargin(String value) { props.put("margin", value); }
    public String getBorderBottomColor() { return (String) props.get("borderBottomColor"); }
    public void setBorderBottomColor(String value) { props.put("borderBottomColor", value); }
    public String getBorderTopWidth() { return (String) props.get("borderTopWidth"); }
    public void setBorderTopWidth(String value) { props.put("borderTopWidth", value); }
    public String getBehavior() { return (String) props.get("behavior"); }
    public String getLetterSpacing() { return (String) props.get("letterSpacing"); }
    public void setLetterSpacing(String value) { props.put("letterSpacing", value); }
    public String getLayoutFlow() { return (String) props.get("layoutFlow"); }
    public void setLayoutFlow(String value) { props.put("layoutFlow", value); }
    public String getFont() { return (String) props.get("font"); }
    public void setFont(String value) { props.put("font", value); }
    public String getBorderTopColor() { return (String) props.get("borderTopColor"); }
    public void setBorderTopColor(String value) { props.put("borderTopColor", value); }
    public String getPaddingBottom() { return (String) props.get("paddingBottom"); }
    public void setPaddingBottom(String value) { props.put("paddingBottom", value); }
    public String getWhiteSpace() { return (String) props.get("whiteSpace"); }
    public void setWhiteSpace(String value) { props.put("whiteSpace", value); }
    public String getOverflow() { return (String) props.get("overflow"); }
    public void setOverflow(String value) { props.put("overflow", value); }
    public String getBorderBottomStyle() { return (String) props.get("borderBottomStyle"); }
    public void setBorderBottomStyle(String value) { props.put("borderBottomStyle", value); }
    public String getWidth() { return (String) props.get("width"); }
    public void setWidth(String value) { props.put("width", value); }
    public String getClip() { return (String) props.get("clip"); }
    public void setClip(String value) { props.put("clip", value); }
    public String getCursor() { return (String) props.get("cursor"); }
    public void setCursor(String value) { props.put("cursor", value); }
    public String getFontSize() { return (String) props.get("fontSize"); }
    public void setFontSize(String value) { props.put("fontSize", value); }
    public String getImeMode() { return (String) props.get("imeMode"); }
    public void setImeMode(String value) { props.put("imeMode", value); }
    public String getBackgroundPosition() { return (String) props.get("backgroundPosition"); }
    public void setBackgroundPosition(String value) { props.put("backgroundPosition", value); }
    public String getColor() { return (String) props.get("color"); }
    public void setColor(String value) { props.put("color", value); }
    public String getPaddingRight() { return (String) props.get("paddingRight"); }
    public void setPaddingRight(String value) { props.put("paddingRight", value); }
    public String getTextAutospace() { return (String) props.get("textAutospace"); }
    public void setTextAutospace(String value) { props.put("textAutospace", value); }
    public String getPageBreakBefore() { return (String) props.get("pageBreakBefore"); }
    public void setPageBreakBefore(String value) { props.put("pageBreakBefore", value); }
    public String getDirection() { return (String) props.get("direction"); }
    public void setDirection(String value) { props.put("direction", value); }
    public String getBottom() { return (String) props.get("bottom"); }
    public void setBottom(String value) { props.put("bottom", value); }
    public String getFontFamily() { return (String) props.get("fontFamily"); }
    public void setFontFamily(String value) { props.put("fontFamily", value); }
    public String getUnicodeBidi() { return (String) props.get("unicodeBidi"); }
    public void setUnicodeBidi(String value) { props.put("unicodeBidi", value); }
    public String getPosHeight() { return (String) props.get("posHeight"); }
    public void setPosHeight(String value) { props.put("posHeight", value); }
    public String getPosBottom() { return (String) props.get("posBottom"); }
    public void setPosBottom(String value) { props.put("posBottom", value); }
    public String getBorderRightColor() { return (String) props.get("borderRightColor"); }
    public void setBorderRightColor(String value) { props.put("borderRightColor", value); }
    public String getStyleFloat() { return (String) props.get("styleFloat"); }
    public void setStyleFloat(String value) { props.put("styleFloat", value); }
    public String getTextJustify() { return (String) props.get("textJustify"); }
    public void setTextJustify(String value) { props.put("textJustify", value); }
    public String getBackgroundColor() { return (String) props.get("backgroundColor"); }
    public void setBackgroundColor(String value) { props.put("backgroundColor", value); }
    public String getPosTop() { return (String) props.get("posTop"); }
    public void setPosTop(String value) { props.put("posTop", value); }
    public String getzIndex() { return (String) props.get("zIndex"); }
    public void setzIndex(String value) { props.put("zIndex", value); }
    public String getBorderLeftStyle() { return (String) props.get("borderLeftStyle"); }
    public void setBorderLeftStyle(String value) { props.put("borderLeftStyle", value); }
    public String getZoom() { return (String) props.get("zoom"); }
    public void setZoom(String value) { props.put("zoom", value); }
    public String getListStyleImage() { return (String) props.get("listStyleImage"); }
    public void setListStyleImage(String value) { props.put("listStyleImage", value); }
    public String getWordSpacing() { return (String) props.get("wordSpacing"); }
    public void setWordSpacing(String value) { props.put("wordSpacing", value); }
    public String getTextDecoration() { return (String) props.get("textDecoration"); }
    public void setTextDecoration(String value) { props.put("textDecoration", value); }
    public String getBorderBottom() { return (String) props.get("borderBottom"); }
    public void setBorderBottom(String value) { props.put("borderBottom", value); }
    public String getLayoutGridChar() { return (String) props.get("layoutGridChar"); }
    public void setLayoutGridChar(String value) { props.put("layoutGridChar", value); }
    public String getTableLayout() { return (String) props.get("tableLayout"); }
    public void setTableLayout(String value) { props.put("tableLayout", value); }
    public String getBorder() { return (String) props.get("border"); }
    public void setBorder(String value) { props.put("border", value); }
    public String getTextAlign() { return (String) props.get("textAlign"); }
    public void setTextAlign(String value) { props.put("textAlign", value); }
    public String getBackgroundPositionY() { return (String) props.get("backgroundPositionY"); }
    public void setBackgroundPositionY(String value) { props.put("backgroundPositionY", value); }
    public String getBackgroundImage() { return (String) props.get("backgroundImage"); }
    public void setBackgroundImage(String value) { props.put("backgroundImage", value); }
    public String getBorderWidth() { return (String) props.get("borderWidth"); }
    public void setBorderWidth(String value) { props.put("borderWidth", value); }
    public String getBorderTop() { return (String) props.get("borderTop"); }
    public void setBorderTop(String value) { props.put("borderTop", value); }
    public String getTextJustifyTrim() { return (String) props.get("textJustifyTrim"); }
    public void setTextJustifyTrim(String value) { props.put("textJustifyTrim", value); }
    public String getScrollbar3dLightColor() { return (String) props.get("scrollbar3dLightColor"); }
    public void setScrollbar3dLightColor(String value) { props.put("scrollbar3dLightColor", value); }
    public String getFontWeight() { return (String) props.get("fontWeight"); }
    public void setFontWeight(String value) { props.put("fontWeight", value); }
    public String getScrollbarDarkShadowColor() { return (String) props.get("scrollbarDarkShadowColor"); }
    public void setScrollbarDarkShadowColor(String value) { props.put("scrollbarDarkShadowColor", value); }
    public String getTextAlignLast() { return (String) props.get("textAlignLast"); }
    public void setTextAlignLast(String value) { props.put("textAlignLast", value); }
    public String getPosLeft() { return (String) props.get("posLeft"); }
    public void setPosLeft(String value) { props.put("posLeft", value); }
    public String getBorderRightWidth() { return (String) props.get("borderRightWidth"); }
    public void setBorderRightWidth(String value) { props.put("borderRightWidth", value); }
    public String getPaddingTop() { return (String) props.get("paddingTop"); }
    public void setPaddingTop(String value) { props.put("paddingTop", value); }
    public String getWordBreak() { return (String) props.get("wordBreak"); }
    public void setWordBreak(String value) { props.put("wordBreak", value); }
    public String getTextOverflow() { return (String) props.get("textOverflow"); }
    public void setTextOverflow(String value) { props.put("textOverflow", value); }
    public String getRubyPosition() { return (String) props.get("rubyPosition"); }
    public void setRubyPosition(String value) { props.put("rubyPosition", value); }
    public String getBorderStyle() { return (String) props.get("borderStyle"); }
    public void setBorderStyle(String value) { props.put("borderStyle", value); }
    public String getBorderRight() { return (String) props.get("borderRight"); }
    public void setBorderRight(String value) { props.put("borderRight", value); }
    public String getWordWrap() { return (String) props.get("wordWrap"); }
    public void setWordWrap(String value) { props.put("wordWrap", value); }
    public String getPosition() { return (String) props.get("position"); }
    public void setPosition(String value) { props.put("position", value); }
    public String getOverflowY() { return (String) props.get("overflowY"); }
    public void setOverflowY(String value) { props.put("overflowY", value); }
    public String getTextDecorationUnderline() { return (String) props.get("textDecorationUnderline"); }
    public void setTextDecorationUnderline(String value) { props.put("textDecorationUnderline", value); }
    public String getLayoutGridLine() { return (String) props.get("layoutGridLine"); }
    public void setLayoutGridLine(String value) { props.put("layoutGridLine", value); }
    public String getTop() { return (String) props.get("top"); }
    public void setTop(String value) { props.put("top", value); }
    public String getTextDecorationNone() { return (String) props.get("textDecorationNone"); }
    public void setTextDecorationNone(String value) { props.put("textDecorationNone", value); }
    public String getWritingMode() { return (String) props.get("writingMode"); }
    public void setWritingMode(String value) { props.put("writingMode", value); }
    public String getHeight() { return (String) props.get("height"); }
    public void setHeight(String value) { props.put("height", value); }
    public String getScrollbarTrackColor() { return (String) props.get("scrollbarTrackColor"); }
    public void setScrollbarTrackColor(String value) { props.put("scrollbarTrackColor", value); }
    public String getListStyle() { return (String) props.get("listStyle"); }
    public void setListStyle(String value) { props.put("listStyle", value); }
    public String getScrollbarBaseColor() { return (String) props.get("scrollbarBaseColor"); }
    public void setScrollbarBaseColor(String value) { props.put("scrollbarBaseColor", value); }
    public String getMarginRight() { return (String) props.get("marginRight"); }
    public void setMarginRight(String value) { props.put("marginRight", value); }
    public String getMarginLeft() { return (String) props.get("marginLeft"); }
    public void setMarginLeft(String value) { props.put("marginLeft", value); }
    public String getLayoutGridType() { return (String) props.get("layoutGridType"); }
    public void setLayoutGridType(String value) { props.put("layoutGridType", value); }
    public String getTextKashida() { return (String) props.get("textKashida"); }
    public void setTextKashida(String value) { props.put("textKashida", value); }
    public String getRubyAlign() { return (String) props.get("rubyAlign"); }
    public void setRubyAlign(String value) { props.put("rubyAlign", value); }
    public String getBorderLeft() { return (String) props.get("borderLeft"); }
    public void setBorderLeft(String value) { props.put("borderLeft", value); }



    @Override
    public String toString() {
        return props.toString();
    }
}
