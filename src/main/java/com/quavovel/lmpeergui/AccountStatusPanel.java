/*
 * Builds the fixed-size Swing panel that shows the user's login, machine name, account status
 * icon, current activity icon, an update progress bar, and two stats rows. The constructor runs
 * five build steps in a fixed order. The first creates the shared `accountStatusPanel`, and each
 * later step stacks another row into it top to bottom, so the order of those calls is the
 * on-screen order. Widths come from the operating-system string and the account balance data comes
 * from the parent GUI. The public setters swap icons, tool tips and texts on the labels after
 * construction.
 */
package com.quavovel.lmpeergui;

import com.quavovel.kernel.GUIUtils;
import com.quavovel.kernel.Kernel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;

import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

import org.apache.log4j.Logger;

public class AccountStatusPanel
{
//  Initialize the logger

static Logger logger = Logger.getLogger(AccountStatusPanel.class.getName());

/**
 * Shared by the title and value labels of the upper half; the stats rows use
 * `GUIUtils.getStatsFont()` instead.
 */
private final Font panelFont = GUIUtils.getDefaultFont();      // font for the panel that shows host info
private final String INVALID  = "- -";


//  Initialize the operating system
//------------------------------------
  
  private String OS = null;


//  Create the main panel
//-----------------------
    
  private JPanel accountStatusPanel = null;

//  Attach the progress bar
//-------------------------

  private ProgressBarPanel progressBarPanel = null;

//  Build the status tool tips
//----------------------------

  private static String statusTip     = "Your current account status. Mouse over the icon to the right to learn more.";
  private static String activeTip     = "Active PEERs get paid for Online Time and Processing Time.";
  private static String pendingTip    = "Pending PEERs do not get paid for accrued earnings unless selected to become Active before the Earnings Closing Date.";
  private static String inactiveTip   = "Inactive PEERs do not get paid and must re-apply to change their Account Status.";

//  Get the activity monitors
//---------------------------

  private static final ImageIcon processing = GUIUtils.getImage("processing.gif");
  private static final ImageIcon waiting    = GUIUtils.getImage("waiting.gif");
  private static final ImageIcon sending    = GUIUtils.getImage("sending.gif");
  private static final ImageIcon receiving  = GUIUtils.getImage("receiving.gif");

//  Get the account gifs
//----------------------

  private static final ImageIcon active     = GUIUtils.getImage("Active.gif");
  private static final ImageIcon pending    = GUIUtils.getImage("Pending.gif");
  private static final ImageIcon inactive   = GUIUtils.getImage("Inactive.gif");

//  Create the main labels
//------------------------

  private JLabel userName           = new JLabel(Kernel.getInstance().getUserInfo().get("login"));
  private JLabel machineName        = new JLabel(Kernel.getInstance().getMachineInfo().get("machineName"));
  private JLabel accountStatus      = new JLabel();
  private JLabel activity           = new JLabel();
  
//  Create the stats labels
//-------------------------

  private JLabel availRank        = new JLabel("- -");
  private JLabel totalTime        = new JLabel("- -");

  /**
   * Parent GUI, read only in `setRank` to reach the account balance panel.
   */
  private LMPeerGUI mainGUI = null;



//  Constructor
//-------------

  public AccountStatusPanel(String operatingSystem, LMPeerGUI parent)
  {
    // The OS string must not be null, because every build method calls `equals` on it; only
    // "Solaris", "Windows" and "Linux" (exact case) pick a size.
    this.OS = operatingSystem;
    this.mainGUI = parent;

//  Call all the build functions

    initializePanel();
    buildUpperHalf();
    buildProgressBar();
    buildLine();
    buildStats();
  }

//  Initialize the panel and set it's size
//----------------------------------------
 
