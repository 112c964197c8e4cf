/*
 * Collects shared Swing styling: fixed colours and fonts, a US-dollar currency formatter, and two
 * settable colours held in static fields. Also builds jar: URLs pointing at an images folder
 * inside a jar in the Globals extension directory, and loads ImageIcons from them. Every member is
 * static, so a colour changed through a setter is seen by every later caller.
 */
package com.quavovel.kernel;

import com.quavovel.common.Globals;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.NumberFormat;
import java.util.Locale;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;

/**
 * The class collects basic GUI (SWING) utils.
 */

public class GUIUtils {

	/**
	 * Blocks instantiation; the class is used only through its static members.
	 */
	private GUIUtils() {
	}

	/* Basic colors defined (guidelines) */
	public final static Color mainBackground = new Color(82, 82, 82);

	public final static Color panelBackground = Color.black;

	public final static Color trimOrange = new Color(255, 166, 74);

	public final static Color trimGreen = new Color(153, 204, 102);

	public final static Color trimGray = new Color(194, 194, 194);

	/**
	 * Decoded from a family-style-size string, so this is a plain font at 11 points.
	 */
	private final static Font defaultFont = Font.decode("sanserif-plain-11");

	public static Font getDefaultFont() {
		return defaultFont;
	}

	private final static Font statsFont = Font.decode("sanserif-plain-10");

	public static Font getStatsFont() {
		return statsFont;
	}

	private final static Font boldFont = Font.decode("sanserif-bold-12");

	public static Font getBoldFont() {
		return boldFont;
	}

	/**
	 * Pinned to the US locale whatever the default locale is, so 1234.5 formats as $1,234.50.
	 */
	private static NumberFormat moneyFormat = NumberFormat.getCurrencyInstance(new Locale("en", "US"));

	public static NumberFormat getMoneyFormat() {
		return moneyFormat;
	}

	private static Color staticColor = Color.black;

	public static Color getStaticColor() {
		return staticColor;
	}

	public static void setStaticColor(Color color) {
		staticColor = color;
	}

	private static Color dynamicColor = Color.blue;

	public static Color getDynamicColor() {
		return dynamicColor;
	}

	public static void setDynamicColor(Color color) {
		dynamicColor = color;
	}

	/**
	 * Returns null only when the built URL is malformed.
	 */
	public static synchronized ImageIcon getImageFromJar(String jarFile, String imageName) {
		String imageInJarUrlPath = getImageURL(jarFile, imageName);

		ImageIcon icon = null;
		try {
			icon = new ImageIcon(new URL(imageInJarUrlPath));
		} catch (MalformedURLException ex) {
		}
		return icon;

	}

	public static String getImageURL(String jarFile, String imageName) {
		// Example: with extension directory /ext, jar peergui.jar and image logo.gif, this gives
		// jar:file:/ext/peergui.jar!/images/logo.gif. The image name is appended as is, so it may
		// contain subfolders.
		return "jar:file:" + Globals.getExtDirectory() + "/" + jarFile + "!/images/" + imageName;
	}

	public static String getImageURL(String imageName) {
		return getImageURL("peergui.jar", imageName);
	}

	public static synchronized ImageIcon getImage(String imageName) {
		return getImageFromJar("peergui.jar", imageName);
	}

	/**
	 * Setting all four sizes pins the component, because layout managers that honour minimum,
	 * maximum or preferred size have no room to resize it. Setting the size alone would be
	 * replaced at the next layout.
	 */
	public static void setPermanentSize(JComponent component, Dimension size) {
		component.setSize(size);
		component.setPreferredSize(size);
		component.setMaximumSize(size);
		component.setMinimumSize(size);
	}

	public static void buildJLabel(JLabel label, Font font, Color front, Color back) {
		label.setFont(font);
		// The background shows only if the label is opaque, which a JLabel is not by default.
		label.setBackground(back);
		label.setForeground(front);
	}

}
