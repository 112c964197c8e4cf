/*
 * Builds and updates a fixed-size Swing panel that shows online time, processing time, earnings
 * and referral bonus as today, monthly and lifetime figures, with a closing-date row and a message
 * area below. The constructor runs the builders in a required order: initializePanel creates the
 * vertical container, and the stats grid, closing-date row, divider line and message board are
 * then added to it. Pixel sizes are picked by comparing the operating-system name passed in.
 * updateAccountInfo later rewrites the labels created here, and getAccountBalancePanel wraps that
 * same container under a header image.
 */
package com.quavovel.lmpeergui;

import com.quavovel.kernel.GUIUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.text.NumberFormat;
import java.util.Vector;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.LineBorder;

import org.apache.log4j.Logger;

public class AccountBalancePanel {
  static Logger logger = Logger.getLogger(
      AccountBalancePanel.class.getName());
  
  private JPanel messagePanel;
  private Font panelFont = GUIUtils.getStatsFont();
  /**
   * Compared by exact match against "Solaris", "Windows" and "Linux"; for any other value none of
   * the fixed sizes in the builders are applied.
   */
  private String OS;
  private NumberFormat timeFormat = null;
  private JPanel accountBalancePanel = null;
  private JPanel statsPanel = null;
  private JPanel descriptorPanel = null;
  private JPanel numbersPanel = null;
  /**
   * Filled row by row as a 5x3 grid: indices 0-2 are the column headers, 3-5 online time, 6-8
   * processing time, 9-11 earnings and 12-14 referral bonus, each row ordered today, monthly,
   * lifetime.
   */
  private JLabel[] numbers = null;
  private JLabel closingDate = null;
  /**
   * One label per row of titles; index 3 is the only one retitled later, by setState.
   */
  private JLabel[] descriptions = null;
  private MessageArea messageArea = null;
  private GridBagLayout gridBag = null;
  /**
   * Shared by both child panels; GridBagLayout.setConstraints keeps its own copy, so changing gc
   * for the second panel does not alter the first.
   */
  private GridBagConstraints gc = null;
  /**
   * The blank first entry lines up with the TODAY/MONTHLY/LIFETIME header row of the numbers grid.
   */
  private static String[] titles = { "", "Online Time (min)", 
      "Processing Time (min)", "Earnings","Referral Bonus"};
  
  private static String onlineTimeTip =
      "Number of minutes that your PC has run the Acme PEER while connected " +
      "to the Internet.";
  private static String processingTimeTip =
      "Number of minutes your PC has processed work for Acme while an " +
      "Internet connection is present.";
  private static String earningsTip = "Money you have earned for your Online " +
      "Time and Processing Time.";
  private static String potentialEarningsTip = 
      "Money you will be eligible to receive if you are selected as an Active " +
      "Acme PEER.";
  private static String inactiveEarningsTip =
      "You are currently an Inactive Acme PEER and must reapply to be " +
      "eligible to earn cash.";
  private static String referralTip = "Money you have earned by referring " +
      "others to run the Acme PEER.";
  private static String closingDateTip = "The last calendar day of the month " +
      "in which you can earn credit for Monthly Online Time and Processing Time.";
  
	/**
	 * initializePanel must run first because every later builder adds to accountBalancePanel, and
	 * the add order fixes the top-to-bottom order of the sections.
	 */
	public AccountBalancePanel(String operatingSystem) {
		OS = operatingSystem;
		timeFormat = NumberFormat.getInstance();
		// Only used for today's minute counts: at most six integer digits and no grouping
		// separators, while monthly and lifetime values go through truncateString instead.
		timeFormat.setMaximumIntegerDigits(6);
		timeFormat.setMinimumIntegerDigits(0);
		timeFormat.setGroupingUsed(false);
		initializePanel();
		buildBalanceStats();
		buildClosingDatePanel();
		buildLine();
		buildMessageBoard();
	}
	
