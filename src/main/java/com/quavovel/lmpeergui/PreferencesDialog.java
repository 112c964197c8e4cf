/*
 * Preferences window for the user name, machine name, performance slider and a show-at-startup
 * option, backed by the kernel's machine and user info maps. The constructor builds the layout,
 * copies stored values into the fields and validates them silently. It then polls until
 * prefsAreValid turns true, showing the window and the error box again whenever it is hidden.
 * Validation fills the shared errorPanel, which displayErrors presents inside a message dialog. A
 * Save handled in actionPerformed writes the fields back, may restart the kernel when the user
 * name changes, and is what ends the constructor's wait.
 */
package com.quavovel.lmpeergui;

import com.quavovel.common.Globals;
import com.quavovel.common.state.MachineInfo;
import com.quavovel.common.state.UserInfo;
import com.quavovel.common.util.Utils;
import com.quavovel.kernel.GUIUtils;
import com.quavovel.kernel.Kernel;
import com.quavovel.kernel.KernelUtils;
import com.quavovel.kernel.PreferencesDialogBase;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.Dictionary;
import java.util.Hashtable;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

import org.apache.log4j.Logger;

public class PreferencesDialog extends PreferencesDialogBase implements WindowListener, ActionListener {
    
	static Logger logger = Logger.getLogger(PreferencesDialog.class.getName());

    private Frame my_frame;
    private LMPeerGUI peerGUI;
    private JSlider pauseSlider;
    private MachineInfo myMachineInfo = null;
    private UserInfo myUserInfo = null;
    /**
     * Set by checkState, by a successful Save and by requestLoginInformation; the constructor
     * keeps polling until it is true.
     */
    private boolean prefsAreValid = false;
    /**
     * Holds the user-name error label built by userNameInvalid, not the caption label made in the
     * constructor.
     */
    private JLabel userNameLabel = null;
    /**
     * Error label for the machine name, created on the first failure and reused afterwards.
     */
    private JLabel machineLabel = null;
    private Font errorFont = new Font("sansserif", Font.BOLD, 12);
    private JPanel errorPanel = null;
    private JTextField userNameField = null;
    private JTextField machineNameField = null;
    private JButton userNameModifyButton = null;
    private JCheckBox showGUICheckBox;

	private JButton saveButton;

	private JButton cancelButton;
	