  private void initializePanel()
  {
//  Build the overall panel

    if (accountStatusPanel == null)
    {
      accountStatusPanel = new JPanel();
      accountStatusPanel.setLayout(new BoxLayout(accountStatusPanel, BoxLayout.Y_AXIS));
      accountStatusPanel.setBackground(GUIUtils.panelBackground);
      accountStatusPanel.setBorder(new LineBorder(GUIUtils.trimOrange));

      // The outer widths per OS are 172, 180 and 217, and the inner rows match them or are 2
      // pixels narrower. The row heights 70 + 55 + 1 + 20 + 20 = 166 fit within the fixed height
      // of 171. Any other OS string leaves every size unset.
      if (this.OS.equals("Solaris"))
      {
        GUIUtils.setPermanentSize(accountStatusPanel, new Dimension(172, 171));
      }

      if (this.OS.equals("Windows"))
      {
        GUIUtils.setPermanentSize(accountStatusPanel, new Dimension(180, 171));
      }

      if (this.OS.equals("Linux"))
      {
        GUIUtils.setPermanentSize(accountStatusPanel, new Dimension(217, 171));
      }
    }

//  Attach the progress bar panel

    if (progressBarPanel == null)
    {
      progressBarPanel = new ProgressBarPanel("Next Update In:", 1, 15, new Dimension(125, 12), false);
    }

//  Format the label fonts and colors

    GUIUtils.buildJLabel(userName, this.panelFont, Color.white, Color.black);
    GUIUtils.buildJLabel(machineName, this.panelFont, Color.white, Color.black);
    GUIUtils.buildJLabel(accountStatus, this.panelFont, Color.white, Color.black);
    GUIUtils.buildJLabel(activity, this.panelFont, Color.white, Color.black);
  }

//  Build the display panel with the console header
//-------------------------------------------------

  private JPanel buildAccountStatusPanel()
  {
    // Wraps the shared body under an OS-specific header image; `accountStatusPanel` itself goes in
    // CENTER.
    JPanel accountStatusDisp = new JPanel(new BorderLayout());

    JLabel accountStatusHeader = null;

    if (this.OS.equals("Solaris"))
    {
      accountStatusHeader = new JLabel(GUIUtils.getImage("profile_header_Sol.gif"));
    }

    if (this.OS.equals("Windows"))
    {
      accountStatusHeader = new JLabel(GUIUtils.getImage("profile_header_Win.gif"));
    }

    if (this.OS.equals("Linux"))
    {
      accountStatusHeader = new JLabel(GUIUtils.getImage("profile_header_Lin.gif"));
    }

    // Only the three recognised OS strings set a header, so with any other value the header is
    // null here.
    accountStatusDisp.add(accountStatusHeader, BorderLayout.NORTH);
    accountStatusDisp.add(accountStatusPanel, BorderLayout.CENTER);

    return accountStatusDisp;
  }

//  Public method to get the panel
//--------------------------------

  public JPanel getAccountStatusPanel()
  {
    // Each call builds a new wrapper and adds the same `accountStatusPanel` to it. Swing gives a
    // component one parent, so a second call moves the body out of any wrapper returned earlier.
    return buildAccountStatusPanel();
  }

//  Build the upper portion of the panel
//--------------------------------------