	private void initializePanel() {
		accountBalancePanel = new JPanel();
		// Axis value 1 is BoxLayout.Y_AXIS, so sections stack vertically.
		accountBalancePanel.setLayout(new BoxLayout(accountBalancePanel,1));
    accountBalancePanel.setBackground(GUIUtils.panelBackground);
    accountBalancePanel.setBorder(new LineBorder(GUIUtils.trimOrange));
    if(OS.equals("Solaris")){
      GUIUtils.setPermanentSize(accountBalancePanel, new Dimension(282,171));
    }
    if(OS.equals("Windows")){
      GUIUtils.setPermanentSize(accountBalancePanel, new Dimension(290,171));
    }
    if(OS.equals("Linux")){
      GUIUtils.setPermanentSize(accountBalancePanel, new Dimension(317,171));
    }
  }
	
	private void buildBalanceStats() {
		// gridBag and gc are created here, before buildDescriptorPanel and buildNumbersPanel,
		// which both depend on them.
		gridBag =  new GridBagLayout();	
		gc = new GridBagConstraints();
    statsPanel = new JPanel();
    statsPanel.setBackground(GUIUtils.panelBackground);
    statsPanel.setLayout(gridBag);
    if(OS.equals("Solaris")){
      GUIUtils.setPermanentSize(statsPanel, new Dimension(281, 100));
    }
    if(OS.equals("Windows")){
      GUIUtils.setPermanentSize(statsPanel, new Dimension(294, 100));
    }
    if(OS.equals("Linux")){
      GUIUtils.setPermanentSize(statsPanel, new Dimension(316, 100));
    }
    accountBalancePanel.add(statsPanel);
    buildDescriptorPanel();
    buildNumbersPanel();
  }
	
	private void buildDescriptorPanel() {
	  descriptorPanel = new JPanel(new GridLayout(5,1));
	  descriptorPanel.setBackground(GUIUtils.panelBackground);
	  if(OS.equals("Solaris")){
      GUIUtils.setPermanentSize(descriptorPanel, new Dimension(105, 85));
    }
    if(OS.equals("Windows")){
      GUIUtils.setPermanentSize(descriptorPanel, new Dimension(115, 85));
    }
    if(OS.equals("Linux")){
      GUIUtils.setPermanentSize(descriptorPanel, new Dimension(125, 85));
    }
    JPanel[] posPanels = new JPanel[5];
    descriptions = new JLabel[5];
    for (int x = 0; x < descriptions.length; x++) {
      descriptions[x] = new JLabel(titles[x]);
      GUIUtils.buildJLabel(descriptions[x], panelFont, 
    		  Color.white, GUIUtils.panelBackground);
      posPanels[x] = new JPanel(new FlowLayout(FlowLayout.RIGHT));
      posPanels[x].setBackground(GUIUtils.panelBackground);
      posPanels[x].add(descriptions[x]);
      descriptorPanel.add(posPanels[x]);
    }
    descriptions[1].setToolTipText(onlineTimeTip);
    descriptions[2].setToolTipText(processingTimeTip);
    descriptions[3].setToolTipText(earningsTip);
    descriptions[4].setToolTipText(referralTip);
    // The 5-pixel left inset applies only to the descriptor column; buildNumbersPanel resets gc to
    // zero insets.
    setConstraints(GridBagConstraints.BOTH, new Insets(0, 5, 0, 0));
	  gridBag.setConstraints(descriptorPanel, gc);
	  statsPanel.add(descriptorPanel);
	}
	