	/**
	 * Set by the Modify button; it tells savePreferences to shut down and restart the kernel
	 * around a user name change, and it is cleared after that save.
	 */
	private boolean rebootOnSave = false;

    
    public PreferencesDialog(Frame parent) {
        super(parent, "Preferences");
        logger.debug("Initializing Prefs");
        // Parent component for the error message dialogs shown by displayErrors.
        my_frame = (Frame) getFocusOwner();
        addWindowListener(this);
        // savePreferences reaches the account status panel through LMPeerGUI, so the parent must
        // be one; the cast fails otherwise.
        assert (parent instanceof LMPeerGUI);
        peerGUI = (LMPeerGUI) parent;
        errorPanel = new JPanel();        
        errorPanel.setLayout(new BoxLayout(errorPanel,BoxLayout.Y_AXIS));
        
        JPanel userNamePanel = new JPanel(new FlowLayout());
        JLabel userNameLabel = new JLabel("User Name");
        userNameLabel.setForeground(Color.black);
        userNameField = new JTextField(23);
        userNameLabel.setLabelFor(userNameField);
        userNameLabel.setDisplayedMnemonic('U');
        userNamePanel.add(userNameLabel);
        userNamePanel.add(userNameField);
        userNameModifyButton = new JButton("Modify");
        userNameModifyButton.addActionListener(this);
        userNamePanel.add(userNameModifyButton);
        
        JPanel machineNamePanel = new JPanel();
        JLabel machineNameLabel = new JLabel("Machine Name");
        machineNameLabel.setForeground(Color.black);
        machineNameField = new JTextField(28);
        machineNameLabel.setLabelFor(machineNameField);
        machineNameLabel.setDisplayedMnemonic('M');
        machineNamePanel.add(machineNameLabel);
        machineNamePanel.add(machineNameField);
        
        // Performance manager slider
        JPanel pauseSliderPanelWrapper = new JPanel();
        JPanel pauseSliderPanel = new JPanel();
        TitledBorder sliderTitle = BorderFactory.createTitledBorder("Performance Manager");
        sliderTitle.setTitleColor(Color.black);
        pauseSliderPanelWrapper.setBorder(sliderTitle);
        // Range is 0 to 5; the initial pause time is replaced below by the stored usage threshold.
        pauseSlider = new JSlider(JSlider.HORIZONTAL, 0, 5, Globals.getPauseTime());

        Dictionary<Integer, JLabel> labels = new Hashtable<Integer, JLabel>();
        JLabel minLabel = new JLabel("Min");
        JLabel maxLabel = new JLabel("Max");
        minLabel.setForeground(Color.black);
        maxLabel.setForeground(Color.black);
        // setInverted puts the larger value on the left, so 5 carries the Min label and 0 the Max
        // label.
        labels.put(Integer.valueOf(5), minLabel);
        labels.put(Integer.valueOf(0), maxLabel);
        pauseSlider.setLabelTable(labels);
        pauseSlider.setPaintLabels(true);
        pauseSlider.setMinorTickSpacing(1);
        pauseSlider.setMajorTickSpacing(1);
        pauseSlider.setSnapToTicks(true);
        pauseSlider.setInverted(true);
        int thresh = 0;
        // A missing or non-numeric usage_threshold makes parseInt throw NumberFormatException; the
        // slider then starts at 0, the Max end, and "0" is written back so later reads parse.
        try {
        	thresh = Integer.parseInt(Kernel.getInstance().getMachineInfo().get("usage_threshold"));
        } catch (NumberFormatException e) {
        	logger.error("Threshold in machine info is not a number.");
            // Set the value
        	Kernel.getInstance().getMachineInfo().put("usage_threshold", Integer.toString(thresh));
        }
        pauseSlider.setValue(thresh);        
        pauseSliderPanel.add(pauseSlider);
        
        pauseSliderPanelWrapper.add(pauseSliderPanel);
        
        JPanel sliderInfoPanelWrapper = new JPanel(new GridLayout(2,1,0,1));
        JPanel sliderInfoPanelMin = new JPanel(new GridLayout(2,1,0,-5));
        JPanel sliderInfoPanelMax = new JPanel(new GridLayout(2,1,0,-5));
        JLabel[] sliderInfo = new JLabel[4];
        Font notificationFont =  new Font("sansserif", Font.ITALIC, 11);
        for (int i = 0; i < sliderInfo.length; i++) {
            sliderInfo[i] = new JLabel();
            sliderInfo[i].setFont(notificationFont);
        }

        sliderInfo[0].setText("\"Min\" reduces the amount of work your");
        sliderInfo[1].setText("PC performs (best for dialup users).");
        sliderInfo[2].setText("Select \"Max\" to process the most work");
        sliderInfo[3].setText("(best for broadband users).");
        sliderInfoPanelMin.add(sliderInfo[0]);
        sliderInfoPanelMin.add(sliderInfo[1]);
        sliderInfoPanelMax.add(sliderInfo[2]);
        sliderInfoPanelMax.add(sliderInfo[3]);
        sliderInfoPanelWrapper.add(sliderInfoPanelMin);
        sliderInfoPanelWrapper.add(sliderInfoPanelMax);
        pauseSliderPanelWrapper.add(sliderInfoPanelWrapper );
        
        // Settings panel
        JPanel settingsPanel = new JPanel(new BorderLayout());
        TitledBorder settingsTitle = BorderFactory.createTitledBorder("Misc options");
        settingsTitle.setTitleColor(Color.black);
        settingsPanel.setBorder(settingsTitle);
        
        boolean showGUI = false;
        try {
        	String showGUIStr = Kernel.getInstance().getMachineInfo().get("show_gui");
        	// An absent show_gui key defaults to showing the window; other text goes through
        	// Boolean.valueOf, so only "true" in any case gives true, and an exception leaves it
        	// false.
        	showGUI = showGUIStr == null ? true : Boolean.valueOf(showGUIStr);
        } catch (Exception e) {
        	logger.error("Error reading show gui boolean: " + e.getMessage());
        }
        showGUICheckBox = new JCheckBox("Launch PEER window  at startup.", showGUI);
        showGUICheckBox.addActionListener(this);
        showGUICheckBox.setToolTipText("Check this box to enable automatic display of the PEER on startup");
        settingsPanel.add(showGUICheckBox);
        
        JLabel warning = new JLabel("* Note: Inaccurate information may prevent you from maximizing your earnings.");
        warning.setForeground(Color.black);
        warning.setFont(GUIUtils.getStatsFont());
       
        JPanel warningPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
        warningPanel.add(warning);
        
        
        
        
        // Save / cancel button panel
        JPanel saveCanelButtonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
        saveButton = new JButton("Save");
        saveButton.addActionListener(this);
        saveButton.setToolTipText("Click this button to save your preferences");
        // The spacer and Cancel button are added only after the wait loop below, so during first
        // setup the user can only Save.
        JLabel saveCancelSpacer = new JLabel("     ");
        cancelButton = new JButton("Cancel");
        cancelButton.addActionListener(this);
        cancelButton.setToolTipText("Click this button to cancel your new settings");
        saveCanelButtonPanel.add(saveButton);
        
        
        // Wrap it up
        JPanel dialogPane = new JPanel();
        dialogPane.setLayout(new BoxLayout(dialogPane,BoxLayout.Y_AXIS));
        dialogPane.add(userNamePanel);
        dialogPane.add(machineNamePanel);
        dialogPane.add(pauseSliderPanelWrapper);
        dialogPane.add(settingsPanel);
        dialogPane.add(warningPanel);
        dialogPane.add(saveCanelButtonPanel);
        
		// Both fields are still null at this point, so they are loaded from the kernel here;
		// populateFromMachineInfo dereferences both and needs them present.
		if (myMachineInfo == null) {
			myMachineInfo = Kernel.getInstance().getMachineInfo();
		}
		if (myUserInfo == null) {
			myUserInfo = Kernel.getInstance().getUserInfo();
		}
		if (myMachineInfo == null || myUserInfo == null) {
			logger.fatal("*** THIS IS REALLY BAD: " + myMachineInfo + "+" +
			    myUserInfo);

		}
        populateFromMachineInfo();
        
        if (Globals.getOS().equals("Linux")) {
            setResizable(true);
        } else {
        	setResizable(false);
        }
    	setContentPane(dialogPane);
    	
        pack();
        // Validates without the message box so errorPanel is filled and prefsAreValid reflects the
        // stored values; if both names are already present, the wait below is skipped.
        checkState(false);
        setLocationRelativeTo(null);
        logger.info("prefs are valid=="+prefsAreValid);
        if (!prefsAreValid) {
            // Keep the dialog up until valid preferences have been saved
            setVisible(true);
        }
        // Holds construction until a Save succeeds: every 500 ms it checks whether the dialog has
        // been hidden, and if so shows it again along with the current errors. An interrupt is
        // ignored and polling continues.
        while (!prefsAreValid) {
        	if (!isVisible()) {
        	    logger.info("prefs are valid2=="+prefsAreValid);
        		setVisible(true);
        		displayErrors();
        	}
            try {
                Thread.sleep(500);
            } catch (InterruptedException ie) {};
        }
        
        // The cancel button is only added once the preferences are valid
        saveCanelButtonPanel.add(saveCancelSpacer);
        saveCanelButtonPanel.add(cancelButton);
    }

