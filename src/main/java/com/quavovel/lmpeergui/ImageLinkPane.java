/*
 * Turns a `JLabel` into a clickable image link. A click opens the given URL, and the tool tip
 * shows that URL. With `onOff` true it swaps between "…OFF.gif" and "…ON.gif" icons as the mouse
 * leaves or enters. With `onOff` false the named image stays fixed and only the cursor changes on
 * hover.
 */
package com.quavovel.lmpeergui;

import com.quavovel.common.util.NetUtils;
import com.quavovel.kernel.GUIUtils;

import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JLabel;
import javax.swing.JPanel;

import org.apache.log4j.Logger;

public class ImageLinkPane extends JLabel implements MouseListener
{
//  Initialize the logger

static Logger logger = Logger.getLogger(ImageLinkPane.class.getName());

//  Initialize the constants
//--------------------------

  private boolean imageStates;

  private static final String imageON  = "ON.gif";
  private static final String imageOFF = "OFF.gif";


//  Other class fields
//--------------------

  private String linkImageName;
  private String imageLinkURL;

  private int mouseStatus;

//  Constructor
//-------------

  public ImageLinkPane(JPanel hostPanel, String imageName, String linkURL, boolean onOff)
  {
    this.linkImageName = imageName;
    this.imageLinkURL  = linkURL;
    this.imageStates   = onOff;

    // The background is copied from the host panel only here, so later colour changes on that
    // panel are not picked up.
    setBackground(hostPanel.getBackground());
    
    if (this.imageStates)
    {
      // A link starts in the OFF state until the mouse first enters.
      setIcon(GUIUtils.getImage(updateImageName(this.linkImageName, this.imageOFF)));
      addMouseListener(this); 
    }
    
    else if (!this.imageStates)
    {
      setIcon(GUIUtils.getImage(this.linkImageName));
      addMouseListener(this); 
    }
    
    setToolTipText(linkURL);
  }

//  Modify the image states
//-------------------------

  private String updateImageName(String imageName, String imageState)
  {
    // Drops the last four characters (the ".gif" extension) and appends the state suffix. For
    // example, "home.gif" becomes "home" + "OFF.gif" = "homeOFF.gif". A name shorter than four
    // characters makes `substring` throw.
    String baseImageName = imageName.substring(0, imageName.length() - 4);
    return baseImageName + imageState;
  }

//  Mouse listeners
//-----------------

  public void mouseEntered(MouseEvent me)
  {
    this.mouseStatus = MouseEvent.MOUSE_ENTERED;
    // The hand cursor is set on every hover, whether or not the icon toggles.
    setCursor(new Cursor(Cursor.HAND_CURSOR));

    if (this.imageStates)
    {
      setIcon(GUIUtils.getImage(updateImageName(this.linkImageName, this.imageON)));    
    }
  }

  public void mouseExited(MouseEvent me)
  {
    this.mouseStatus = MouseEvent.MOUSE_EXITED;
    setCursor(new Cursor(Cursor.DEFAULT_CURSOR));

    if (this.imageStates) 
    {
      setIcon(GUIUtils.getImage(updateImageName(this.linkImageName, this.imageOFF)));
    }
  }

  public void mousePressed(MouseEvent me)
  {
  }

  public void mouseReleased(MouseEvent me)
  {
  }

  public void mouseClicked(MouseEvent me)
  {
    // Opening the link happens on click only; press and release do nothing on their own.
    NetUtils.openURL(imageLinkURL);
  }
}