	private void buildNumbersPanel() {
      numbersPanel = new JPanel(new GridLayout(5,3));
      numbersPanel.setBackground(GUIUtils.panelBackground);
      if(OS.equals("Solaris")){
        GUIUtils.setPermanentSize(numbersPanel, new Dimension(176, 85));
      }
      if(OS.equals("Windows")){
        GUIUtils.setPermanentSize(numbersPanel, new Dimension(175, 85));
      }
      if(OS.equals("Linux")){
        GUIUtils.setPermanentSize(numbersPanel, new Dimension(171, 85));
      }     
      // colorCount cycles 0, 1, 2 across the 15 labels; with three grid columns each column keeps
      // one color, e.g. x = 4 gives colorCount 1, so the monthly online-time label is green.
      int colorCount = 0;
	  Color[] statsColors = new Color[]{ GUIUtils.trimOrange,  
	                                     GUIUtils.trimGreen,
	                                     GUIUtils.trimGray};
      numbers = new JLabel[15];
      JPanel[] posPanels = new JPanel[15];
      // Only the first three entries are real headers; the "--" placeholders stay until
      // updateAccountInfo writes values.
      String[] numTitles = new String[] { "TODAY", "MONTHLY", "LIFETIME","--",
    		  "--","--","--","--","--","--","--","--","--","--","--"};
      for (int x = 0; x < numbers.length; x++) {
    	  if (colorCount >= 3)
    		  colorCount = 0;
    	  numbers[x] = new JLabel(numTitles[x]);
    	  GUIUtils.buildJLabel(numbers[x], panelFont, statsColors[colorCount], 
    			  GUIUtils.panelBackground);
    	  colorCount ++;
    	  posPanels[x] = new JPanel(new FlowLayout(FlowLayout.CENTER));
    	  posPanels[x].setBackground(GUIUtils.panelBackground);
    	  posPanels[x].add(numbers[x]);
    	  numbersPanel.add(posPanels[x]);
      }
      setConstraints(GridBagConstraints.BOTH, new Insets(0, 0, 0, 0));
      gridBag.setConstraints(numbersPanel, gc);
      statsPanel.add(numbersPanel);      
  }
	
	/**
	 * Only fill and insets change; other fields keep their defaults, so gridx stays RELATIVE and
	 * the descriptor and numbers panels sit side by side in add order.
	 */
	private void setConstraints( int par_fill, Insets par_insets){
		gc.fill         = par_fill;
		gc.insets       = par_insets;
	}
	
	private void buildClosingDatePanel() {
    JLabel closingLabel = new JLabel("Earnings Closing Date: ");
    closingLabel.setToolTipText(closingDateTip);
    GUIUtils.buildJLabel(closingLabel,Font.decode("sansserif-ITALICS-10"),
    		Color.white,GUIUtils.panelBackground);
    // Placeholder shown until updateAccountInfo supplies a date.
    closingDate = new JLabel("- -"); 
    GUIUtils.buildJLabel(closingDate,Font.decode("sansserif-ITALICS-10"),
    		Color.white,GUIUtils.panelBackground);   
    JPanel closingPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    closingPanel.add(closingLabel);
    closingPanel.add(closingDate);
    closingPanel.setBackground(GUIUtils.panelBackground);
    if(OS.equals("Solaris")){
      GUIUtils.setPermanentSize(closingPanel, new Dimension(281, 22));
    }
    if(OS.equals("Windows")){
      GUIUtils.setPermanentSize(closingPanel, new Dimension(294, 22));
    }
    if(OS.equals("Linux")){
      GUIUtils.setPermanentSize(closingPanel, new Dimension(316, 22));
    }
    accountBalancePanel.add(closingPanel);
  }
	
	private void buildLine() {
		// A one-pixel-high panel whose border draws the divider between the closing-date row and
		// the message board.
		JPanel splitPanel = new JPanel();
		if (OS.equals("Solaris")) {
		   GUIUtils.setPermanentSize(splitPanel, 
				   new Dimension(282, 1));
		}
		if (OS.equals("Windows")) {
			GUIUtils.setPermanentSize(splitPanel, 
					new Dimension(295, 1));
		}
		if (OS.equals("Linux")) {
			GUIUtils.setPermanentSize(splitPanel, 
					new Dimension(316, 1));
		}
		splitPanel.setBorder(new LineBorder(GUIUtils.trimOrange));
		accountBalancePanel.add(splitPanel);
	}
  
	private void buildMessageBoard() {
    messagePanel = new JPanel();
    messagePanel.setBackground(GUIUtils.panelBackground);
    JPanel messageAreaPanel = new JPanel(new GridLayout(1,1));
    messageAreaPanel.setBackground(GUIUtils.panelBackground);
    JPanel spacerPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
    spacerPanel.setBackground(GUIUtils.panelBackground);  
    // A 3-pixel gap between the header image and the message area.
    GUIUtils.setPermanentSize(spacerPanel, new Dimension(3,46));
    if(OS.equals("Solaris")) {
      GUIUtils.setPermanentSize(messagePanel, new Dimension(281, 46));
      GUIUtils.setPermanentSize(messageAreaPanel, new Dimension(258, 46));
    }
    if(OS.equals("Windows")) {
      GUIUtils.setPermanentSize(messagePanel, new Dimension(293, 46));
      GUIUtils.setPermanentSize(messageAreaPanel, new Dimension(270, 46));
    }
    if(OS.equals("Linux")) {
      GUIUtils.setPermanentSize(messagePanel, new Dimension(315, 46));
      GUIUtils.setPermanentSize(messageAreaPanel, new Dimension(292, 46));
    }
    JLabel messageHeader = new JLabel(GUIUtils.getImage("msgbox_header.gif"));
    messagePanel.setLayout(new BoxLayout(messagePanel,BoxLayout.X_AXIS));
    messageArea = new MessageArea("");
    messagePanel.add(messageHeader);
    messagePanel.add(spacerPanel);
    messagePanel.add(messageArea);
    accountBalancePanel.add(messagePanel);
   }
	