    private JPanel create2ColPane(String description, JRadioButton[] radioButtons) {
        // With 5 buttons numPerColumn is 2, so the rows hold buttons 0 and 2, then 1 and 3, then a
        // blank label and button 4, which puts an odd last button in the right column.
        final int numPerColumn = radioButtons.length / 2;

        JPanel grid = new JPanel();
        grid.setLayout(new GridLayout(0,2));

        for (int i = 0; i < numPerColumn; i++) {
            grid.add(radioButtons[i]);
            grid.add(radioButtons[i+numPerColumn]);
        }
        if ((radioButtons.length % 2) != 0) {
            grid.add(new JLabel());
            grid.add(radioButtons[radioButtons.length-1]);
        }

        TitledBorder networkSelectionBorder = BorderFactory.createTitledBorder(description);
        networkSelectionBorder.setTitleColor(Color.black);
        grid.setBorder(networkSelectionBorder);
        JPanel wrapper = new JPanel(new FlowLayout(FlowLayout.CENTER));
        wrapper.add(grid);
        return wrapper;
    }

    //Cancel button hit, reset to last saved state.
    private void cancelAction() {
        logger.debug("resetting preferences state from machine info");
        // Reloads the names from stored info, discarding edits to fields whose stored value is
        // non-empty; fields with no stored value keep the typed text, and the slider and checkbox
        // are not reset. The dialog stays open while preferences are invalid.
        populateFromMachineInfo();
        if (prefsAreValid) {
            setVisible(false);
        }
    }

    /** noop */
    public void windowOpened(WindowEvent b) {}

    /** noop */
    public void windowIconified(WindowEvent b) {}

    /** noop */
    public void windowDeiconified(WindowEvent b) {}

    /** noop */
    public void windowDeactivated(WindowEvent b) {}

    /** Closing the window acts like cancel */
    public void windowClosing(WindowEvent b) {cancelAction();}