  private void buildUpperHalf()
  {
//  Format all the labels

    JLabel userNameTitle = new JLabel(" User Name:");
    GUIUtils.buildJLabel(userNameTitle, this.panelFont, Color.white, Color.black);
    JLabel machineNameTitle = new JLabel(" Machine Name:");
    GUIUtils.buildJLabel(machineNameTitle, this.panelFont, Color.white, Color.black);
    JLabel accountStatusTitle = new JLabel(" Account Status:");
    GUIUtils.buildJLabel(accountStatusTitle, this.panelFont, Color.white, Color.black);
    // Only the account status title gets a tool tip; the status icon's tool tip is set later by
    // `setAccountState`.
    accountStatusTitle.setToolTipText(this.statusTip);
    JLabel activityTitle = new JLabel(" Current Activity:");
    GUIUtils.buildJLabel(activityTitle, this.panelFont, Color.white, Color.black);

//  Build the upper panel

    JPanel infoPanel = new JPanel(new GridLayout(4, 2));

    if (this.OS.equals("Solaris"))
    {
      GUIUtils.setPermanentSize(infoPanel, new Dimension(170, 70));
    }

    if (this.OS.equals("Windows"))
    {
      GUIUtils.setPermanentSize(infoPanel, new Dimension(178, 70));
    }

    if (this.OS.equals("Linux"))
    {
      GUIUtils.setPermanentSize(infoPanel, new Dimension(215, 70));
    }

    infoPanel.setBackground(GUIUtils.panelBackground);

//  Build the info panels

    JPanel[] infoPanels = new JPanel[8];
    for (int x = 0; x < infoPanels.length; x++)
    {
      // Each cell gets its own 1×1 grid panel, so its label fills the cell and keeps the panel
      // background.
      infoPanels[x] = new JPanel(new GridLayout(1,1));
      infoPanels[x].setBackground(GUIUtils.panelBackground);
    }

//  Add all the components to the panels

    infoPanels[0].add(userNameTitle);
    infoPanels[1].add(this.userName);
    infoPanels[2].add(machineNameTitle);
    infoPanels[3].add(this.machineName);
    infoPanels[4].add(accountStatusTitle);
    infoPanels[5].add(accountStatus);
    infoPanels[6].add(activityTitle);
    infoPanels[7].add(activity);

//  Add the panels to the info panel

    for (int x = 0; x < infoPanels.length; x++)
      infoPanel.add(infoPanels[x]);

    this.accountStatusPanel.add(infoPanel);
  }

//  Add the progress bar to the main panel
//----------------------------------------
      
  private void buildProgressBar()
  {
    JPanel progBarPanel = new JPanel();
    // Two rows: the "Next Update In:" counter above the bar itself, both taken from the shared
    // `progressBarPanel`.
    progBarPanel.setLayout(new GridLayout(2, 1));

    if (this.OS.equals("Solaris"))
    {
      GUIUtils.setPermanentSize(progBarPanel, new Dimension(172, 55));
    }

    if (this.OS.equals("Windows"))
    {
      GUIUtils.setPermanentSize(progBarPanel, new Dimension(180, 55));
    }

    if (this.OS.equals("Linux"))
    {
      GUIUtils.setPermanentSize(progBarPanel, new Dimension(217, 55));
    }

    progBarPanel.add(this.progressBarPanel.getUpdateCounter());
    progBarPanel.add(this.progressBarPanel.getProgressBar());
    progBarPanel.setBackground(GUIUtils.panelBackground);
    // The 5-pixel top gap separates the bar from the info grid above it.
    progBarPanel.setBorder(new EmptyBorder(5,0,0,0));
    this.accountStatusPanel.add(progBarPanel);
  }

//  Build a line to split the progress bar and stats panel
//--------------------------------------------------------

  private void buildLine()
  {
    // A 1-pixel-high panel whose orange line border draws the divider between the progress bar and
    // the stats rows.
    JPanel splitPanel = new JPanel();

    if (this.OS.equals("Solaris"))
    {
      GUIUtils.setPermanentSize(splitPanel, new Dimension(172, 1));
    }

    if (this.OS.equals("Windows"))
    {
      GUIUtils.setPermanentSize(splitPanel, new Dimension(180, 1));
    }

    if (this.OS.equals("Linux"))
    {
      GUIUtils.setPermanentSize(splitPanel, new Dimension(217, 1));
    }

    splitPanel.setBorder(new LineBorder(GUIUtils.trimOrange));

    this.accountStatusPanel.add(splitPanel);
  }

//  Build the stats display
//-------------------------