	/**
	 * A new wrapper is made on each call but the same accountBalancePanel is reused; Swing moves a
	 * component out of its old parent when it is added to a new one, so only the latest wrapper
	 * shows the stats.
	 */
	private JPanel buildAccountBalancePanel() {
		JPanel accountBalanceDisp = new JPanel(new BorderLayout());
		JLabel balanceHeader = null;
		if(OS.equals("Solaris")){
			balanceHeader = new JLabel(
					GUIUtils.getImage("balance_header_Sol.gif"));
		}
		if(OS.equals("Windows")){
			balanceHeader = new JLabel(
					GUIUtils.getImage("balance_header_Win.gif"));
		}
		if(OS.equals("Linux")){
			balanceHeader = new JLabel(
					GUIUtils.getImage("balance_header_Lin.gif"));
		}
		accountBalanceDisp.add(balanceHeader,BorderLayout.NORTH);
		accountBalanceDisp.add(accountBalancePanel,BorderLayout.CENTER);
		return accountBalanceDisp;
	}
	
	public JPanel getAccountBalancePanel() {
	   return buildAccountBalancePanel();
	}
	
	public MessageArea getMessageArea() {
		return messageArea;
	}   
	
	/**
	 * Time and work inputs are divided by 60 to show minutes; monthly figures are shown as m plus
	 * d and lifetime as t plus m plus d, so the monthly inputs are summed with today's and the
	 * lifetime inputs with both.
	 */
	public void updateAccountInfo(long dtime,long mtime,
			long ttime,long dwork,long mwork, long twork,
			double dearn,double mearn,double tearn, 
			double dref, double mref, double tref, 
			String date, String state) { 
		 // Runs before any number is written; state must be non-null because equals is called on
		 // it here and below.
		 setState(state);
		 // Example: dtime 60000 gives (72000 - 60000) / 60 = 200, so today's tooltip ends with
		 // "Only 200 minutes remaining"; dtime 71950 gives 50 / 60 = 0, so no text is appended.
		 Long timeLeft = new Long((72000-(dtime)) / 60);
		String remaining = null;
		if ((timeLeft.intValue()>0) && !state.equals("Inactive")) remaining = " -- Only " + 
				timeLeft.toString() + " minutes remaining until you are credited " +
				"for today's work!"; 
			else remaining = "";
		try {
		  // Integer division drops leftover seconds, e.g. 119 becomes 1 minute.
		  numbers[3].setText(timeFormat.format(dtime/60));
		  numbers[3].setToolTipText(convertMins(dtime/60) + remaining);
		  // truncateString keeps the label within eight digits plus "..".
		  numbers[4].setText(truncateString(
		      String.valueOf((mtime + dtime) / 60)));
	  	  numbers[4].setToolTipText(convertMins((mtime + dtime)/60));
	  	  numbers[5].setText(truncateString(
	  	      String.valueOf((ttime + mtime + dtime) / 60)));
	  	  numbers[5].setToolTipText(convertMins((ttime+mtime + dtime)/60));
	  	  numbers[6].setText(timeFormat.format(dwork/60));
	  	  numbers[6].setToolTipText(convertMins(dwork/60));
	  	  numbers[7].setText(truncateString(
	  	      String.valueOf((mwork + dwork)/60)));
	  	  numbers[7].setToolTipText(convertMins((mwork + dwork)/60));
	  	  numbers[8].setText(truncateString(
	  	      String.valueOf((twork + mwork + dwork)/60)));
	  	  numbers[8].setToolTipText(convertMins((twork + mwork + dwork)/60));
	  	  // Earnings are shown net of referral money, e.g. dearn 5.00 and dref 1.00 show 4.00,
	  	  // while the referral row below shows the 1.00.
	  	  numbers[9].setText(GUIUtils.getMoneyFormat().format(dearn - dref));
	  	  numbers[10].setText(GUIUtils.getMoneyFormat().format(
	  	      mearn + dearn - (mref + dref)));
	  	  numbers[11].setText(GUIUtils.getMoneyFormat().format(
	  	      tearn + mearn + dearn - (tref + mref + dref)));
	  	  numbers[12].setText(GUIUtils.getMoneyFormat().format((dref)));
	  	  numbers[13].setText(GUIUtils.getMoneyFormat().format((mref + dref)));
	  	  numbers[14].setText(GUIUtils.getMoneyFormat().format(
	  	      (tref + mref + dref)));
		}
		catch (NumberFormatException nfe) {
		  logger.error("Error in number formatting for balance panel --> " +
		      nfe.getMessage());
		}
	  	// Outside the try, so the closing date updates even if a formatting error stopped the
	  	// number updates partway.
	  	closingDate.setText(date);
	}
	
