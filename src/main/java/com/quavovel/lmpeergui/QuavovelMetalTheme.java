/*
 * Swing Metal theme that uses one shared application font for all six text-font roles. Its
 * constructor also puts the tooltip background, foreground and border colours into the global
 * UIManager defaults.
 */
package com.quavovel.lmpeergui;

import com.quavovel.kernel.GUIUtils;

import javax.swing.UIManager;
import javax.swing.border.LineBorder;
import javax.swing.plaf.FontUIResource;
import javax.swing.plaf.metal.DefaultMetalTheme;

public class QuavovelMetalTheme extends DefaultMetalTheme {

    private FontUIResource fontResource;

    
    public QuavovelMetalTheme() {
        super();
        // Wrapped once, so every getter returns the same instance; the UIManager entries below
        // take effect as soon as the theme is created, before it is installed.
        fontResource = new FontUIResource(GUIUtils.getDefaultFont());
        UIManager.put("ToolTip.background", GUIUtils.panelBackground);
        UIManager.put("ToolTip.foreground", GUIUtils.trimOrange);
        UIManager.put("ToolTip.border", new LineBorder(GUIUtils.trimOrange));

	}
    
    public FontUIResource getControlTextFont() {
        return fontResource;
    }
    
    public FontUIResource getMenuTextFont() {
        return fontResource;
    }
    
    public FontUIResource getSubTextFont() {
        return fontResource;
    }
    
    public FontUIResource getSystemTextFont() {
        return fontResource;
    }
    
    public FontUIResource getUserTextFont() {
        return fontResource;
    }
    
    public FontUIResource getWindowTitleFont() {
        return fontResource;
    }


}