  private void buildStats()
  {
//  Build the stat labels
    
    JLabel availRankLabel = new JLabel("Current Rank (online time): ");
    GUIUtils.buildJLabel(availRankLabel, GUIUtils.getStatsFont(), Color.white, Color.black);
    // The value labels use the trim orange colour, while the captions beside them use white.
    GUIUtils.buildJLabel(availRank, GUIUtils.getStatsFont(), GUIUtils.trimOrange, Color.black);
    JLabel totalTimeLabel = new JLabel("Total Online Time (min): ");
    GUIUtils.buildJLabel(totalTimeLabel, GUIUtils.getStatsFont(), Color.white, Color.black);
    GUIUtils.buildJLabel(totalTime, GUIUtils.getStatsFont(), GUIUtils.trimOrange, Color.black);

//  Construct the panel that holds the availability rank

    JPanel availRankPanel = new JPanel();
    availRankPanel.setLayout(new BoxLayout(availRankPanel, BoxLayout.X_AXIS));
    availRankPanel.setBackground(GUIUtils.panelBackground);
    if (this.OS.equals("Solaris"))
    {
      GUIUtils.setPermanentSize(availRankPanel, new Dimension(170, 20));
    }
    if (this.OS.equals("Windows"))
    {
      GUIUtils.setPermanentSize(availRankPanel, new Dimension(178, 20));
    }
    if (this.OS.equals("Linux"))
    {
      GUIUtils.setPermanentSize(availRankPanel, new Dimension(215, 20));
    }
    // The rank row gets a 6-pixel top inset and the total time row below gets 4, both with a
    // 4-pixel left inset to line up the captions.
    availRankPanel.setBorder(new EmptyBorder(6,4,0,0));

//  Construct the total time panel

    JPanel totalTimePanel = new JPanel();
    totalTimePanel.setLayout(new BoxLayout(totalTimePanel, BoxLayout.X_AXIS));
    totalTimePanel.setBackground(GUIUtils.panelBackground);
    if (this.OS.equals("Solaris"))
    {
      GUIUtils.setPermanentSize(totalTimePanel, new Dimension(170, 20));
    }
    if (this.OS.equals("Windows"))
    {
      GUIUtils.setPermanentSize(totalTimePanel, new Dimension(178, 20));
    }
    if (this.OS.equals("Linux"))
    {
      GUIUtils.setPermanentSize(totalTimePanel, new Dimension(215, 20));
    }
    totalTimePanel.setBorder(new EmptyBorder(4,4,0,0));

//  Add the components to the stats panels

    availRankPanel.add(availRankLabel);
    availRankPanel.add(availRank);
    totalTimePanel.add(totalTimeLabel);
    totalTimePanel.add(totalTime);
    // Adding these rows last puts the stats at the bottom of the vertical BoxLayout.
    this.accountStatusPanel.add(availRankPanel);
    this.accountStatusPanel.add(totalTimePanel);
  }

  /**
   * Gives callers the timer panel shown in this panel, so they can drive the update countdown.
   */
  public ProgressBarPanel getProgressBarPanel()
  {
    return this.progressBarPanel;
  }

  private JLabel getUserName()
  {
    return this.userName;
  }

//  Set the status monitors
//-------------------------

  public void setStatusProcessing()
  {
    // Each activity setter swaps only the icon of the "Current Activity" value label; its text
    // stays unchanged.
    this.activity.setIcon(processing);
  }

  public void setStatusWaiting()
  {
    this.activity.setIcon(waiting);
  }

  public void setStatusSending()
  {
    this.activity.setIcon(sending);
  }

  public void setStatusReceiving()
  {
    this.activity.setIcon(receiving);
  }

  /**
   * Any value other than the three exact strings leaves the current icon and tool tip unchanged,
   * and a null value throws NullPointerException.
   */
  public void setAccountState(String as)
  {
    if (as.equals("Active"))
    {
      this.accountStatus.setIcon(active);
      this.accountStatus.setToolTipText(activeTip);
    }

    if (as.equals("Pending"))
    {
      this.accountStatus.setIcon(pending);
      this.accountStatus.setToolTipText(pendingTip);
    }

    if (as.equals("Inactive"))
    {
      this.accountStatus.setIcon(inactive);
      this.accountStatus.setToolTipText(inactiveTip);
    }
  }

  /**
   * Overrides the login read from the kernel when the panel was created.
   */
  public void setUserName(String un)
  {
    this.userName.setText(un);
  }

  public void setRank(String avRnk, String ttlTime)
  {
    // The rank text is shown exactly as given.
    this.availRank.setText(avRnk);

//  Get the total time from account balance panel

    JLabel ttime = this.mainGUI.getAccountBalancePanel().getTotalTime();
    this.totalTime.setText(ttime.getText());
    this.totalTime.setToolTipText(ttime.getToolTipText());
  }
}