	/**
	 * Shortens strings longer than eight characters, appending "..".
	 * @param ss
	 * @return
	 */
	private String truncateString(String ss) {
	  // Example: "123456789" becomes "12345678.."; strings of eight or fewer characters are
	  // returned as is.
	  if(ss.length() > 8) {
	    ss = ss.substring(0,8) + "..";
	  }
	  return ss;
	}
	
	/**
	 * Index 5 is the lifetime online-time label.
	 */
	public JLabel getTotalTime() {
		return numbers[5];
	}
    /**
     * Converts number of minutes passed in into a String representing
     * time.  Example: 345 would convert to 5hours, 45minutes.
     * @param rawMinutes  Number of minutes to be converted.
     */
	private String convertMins(long rawMinutes) {
		// 525600 is 365 x 1440 minutes, so years ignore leap days; hours use rawMinutes % 1440 so
		// they stay below 24.
		long years= rawMinutes / 525600;
		long days= (rawMinutes % 525600) / 1440;
		long hours= (rawMinutes % 1440) / 60;
		long minutes= rawMinutes % 60;
		String returnString=null;
		try {
			Vector<String> vec = new Vector<String>();
			// Units are appended without a space, e.g. 345 gives "5hours, 45minutes" and 1441
			// gives "1day, 1minute"; zero parts are skipped.
			if(years>0)
				vec.add(years + "year" 	+ ((years>1)?"s":"") );
			if(days>0)
	 			vec.add(days + "day" 	+ ((days>1)?"s":""));
			if(hours>0)
				vec.add(hours + "hour"  + ((hours>1)?"s":""));
			if(minutes>0)
				vec.add(minutes + "minute" + ((minutes>1)?"s":""));
			int size = vec.size();
			// Zero or negative input makes every part non-positive, so the result is "0 minutes".
			if(size==0)
				returnString="0 minutes";
			else {
				returnString =  vec.get(0);
				for(int i=1;i<size;i++) {
					returnString+=", "+vec.get(i);
				}			
			}
		}
		catch(NumberFormatException nfe) {
			returnString = "0 minutes";
		}
		return returnString;
	}
	/**
	 * This sets the descriptor atop the earnings column.  It changes based
	 * upon whether the user is active, inactive, or pending.
	 * @param state User's state.
	 */
	private void setState(String state) {
		// "Inactive" and "Pending" both show "Potential Earnings" but with different tooltips;
		// "Active" restores the plain title, and any other state leaves the label as it was.
		if (state.equals("Inactive")) {
			descriptions[3].setText("Potential "+titles[3]);
			descriptions[3].setToolTipText(inactiveEarningsTip);
		}
		if (state.equals("Pending")) {
			descriptions[3].setText("Potential "+titles[3]);
			descriptions[3].setToolTipText(potentialEarningsTip);
		}
		else if (state.equals("Active")) {			
			descriptions[3].setText(titles[3]);
			descriptions[3].setToolTipText(earningsTip);
		}
	}
}
