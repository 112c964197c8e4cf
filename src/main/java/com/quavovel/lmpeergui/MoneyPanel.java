/*
 * Shows the user's monthly earnings in a fixed-size bordered box under a header image. When the
 * account is inactive it shows a registration link instead. The constructor builds the inner box
 * with a placeholder label, and getMoneyPanel wraps that box with a new header on each call.
 * updateMoneyPanel records the state string, then routes to setEarnings or setInactive, and both
 * of those swap the box's single child. setEarnings also switches the header image and tooltip
 * between the Active and Pending variants, so the header must already exist when it runs.
 */
package com.quavovel.lmpeergui;

import com.quavovel.common.Parameters;
import com.quavovel.kernel.GUIUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.LineBorder;

import org.apache.log4j.Logger;

public class MoneyPanel {
	
    static Logger logger = Logger.getLogger(com.quavovel.lmpeergui.MoneyPanel.class.getName());
    
    private JPanel moneyPanel = null;
    private JLabel moneyHeader = null;
    private JLabel moneyLabel = null;
    /**
     * Last state passed to updateMoneyPanel; setEarnings reads it, so it must be set before
     * setEarnings is called directly.
     */
    private String userState = null;
    
    /** Creates a new instance of MoneyPanel */
    public MoneyPanel() {
        moneyPanel = new JPanel();
        moneyPanel.setAlignmentX(0.5f);
        moneyPanel.setAlignmentY(0.5f);
        moneyPanel.setBackground(GUIUtils.trimGreen);
        moneyPanel.setBorder(new LineBorder(GUIUtils.trimOrange));
        GUIUtils.setPermanentSize(moneyPanel, new Dimension(97, 40));
        moneyLabel = new JLabel("- -");
        moneyLabel.setFont(new Font("sansserif", Font.BOLD, 25));
        moneyLabel.setForeground(Color.black);
        moneyPanel.add(moneyLabel);
    }
    
    /**
     * Builds the money panel
     *
     * @return the panel with the money header and the money display
     */
    private JPanel buildMoneyPanel() {
        // Each call builds a new wrapper and header; adding moneyPanel moves it out of any earlier
        // wrapper, and moneyHeader then refers only to the newest header.
        JPanel moneyDispPanel = new JPanel(new BorderLayout());
        moneyHeader = new JLabel(GUIUtils.getImage("money_header_all.gif"));
        moneyDispPanel.add(moneyHeader, BorderLayout.NORTH);
        moneyDispPanel.add(moneyPanel);
        
        return moneyDispPanel;
    }
    
    /**
     * returns the main money panel
     *
     * @return a newly built money panel
     */
    public JPanel getMoneyPanel() {
        return buildMoneyPanel();
    }
    
    /**
     * updates the money panel
     *
     * @param state
     * @param money
     */
    public void updateMoneyPanel(String state, String money) {
        
        // store the current user state
        userState = state;

        // set the screen for money
        if (!userState.equals("Inactive")) {
            // Any state other than "Inactive" shows an amount, including states the tooltip rules
            // below ignore; state must be non-null or equals throws.
            setEarnings(money);
        }
        
        // set the screen for inactive users
        else if (userState.equals("Inactive")) {
            setInactive();
        }
        
        return;
    }
    
    
    
    /**
     * sets the earnings panel
     *
     * @param money
     */
    public void setEarnings(String money) {
        
        if (moneyLabel != null) {
            // Clearing first removes the inactive link pane if one is showing; the amount is
            // parsed after this, so a non-numeric money string throws NumberFormatException and
            // leaves the box empty.
            moneyPanel.removeAll();
            moneyLabel.setText(GUIUtils.getMoneyFormat().format(Double.parseDouble(money)));
            moneyPanel.add(moneyLabel);
            
            // set tool tip
            if (userState.equals("Active")) {
                moneyPanel.setToolTipText(Parameters.getInstance().getParam("kernel.panel.MoneyPanel.ActiveEarningsTip",
                                                                            "Your earnings for the current month."));
                // Compares the icon's string form with the file name so the image is reloaded only
                // when another header is showing; moneyHeader is null until getMoneyPanel has run.
                if (!moneyHeader.getIcon().toString().endsWith("money_header_all.gif")) {
                    moneyHeader.setIcon(GUIUtils.getImage("money_header_all.gif"));
                }
            }
            // Active and Pending are checked separately; any other state keeps whatever tooltip
            // and header were last set.
            if (userState.equals("Pending")) {
                moneyPanel.setToolTipText(Parameters.getInstance().getParam("kernel.panel.MoneyPanel.PotentialEarningsTip",
                                                                            "Your potential earnings for the current month."));
                if (!moneyHeader.getIcon().toString().endsWith("potentialMoney.gif")) {
                    moneyHeader.setIcon(GUIUtils.getImage("potentialMoney.gif"));
                }
            }
        }
        
        return;
    }
    
    /**
     * sets the inactive money panel
     */
    public void setInactive() {
        
        if (moneyLabel != null) {
            moneyPanel.removeAll();
            if (!moneyHeader.getIcon().toString().endsWith("money_header_all.gif")) {
                moneyHeader.setIcon(GUIUtils.getImage("money_header_all.gif"));
            }
            String tooltext = Parameters.getInstance().getParam("kernel.panel.MoneyPanel.InactiveTip",
                    "Please re-apply so we can review your application and change your Account Status.");
            logger.debug("Setting tooltip to " + tooltext);
            moneyPanel.setToolTipText(tooltext);
            // A new link pane is created on each call, taking the place of the amount label that
            // setEarnings adds back later.
            moneyPanel.add(new ImageLinkPane(moneyPanel,"registerLink.gif","http://www.registration.example/login.aspx",false));
        }
        
        return;
    }
}
