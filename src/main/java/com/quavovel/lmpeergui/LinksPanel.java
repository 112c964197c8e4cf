/*
 * Builds a fixed-size sidebar of five image links whose target URLs come from Parameters, using
 * built-in defaults, and rebuilds the links when one of those parameters changes. The constructor
 * reads the URLs, registers for changes, and fills linkHolder. parameterChanged stores the new URL
 * and replaces the whole holder. The URL fields and linkHolder are static, so every instance
 * shares them.
 */
package com.quavovel.lmpeergui;

import com.quavovel.common.ParameterChangedEvent;
import com.quavovel.common.ParameterChangedListener;
import com.quavovel.common.Parameters;
import com.quavovel.kernel.GUIUtils;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

public class LinksPanel implements ParameterChangedListener {
   //  Variables
    private JPanel	linksPanel			= null;
    /**
     * Position x here pairs with position x of each imageLinkURL array, so both lists must keep
     * the same order and length.
     */
    private static String imagesForLinks[] = { "leaderboards_.gif", "tellafriend_.gif", "acctinfo_.gif",
														  "communityHome_.gif", "peerDetails_.gif" };
    
    private static String leaderboardsURL; 
    private static String referURL;
    private static String homeURL;
    private static String indexURL;
    private static String detailsURL;
        
    private static JPanel	linkHolder;



     /**
      * Constructor
      */
     
     public LinksPanel() {
    	 linksPanel			= new JPanel(new GridLayout(1,1));
        linksPanel.setBackground(GUIUtils.panelBackground);
      	
        linksPanel.setBorder(new LineBorder(GUIUtils.trimOrange));   //Change dim of both as images change
        GUIUtils.setPermanentSize(linksPanel,new Dimension(97, 82)); //Change dim of both as images change
      	
        // linkHolder must exist before the loop below adds the link panes to it.
        initLinkHolder();

        Parameters p = Parameters.getInstance();
        leaderboardsURL = p.getParam("kernel.panel.LinksPanel.Leaderboards", "http://www.altavia-peers.example/TopPeers.aspx");
        referURL = p.getParam("kernel.panel.LinksPanel.Refer", "http://www.altavia-peers.example/referral.aspx");
        homeURL = p.getParam("kernel.panel.LinksPanel.CustomHomepage", "http://www.altavia-peers.example/CAC_Home.aspx");
        indexURL = p.getParam("kernel.panel.LinksPanel.Index", "http://www.altavia-peers.example/default.aspx");
        detailsURL = p.getParam("kernel.panel.LinksPanel.Details", "http://www.altavia-peers.example/Program.aspx");
        
        String imageLinkURL [] = { leaderboardsURL, referURL, homeURL, indexURL, detailsURL };
        
        p.addListener(this);
       	
        for (int x=0; x < imagesForLinks.length; x++)
        	linkHolder.add(new ImageLinkPane(linksPanel, imagesForLinks[x], imageLinkURL[x],true));
        linksPanel.add(linkHolder);
      }

     
      private void initLinkHolder() {
      	// One single-column row per image, so five stacked rows for the five entries.
      	linkHolder = new JPanel(new GridLayout(imagesForLinks.length, 1));
      	linkHolder.setBorder(new EmptyBorder(3,3,0,3));
      	GUIUtils.setPermanentSize(linkHolder,new Dimension(92, 75));
      	linkHolder.setBackground(GUIUtils.panelBackground);
      }

     public void parameterChanged(ParameterChangedEvent event) {
    		String key = event.getName();
    		String value = event.getValue();
    		
    		// An event with a null name or value is ignored, leaving the current links unchanged.
    		if((key != null) && (value != null)) {
    			if(key.equals("kernel.panel.LinksPanel.Leaderboards")) {
   					leaderboardsURL = value;
   				}
   				else if(key.equals("kernel.panel.LinksPanel.Refer")) {
   					referURL = value;
   				}
   				else if(key.equals("kernel.panel.LinksPanel.CustomHomepage")) {
   					homeURL = value;
   				}
   				else if(key.equals("kernel.panel.LinksPanel.Index")) {
   					indexURL = value;
   				}
   				else if(key.equals("kernel.panel.LinksPanel.Details")) {
   					detailsURL = value;
   				}
   				else
   				{
   					// Keys for other settings return here, so only these five keys trigger a
   					// rebuild.
   					return;
   				}
   				
   				// Each ImageLinkPane gets its URL when it is built, so all five panes are rebuilt
   				// from the current URLs rather than one being edited in place.
   				linksPanel.remove(linkHolder);
   				initLinkHolder();
   				
   		        String imageLinkURL [] = { leaderboardsURL, referURL, homeURL, indexURL, detailsURL };
   		        for (int x=0; x < imagesForLinks.length; x++) {
   		        	linkHolder.add(new ImageLinkPane(linksPanel, imagesForLinks[x], imageLinkURL[x],true));
   		        }
   		        linksPanel.add(linkHolder);
   		        // Children were swapped on a container that may already be showing, so layout and
   		        // painting are requested again.
   		        linksPanel.revalidate();
   		        linksPanel.repaint();
   			}
    	}
   
   		/**
   		 * Each call builds a new header wrapper around the same linksPanel; Swing lets a component
   		 * have only one parent, so adding it here takes it out of any wrapper returned earlier.
   		 */
   		private JPanel buildLinksPanel(){
   			JPanel navPanel = new JPanel(new BorderLayout());
   			JLabel navHeader = new JLabel(GUIUtils.getImage("nav_header_all.gif"));
        
   			navPanel.add(navHeader, BorderLayout.NORTH);
   			navPanel.add(linksPanel, BorderLayout.CENTER);
   
   			return navPanel;	  
   		}
   		public JPanel getLinksPanel(){
   			return buildLinksPanel();   
   		}
   }