    /** noop */
    public void windowClosed(WindowEvent b) {}

    /** noop */
    public void windowActivated(WindowEvent b) {}

    /**
     * Set the state of GUI objects to represent the current state of the
     * machine and user info.  Does *not* pull data from the fields.
     */
    private void populateFromMachineInfo() {
        logger.debug("We are populating");
        boolean zipEnabled = false;
        String temp;
        // Copies legacy user-info country and zip into machine-info keys when the machine-side key
        // is absent; nothing here reads them back into the dialog.
        temp = myMachineInfo.get("country_alpha");
        if (temp == null) {
            // migrate the value from the user info
            temp = myUserInfo.get("country");
            if (temp != null) {
                myMachineInfo.put("country_alpha", temp);
            }
        }
        temp = myUserInfo.get("login");
        // An empty login leaves the field editable, while a stored one is shown and locked;
        // setVisible later resets the enabled state from authentication.
        if (temp == null || temp.length() == 0) {
            userNameField.setEnabled(true);
        } else {
            logger.debug("setting username to " + temp);
            userNameField.setText(temp);
            userNameField.setEnabled(false);
        }
        temp = myMachineInfo.get("postal_code");
        if (temp == null) {
            temp = myUserInfo.get("zip");
            if (temp != null) {
                myMachineInfo.put("postal_code", temp);
            }
        }
        temp = myMachineInfo.get("machineName");
        if (temp == null || temp.length() == 0) {
        	machineNameField.setEnabled(true);
            logger.debug("MN Field enabled");
        } else {
            logger.debug("resetting machine name to " + temp);
        	machineNameField.setText(temp);
        	machineNameField.setEnabled(false);
            logger.debug("MN Field disabled -- " + temp);
        }
}

    private boolean isValidMachineName() {
		String name = machineNameField.getText();
		if (name.length() < 1) {
			machineNameInvalid(null);
			return false;
		}
		// The characters are tested in this order and the first one found is reported; for example
		// "my pc/1" reports the space, not the slash.
		char badchars[] = new char[]{'\n','\r','\t',' ','<','>','/'};
		for (int i = 0, n = badchars.length; i < n; i++) {
			if (name.indexOf(badchars[i]) != -1) {
				machineNameInvalid(new Character(badchars[i]).toString());
				return false;
			}
		}
		return true;
    }
    
    private void machineNameInvalid(String illegalChar) {
		if (machineLabel == null) {
			machineLabel = new JLabel();
			GUIUtils.buildJLabel(machineLabel, errorFont, GUIUtils.panelBackground, GUIUtils.panelBackground);
		}
		
		if (illegalChar != null) {
		    machineLabel.setText("-You must create a name for your machine. " +
	                    "It cannot contain \"" + illegalChar + "\" as part of the name.");
		} else {
		    machineLabel.setText("-You must create a name for your machine.");
		}
		
        // isValidState clears errorPanel before each round, so this label is added at most once
        // per validation.
        errorPanel.add(machineLabel);
    }
    
    private boolean isValidUserName() {
    	String name = userNameField.getText();
    	// Only emptiness is checked, so a name made only of whitespace passes.
    	if (name.length() < 1) {
    		userNameInvalid();
    		return false;
    	}
    	return true;
        }

    /**
     * Every show or hide resets the user-name controls: authenticated users get a locked field
     * with Modify enabled, and others get an editable field with Modify disabled. This overrides
     * the enabling done in populateFromMachineInfo and userNameInvalid.
     */
    public void setVisible(boolean arg0) {
        if (KernelUtils.isAuthenticated()) {
            userNameModifyButton.setEnabled(true);
            userNameField.setEnabled(false);
        } else {
            userNameModifyButton.setEnabled(false);
        	userNameField.setEnabled(true);
        }
        super.setVisible(arg0);
    }
    

    public void requestLoginInformation() {
        logger.info("Prompting for login information.");
        // Clears earlier errors and the name, queues the user-name error, and shows the message
        // box before showing the dialog modally. Resetting prefsAreValid does not re-enter the
        // constructor's wait loop, which has already finished.
        errorPanel.removeAll();
        userNameField.setText("");
        userNameInvalid();
        prefsAreValid = false;
        displayErrors();
        setModal(true);
        setVisible(true);
        
    }
    
    private void userNameInvalid() {
    	// A new label is built on every call, unlike the reused machine label.
    	userNameLabel = new JLabel();
        GUIUtils.buildJLabel(userNameLabel, errorFont, GUIUtils.panelBackground, GUIUtils.panelBackground);
        userNameLabel.setText("Your username is not valid.");
        userNameField.setEnabled(true);
        errorPanel.add(userNameLabel);
    }

