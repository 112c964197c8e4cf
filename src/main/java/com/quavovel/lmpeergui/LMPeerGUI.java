/*
 * Builds and drives the peer client's main window: a fixed-size frame whose grid holds a logo, a
 * links panel and a money panel in the left column, with an account status panel and an account
 * balance panel each spanning three rows beside it. The four content panels are static and created
 * at most once per JVM by initializeGUI, so every frame and outside caller shares them. The
 * constructor's build steps need that creation to happen first. The kernel pushes status changes,
 * console text and earnings data through the PeerGUI methods. A temporary message is later
 * replaced by the last server message that updateEarningsInfo stored.
 */
package com.quavovel.lmpeergui;

import com.quavovel.common.Globals;
import com.quavovel.common.Parameters;
import com.quavovel.common.state.EarningsInfo;
import com.quavovel.common.util.NetUtils;
import com.quavovel.kernel.GUIUtils;
import com.quavovel.kernel.Kernel;
import com.quavovel.kernel.PeerGUI;
import com.quavovel.kernel.PreferencesDialogBase;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Calendar;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.Timer;
import javax.swing.border.BevelBorder;
import javax.swing.plaf.metal.MetalLookAndFeel;

import org.apache.log4j.Logger;

public class LMPeerGUI extends JFrame
	implements PeerGUI {
    static Logger  logger = Logger.getLogger(LMPeerGUI.class.getName());
		
//	Top GUI items
	private final static String NAME = "Altavia PEER";
    /**
     * Set by the constructor from the detected OS, and used only to place the About window; it
     * stays 0 when the OS is not one of the three names checked.
     */
    private static int PREFERRED_WIDTH;
    private static int PREFERRED_HEIGHT;
 
    /**
     * Starting state of the Minimized Window checkbox; false matches the full layout the
     * constructor builds.
     */
    static final boolean    TAB_MINIMIZE = false;
    static final boolean    TAB_RESTORE = true;
    
	/**
	 * Last server text from updateEarningsInfo; setServerMessage restores it after a timed message
	 * expires, and does nothing while it is null.
	 */
	private String 				serverMessage = null;
    /**
     * Guards createAboutWindow so only one About frame is open at a time; the OK and homepage
     * buttons reset it.
     */
    private boolean               aboutOn = false;
    
    private static String 		OS = Globals.getOS();

    /**
     * Lets the anonymous listeners below and the preferences dialog refer to this frame.
     */
    private JFrame			outerFrame = this;
    private JFrame            aboutPaneFrame = null;
    
    // GUI items

    private GridBagLayout           gridBag = null;
    private GridBagConstraints      gc = null;
    private JPanel                  monitorPanel = null; 
    private PreferencesDialog		prefDialog = null;
    /**
     * Static so every frame and outside caller shares one instance; initializeGUI creates each
     * only if it is still null.
     */
    private static LinksPanel		linksPanel = null;
    private static MoneyPanel		moneyPanel = null;
    private static AccountStatusPanel	accountStatusPanel = null;
    private static AccountBalancePanel	accountBalancePanel = null;


    private JPanel						accountBalanceDisp = null;
    
    
	/**
	 * Relies on initializeGUI having already created the shared status panel.
	 */
	public void setUserName(String Name) {
		accountStatusPanel.setUserName(Name);
	}
	
	public void setStatusSending() {
		if (accountStatusPanel != null) {
			accountStatusPanel.setStatusSending();
		}
	};

	public void setStatusReceiving() {
		if (accountStatusPanel != null) {
			accountStatusPanel.setStatusReceiving();
		}
	};

	public void setStatusWaiting() {
		if (accountStatusPanel != null) {
			accountStatusPanel.setStatusWaiting();
		}
	};

	public void setStatusProcessing() {
		if (accountStatusPanel != null) {
			accountStatusPanel.setStatusProcessing();
		}
	};	
	
	/**
	 * Goes through the balance panel's message area; a null panel or area is caught and logged
	 * rather than thrown to the caller.
	 */
	public void setMessage(String text) {
	     try {
	        accountBalancePanel.getMessageArea().setMessage(text);
		} catch (NullPointerException npe) {
			logger.error("Null pointer exception setting message");
		} catch (Throwable t) {
			logger.error("Some other error printing message: "+ t.getMessage());
		}
	}
	
    /**
     * Milliseconds; the string form is the fallback passed to the parameter lookup.
     */
    private int	DEFAULT_TIMEOUT = 10000;
    private String	DEFAULT_TIMEOUT_STRING = "10000";
    /**
     * Only the most recently started timer is kept here, and the MessageTimer compares against it.
     */
    private static Timer	messageLimit = null;
    
	/**
	 * A missing or non-numeric kernel.panel.SwingGUI.DefaultTimeout parameter falls back to 10000
	 * ms.
	 */
	public void setMessageWithTimeout(String message) {
		int	timeout = DEFAULT_TIMEOUT;
		
		try {

			timeout = Integer.parseInt(Parameters.getInstance().getParam("kernel.panel.SwingGUI.DefaultTimeout", DEFAULT_TIMEOUT_STRING));
		} catch (Exception e) {
			logger.error("Failed to get timeout from tunable parameters.  Using default");
		}

		setMessageWithTimeout(message, timeout);

	};

	public void setMessageWithTimeout(String message, int timeout) {

		setMessage(message);
		
		//timer stuff here
		messageLimit = new Timer(timeout, new MessageTimer());
        messageLimit.start();
        logger.error("Starting timer with timeout " + timeout);
	};
	
	//inner class action listener
	class MessageTimer implements ActionListener {

		/**
		 * A firing from a timer other than the current messageLimit is ignored, so only the latest
		 * timed message restores the server text.
		 */
		public void actionPerformed(ActionEvent ae) {
		
		//this is where we actually do something
		//first, determine which timer fired to keep the
		//one shot illusion
		if (ae.getSource().equals(messageLimit))
			{
				//stop the timer
				messageLimit.stop();
				logger.error("Timer " + messageLimit + " stopped...");

				//change the message to the server message
				setServerMessage();
			}
		}
	}
	
	public void setServerMessage() {
		logger.error("Attempting to set server message...");
		//set the message
		try {
			if (serverMessage != null) {
				//give the server message to the message area
				setMessage(serverMessage);
			}
		} catch (Throwable t) {
			logger.error("Random error setting server message");
		} 
	}

	/**
	 * Unlike setMessage, this has no guard, so a missing panel or area propagates the exception.
	 */
	public void printConsole(String msg) {
     	accountBalancePanel.getMessageArea().setMessage(msg);
	}
	


    /**
    * Constructor
    */

    public LMPeerGUI() {
        super(NAME);
       
        // turn off proxy management if possible
        System.setProperty("ProxyManager.ignoreProxyConfig", "true");

        // Each OS picks its own fixed frame size for the About window's offset; pack later sizes
        // the frame to its contents.
        if (OS.equals("Solaris")) {
            PREFERRED_WIDTH = 600; //Main GUI width
            PREFERRED_HEIGHT = 255; //Main GUI Height
        }
        if (OS.equals("Windows")) {
            PREFERRED_WIDTH = 610; //Main GUI width
            PREFERRED_HEIGHT = 247; //Main GUI Height
        }
        if (OS.equals("Linux")) {
            PREFERRED_WIDTH = 670; //Main GUI width
            PREFERRED_HEIGHT = 220; //Main GUI Height
        }

        // initialize and create the GUI
        initializeGUI();
        initializeMainPanel();
        initializeLeft();
        initializeCenter();
        initializeRight();
        setJMenuBar(createMenuBar());  
 
        getContentPane().add(monitorPanel);         
        setContentPane(monitorPanel);


        setLocation(0, 0);
        pack();
        setResizable(false);
        setForeground(Color.black);
        try {
        	// A missing show_gui entry shows the window; any other value shows it only if it reads
        	// "true" ignoring case, so "yes" hides it.
        	boolean showGUI = Kernel.getInstance().getMachineInfo().get("show_gui") == null ? true : Boolean.valueOf(Kernel.getInstance().getMachineInfo().get("show_gui")).booleanValue();
        	logger.error("Got show_gui value: " + showGUI);
        	setVisible(showGUI);
        } catch (Exception e) {
        	logger.error("Error determining whether to show gui: " + e.getMessage());
        	// Falls back to showing the window when the machine info cannot be read.
        	setVisible(true);
        }
        
    }

    private void initializeMainPanel() {
        //Background is J panel
    	
        gridBag = new GridBagLayout();
        gc = new GridBagConstraints();

        monitorPanel = new JPanel(); 
        monitorPanel.setBackground(GUIUtils.mainBackground);
        monitorPanel.setLayout(gridBag);
    }

   

    /**
     * Fills column 0, rows 0 to 2, with logo, links and money panels in that order.
     */
    private void initializeLeft() {
        buildLogo();
        buildNavBar();
        buildMoneyPanel();
    }

    private void buildLogo() {
        JPanel logoPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
        logoPanel.setBackground(GUIUtils.mainBackground);
        logoPanel.add(new ImageLinkPane(logoPanel, "logoRel3mod.gif","https://www.altavia-peers.example/CAC_Home.aspx", false));
      
        
        // Note the argument order: gridheight comes before gridwidth, so 1, 1 here is one row tall
        // and one column wide.
        setConstraints(GridBagConstraints.BOTH, 0, 0, 1, 1,
                        0.0f, 0.0f, new Insets(0,0,0,0));        
        gridBag.setConstraints(logoPanel, gc);
        monitorPanel.add(logoPanel);
    }

    private void buildNavBar() {
        JPanel navPanel = linksPanel.getLinksPanel();
        setConstraints(GridBagConstraints.BOTH, 0, 1, 1, 1,
                        0.0f, 0.0f, new Insets(0,7,5,7));        
        gridBag.setConstraints(navPanel, gc);
        monitorPanel.add(navPanel);
    }

    private void buildMoneyPanel() {
        JPanel moneyDispPanel = moneyPanel.getMoneyPanel();
        setConstraints(GridBagConstraints.BOTH, 0, 2, 1, 1,
                        0.0f, 0.0f, new Insets(0,7,5,7));        
        gridBag.setConstraints(moneyDispPanel, gc);
        monitorPanel.add(moneyDispPanel);
    }

    private void initializeCenter() {
        buildAccountStatus();
    }

    private void buildAccountStatus() {
        JPanel accountStatusDisp = accountStatusPanel.getAccountStatusPanel();
        // Column 1, three rows tall, so the status panel sits beside the whole left column.
        setConstraints(GridBagConstraints.BOTH, 1, 0, 3, 1,
                                  0.0f, 0.0f, new Insets(10,5,5,5));        
        gridBag.setConstraints(accountStatusDisp, gc);
        monitorPanel.add(accountStatusDisp);
    }

    private void initializeRight() {
        buildAccountBalance();
    }

    private void buildAccountBalance() {
        // Kept in a field so minimizeGUI can remove this panel and maximizeGUI can add it back.
        accountBalanceDisp = accountBalancePanel.getAccountBalancePanel();
        // Column 2, also three rows tall; it is the piece the minimize option removes.
        setConstraints(GridBagConstraints.BOTH, 2, 0, 3, 1,
                                  0.0f, 0.0f, new Insets(10,5,5,5));        
        gridBag.setConstraints(accountBalanceDisp, gc);
        monitorPanel.add(accountBalanceDisp);
    }

	public AccountStatusPanel getAccountStatusPanel() {
		return accountStatusPanel;
	}
	
	public AccountBalancePanel getAccountBalancePanel() {
		return accountBalancePanel;
	}
    
    /**
     * Overwrites every field of the one shared gc; GridBagLayout.setConstraints stores a copy, so
     * reusing gc for the next component does not change earlier ones.
     */
    private void setConstraints(int fillType, int gridx, int gridy,
                int gridheight, int gridwidth, float weightx, float weighty,
                Insets insets) {
        gc.fill = fillType;
        gc.gridx = gridx;
        gc.gridy = gridy;
        gc.gridheight = gridheight;
        gc.gridwidth = gridwidth;
        gc.weightx = weightx;
        gc.weighty = weighty;
        gc.insets = insets;
    }

    private void initializeGUI() {
        this.setIconImage(GUIUtils.getImage("peerImageGUISysIcon.gif").getImage());
        // Sets the Metal theme for components created after this call, which includes all the
        // panels built below.
        MetalLookAndFeel.setCurrentTheme(new QuavovelMetalTheme());
        
        // make sure only one of each of these panels is created!!!  Multiple 
        // references to the panels are used by other classes.
        
        
        if (linksPanel == null) {
            linksPanel = new LinksPanel();
           }
           
        if (moneyPanel == null) {
            moneyPanel = new MoneyPanel();
        }
          

        if (accountStatusPanel == null) {
            accountStatusPanel = new AccountStatusPanel(OS, this);
        }
        
       
         if (accountBalancePanel == null) {
         				accountBalancePanel = new AccountBalancePanel(OS);   
         			}

        // prefDialog is an instance field, so each new frame creates its own dialog with this
        // frame as owner.
        if (prefDialog == null) {
            prefDialog = new PreferencesDialog(outerFrame);;
        }
     }
    
    ActionListener aboutOKAction = new ActionListener (){
        public void actionPerformed(ActionEvent ae) {
            aboutPaneFrame.dispose();
            aboutOn = false;
        }
    };

    ActionListener aboutURLAction = new ActionListener (){
        public void actionPerformed(ActionEvent ae) {
            aboutPaneFrame.dispose();
            NetUtils.openURL("http://www.altavia-peers.example/");
            aboutOn = false;
        }
    };


    /**
     * Only hides the frame; the program keeps running.
     */
    AbstractAction closeAction = new AbstractAction ("Close Display"){
        public void actionPerformed(ActionEvent ae) {
            outerFrame.setVisible(false);
        }
    };

    AbstractAction preferencesAction = new AbstractAction ("Preferences"){
        public void actionPerformed(ActionEvent ae) {
            prefDialog.setVisible(true);
        }
    };

    /**
     * This helpPageAction handler opens the help page.
     */
    AbstractAction helpPageAction = new AbstractAction ("PEER Help Page"){
        public void actionPerformed(ActionEvent ae) {
            NetUtils.openURL("http://www.altavia-peers.example/FAQ.aspx");
        }
    };


  
    AbstractAction aboutAction = new AbstractAction ("About"){
        public void actionPerformed(ActionEvent ae) {
            createAboutWindow();
        }
    };
    
    private JMenuBar createMenuBar() {
   
		// Checking the item removes the balance panel and repacks; unchecking puts it back.
		JCheckBoxMenuItem minimizeTabsAction = new JCheckBoxMenuItem("Minimized Window On/Off");
		minimizeTabsAction.setState(TAB_MINIMIZE);
		minimizeTabsAction.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent ae) {
   				JCheckBoxMenuItem cbmi = (JCheckBoxMenuItem)ae.getSource();
   				minimizeAction(cbmi.getState());
			}
		});
		
		JMenu    fileMenu = new JMenu( "File" );
		fileMenu.setMnemonic('F');    
		fileMenu.add(closeAction).setMnemonic('C');

		JMenu    optionsMenu = new JMenu( "Options" );
		optionsMenu.setMnemonic('O');    
		optionsMenu.add(preferencesAction).setMnemonic('P');
		optionsMenu.add(minimizeTabsAction).setMnemonic('T');

		JMenu    helpMenu = new JMenu( "Help" );
		helpMenu.setMnemonic('H');    
		helpMenu.add(helpPageAction).setMnemonic('P');
		helpMenu.add(aboutAction).setMnemonic('A');

		// menu bar setup
		JMenuBar menuBar = new JMenuBar();
		menuBar.setBorder(new BevelBorder(BevelBorder.RAISED));
		menuBar.add(fileMenu);
		menuBar.add(optionsMenu);
		menuBar.add(helpMenu);
		
		return menuBar;
    }

    private void minimizeAction(boolean state) {
       if (state) {
       		minimizeGUI();
       } else if (!state) {
       		maximizeGUI();
       }
       
    }

    private void minimizeGUI() {
    	
    	// Removing the right-hand column lets pack shrink the frame to the left and center
    	// columns.
    	monitorPanel.remove(accountBalanceDisp);
    	
	    invalidate();
	    validate();
	    repaint();
        this.pack();
 
     }


    private void maximizeGUI() {
	    invalidate();
        // Re-adds the same shared balance panel with its original column 2 constraints, then
        // revalidates and repacks so the frame grows back.
        buildAccountBalance();   
        validate();
        repaint();
        this.pack();
      }
 
    public void createAboutWindow() {

        // Returns early while an About frame is open, so repeated menu clicks do not stack
        // windows.
        if (aboutOn == false) { // is !aboutOn
            aboutOn = true;
        } else if (aboutOn == true) { // is aboutOn
            return;
        }

        aboutPaneFrame = new JFrame("About " + NAME);
        
        JButton      okButton = new JButton("OK");
        okButton.addActionListener(aboutOKAction);    

        JButton      goToURLButton = new JButton("Go to Homepage");
        goToURLButton.addActionListener(aboutURLAction);    

        aboutPaneFrame.setIconImage(GUIUtils.getImage("peerImageGUISysIcon.gif").getImage());

        // The version text comes from kernel.panel.SwingGUI.Version, with a built-in default when
        // that parameter is absent.
        String version = Parameters.getInstance().getParam("kernel.panel.SwingGUI.Version", "Version 5.0, Build 900");
        
        JOptionPane  aboutPane = new JOptionPane(
        	new Object[]{NAME + " -- \"All Together Now\"\n " +
        	"http://www.altavia-peers.example/\n" +
        	version +"\n" + 
			"Copyright Altavia, " + Calendar.getInstance().get(Calendar.YEAR)}, 
        	JOptionPane.PLAIN_MESSAGE,
        	JOptionPane.OK_CANCEL_OPTION, 
        	GUIUtils.getImage("peer.gif"),
        	new Object[]{okButton, goToURLButton}, 
        	okButton);

        aboutPaneFrame.getContentPane().add(aboutPane);
        aboutPaneFrame.setResizable(false);

        // Integer division of the OS frame size, e.g. on Windows 610 / 8 = 76 and 247 / 6 = 41; on
        // an unlisted OS both are 0.
        aboutPaneFrame.setLocation((PREFERRED_WIDTH / 8), 
        	(PREFERRED_HEIGHT / 6));
        aboutPaneFrame.setVisible(true);      
        aboutPaneFrame.pack();
   }

    public void setNextHeartbeatUpdate(Object text) {
    	accountStatusPanel.getProgressBarPanel().setNextUpdate(text);
    }
    
    public void setNextJobUpdate(Object text) {
    }
    
    public PreferencesDialogBase getPreferencesDialog() {
    	return prefDialog;
   }

 
	/**
	 * The server message is stored before any parsing, so it stays current even when a number
	 * fails to parse. Absent keys default to zero amounts, "- -" for cycle end and rank,
	 * "Inactive" for the account state, and "Invalid" for the money panel state.
	 */
	public void updateEarningsInfo(EarningsInfo ei) {  	
	  	//song and dance for various pieces of data!
	  	serverMessage = ei.get("MESSAGE_AREA_TEXT");
	  	
	  	try { 
	  		// All arguments are parsed before the call, so one malformed number leaves the balance
	  		// panel unchanged and the catch below skips the status and money updates too.
	  		accountBalancePanel.updateAccountInfo(
	  				Long.parseLong((ei.get("USR_DAILY_AVAIL_SECONDS") != null) ? ei.get("USR_DAILY_AVAIL_SECONDS") : "0"),
	  				Long.parseLong((ei.get("USR_MONTHLY_AVAIL_SECONDS") != null) ? ei.get("USR_MONTHLY_AVAIL_SECONDS") : "0"),
	  				Long.parseLong((ei.get("USR_OVERALL_AVAIL_SECONDS") != null) ? ei.get("USR_OVERALL_AVAIL_SECONDS") : "0"),
	  				Long.parseLong((ei.get("USR_DAILY_WORK_SECONDS") != null) ? ei.get("USR_DAILY_WORK_SECONDS") : "0"),
	  				Long.parseLong((ei.get("USR_MONTHLY_WORK_SECONDS") != null) ? ei.get("USR_MONTHLY_WORK_SECONDS") : "0"),
	  				Long.parseLong((ei.get("USR_OVERALL_WORK_SECONDS") != null) ? ei.get("USR_OVERALL_WORK_SECONDS") : "0"),
	  				Double.parseDouble((ei.get("USR_DAILY_TOTAL_DOLLARS")!= null) ? ei.get("USR_DAILY_TOTAL_DOLLARS") : "0.0"),
	  				Double.parseDouble((ei.get("USR_MONTHLY_TOTAL_DOLLARS")!= null) ? ei.get("USR_MONTHLY_TOTAL_DOLLARS") : "0.0"),
					Double.parseDouble((ei.get("USR_OVERALL_TOTAL_DOLLARS")!= null) ? ei.get("USR_OVERALL_TOTAL_DOLLARS") : "0.0"),
	  				Double.parseDouble((ei.get("USR_DAILY_REFERRAL_DOLLARS")!= null) ? ei.get("USR_DAILY_REFERRAL_DOLLARS") : "0.0"),
	  				Double.parseDouble((ei.get("USR_MONTHLY_REFERRAL_DOLLARS")!= null) ? ei.get("USR_MONTHLY_REFERRAL_DOLLARS") : "0.0"),
					Double.parseDouble((ei.get("USR_OVERALL_REFERRAL_DOLLARS")!= null) ? ei.get("USR_OVERALL_REFERRAL_DOLLARS") : "0.0"),
	  				(ei.get("PPR_END_OF_CYCLE")!= null) ? ei.get("PPR_END_OF_CYCLE") : "- -",
	  				(ei.get("USR_PAYMENT_STATE")!= null) ? ei.get("USR_PAYMENT_STATE") : "Inactive");

	  		accountStatusPanel.setAccountState((ei.get("USR_PAYMENT_STATE")!= null) ? ei.get("USR_PAYMENT_STATE") : "Inactive");
	  		accountStatusPanel.setRank((ei.get("RANK_AVAIL_SECONDS")!=null) ? ei.get("RANK_AVAIL_SECONDS") : "- -", 
	  									(ei.get("USR_OVERALL_AVAIL_SECONDS")!=null) ? ei.get("USR_OVERALL_AVAIL_SECONDS") : "- -");
	  		// The money panel gets monthly plus daily dollars as text, e.g. "12.5" and "2.5" give
	  		// "15.0".
	  		moneyPanel.updateMoneyPanel( ( (ei.get("USR_PAYMENT_STATE")!= null) ? ei.get("USR_PAYMENT_STATE") : "Invalid"),
	  		     (new Double(
	  		             Double.parseDouble(
	  		                 ((ei.get("USR_MONTHLY_TOTAL_DOLLARS")!= null) ? 
	  		                     ei.get("USR_MONTHLY_TOTAL_DOLLARS") : "0.0")) +
	  		             Double.parseDouble(
	  		                 ((ei.get("USR_DAILY_TOTAL_DOLLARS")!= null) ? 
	  		                     ei.get("USR_DAILY_TOTAL_DOLLARS") : "0.0")      		
	  		                ))).toString()
	  		                ); 
	  	} catch (NumberFormatException nfe) {
	  		logger.error("Error in number parsing for balance panel " + nfe.getMessage());
	  	} 
	 }
    
    /**
     * The constructor decides visibility itself, so nothing else is needed here.
     */
    public static void main(String[] arg) {
        // start the main GUI
    	new LMPeerGUI();

    }

}
