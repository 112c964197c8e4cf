/*
 * Read-only text pane that shows status and server messages in the panel background color with
 * white stats-font text. Null or empty messages are logged and ignored, so the previous text stays
 * on screen.
 */
package com.quavovel.lmpeergui;

import com.quavovel.kernel.GUIUtils;

import java.awt.Color;

import javax.swing.JTextPane;

import org.apache.log4j.Logger;

public class MessageArea extends JTextPane {
   static Logger  logger = Logger.getLogger(MessageArea.class.getName());

    public MessageArea(String initMessage) {
        super();
        setText(initMessage);
        setBackground(GUIUtils.panelBackground);
        setForeground(Color.white);
        setFont(GUIUtils.getStatsFont());
        setEditable(false);
        // Keeps clicks from taking focus away from other controls.
        setRequestFocusEnabled(false);
    }

    public void setMessage(String message) {
    	logger.debug("Got a message to set our message area to: "+ message);
    	if ((message == null) || (message.length() == 0)) {
    		logger.debug("*** Sent a null message to MessageArea:setMessage!!");
    	} else {
    		setText(message);

    	}
    }
}