    private boolean isValidState(boolean disp) {
    	// Clearing first keeps errors from piling up between attempts, and both checks run every
    	// time so all problems are listed together.
    	errorPanel.removeAll();
        boolean returnValue = true;
        if (!isValidUserName()) {
            if  (returnValue) returnValue = false;
        }
        if (!isValidMachineName()) {
        	if (returnValue) returnValue = false;
        }
        if (disp) {
            if (!returnValue) {
                displayErrors();
	            }
	    }
        return returnValue;
    }

    /** disp if false will stash errors without displaying them */
    public void checkState(boolean disp) {
        prefsAreValid = isValidState(disp);
    }
    
    
	private void displayErrors() {
	    String intro = "The Nimbus PEER requires that you submit the following " + 
	    "information about your computer:\n\n";
	    String end = "\nPlease click \"ok\" " + 
	    	"and correct it in the Preferences window.\n";
	    String note = "* Note: Inaccurate information may impact your earnings.";
	    // disable this dialog while the message is shown
	    setEnabled(false);
	    // The message box stacks the strings and the errorPanel component in order;
	    // showMessageDialog blocks until dismissed, the dialog stays disabled meanwhile and is
	    // refocused afterwards.
	    JOptionPane.showMessageDialog(my_frame,
				  new Object[] {intro, errorPanel, end, note},
	  		"Nimbus PEER Information Required*", JOptionPane.ERROR_MESSAGE,
	  		GUIUtils.getImage("peer.gif"));
	   setEnabled(true);
	   setFocusable(true);
	   this.requestFocusInWindow();
	}
	
	
	
	/**
	 * Validates and stores the preferences.
	 *
	 * @return true if the preferences were valid and saved
	 */
	private boolean savePreferences() {

		// When validation fails, isValidState has already shown the error box.
		if (isValidState(true)) {
			if (machineNameField.isEnabled()) {
				machineNameField.setEnabled(false);
			}
			myMachineInfo.put("machineName", machineNameField.getText());
		    // Only a changed login triggers the reset: sysid becomes "-1", and the new name goes
		    // to the account status panel and the user info.
		    if (!Utils.safeEquals(myUserInfo.get("login"), userNameField.getText())) {
				logger.info("UserName modified, clearing sys id");
				// After Modify, the kernel is shut down before the maps change; once the new login
				// is stored, its state is saved and the kernel restarted.
				if (rebootOnSave) {
				   Kernel.getInstance().shutdown();
				}
				myMachineInfo.put("sysid", "-1");
		        peerGUI.getAccountStatusPanel().setUserName(userNameField.getText());
				myUserInfo.put("login", userNameField.getText());
				// Restart the kernel when the user name was modified
				if (rebootOnSave) {
				  Kernel.getInstance().saveState();
				  KernelUtils.restartKernel();
				}
			}
			
			// The flag covers a single save, and the field is locked again afterwards.
			if (rebootOnSave) {
				// Nuke this flag
				rebootOnSave = false;
				userNameField.setEnabled(false);
			}
			
			// Save slider state
			Kernel.getInstance().getMachineInfo().put("usage_threshold", Integer.toString(pauseSlider.getValue()));

			// Tell the kernel about our new values
			Kernel.getInstance().updateInfo();
			return true;
		} else {
			return false;
		}
	}
	
    /** Handle the button actions. */
    public void actionPerformed(ActionEvent e) {
        e.getActionCommand();
        Object source = e.getSource();
		if (source == saveButton) {
			if (savePreferences()) {
				// Marking valid here lets the constructor's wait loop finish and add the Cancel
				// button.
				prefsAreValid = true;
				logger.debug("Saved preferences");
				setVisible(false);
			} else {
			    logger.debug("Did NOT save preferences");
			}
		} else if (source == cancelButton) {
			cancelAction();
			if (prefsAreValid) {
				setVisible(false);
			}
        } else if (source == showGUICheckBox) {
            logger.warn("Setting show_gui to " + showGUICheckBox.isSelected());
        	// Written to machine info as soon as the box is toggled, so Cancel does not undo it.
        	Kernel.getInstance().getMachineInfo().put("show_gui", showGUICheckBox.isSelected() ? "true" : "false");
        } else if (source == userNameModifyButton) {
        	// Unlocks the field and arms the kernel restart for the next successful save.
        	rebootOnSave = true;
        	userNameField.setEnabled(true);
        }
    }

}
