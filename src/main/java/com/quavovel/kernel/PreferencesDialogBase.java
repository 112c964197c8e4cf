/*
 * Abstract dialog base that reads country names from a text file in the home directory and fills a
 * combo box with them, also storing them in a set; subclasses supply the login prompt.
 */
package com.quavovel.kernel;

import com.quavovel.common.Globals;

import java.awt.Frame;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashSet;

import javax.swing.JComboBox;
import javax.swing.JDialog;

import org.apache.log4j.Logger;

public abstract class PreferencesDialogBase extends JDialog
{
  static final Logger logger = Logger.getLogger(PreferencesDialogBase.class.getName());

  protected HashSet<String> validCountries = new HashSet<String>();

  public PreferencesDialogBase(Frame frame, String pref_window_title)
  {
    super(frame, pref_window_title);
  }

  /**
   * Any read failure is logged, not thrown, so callers get an empty or partial list.
   */
  public static final ArrayList<String> readCountryList()
  {
    ArrayList<String> rvalue = new ArrayList<String>();

    try
    {
      BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(new File(Globals.getHomeDirectory(), "country_list.txt"))));
      String line = null;
      while ((line = br.readLine()) != null)
      {
        rvalue.add(line);
      }
    }
    catch (Exception e)
    {
      logger.fatal("Failed to read country list", e);
    }

    return rvalue;
  }

  protected JComboBox getCountryComboBox()
  {

    ArrayList<String> countryArray = readCountryList();
    // Every call rereads the file and adds to the set, and duplicates collapse. A file naming one
    // country twice gives an array of 2 but a set of 1.
    validCountries.addAll(countryArray);
    String[] countries = countryArray.toArray(new String[countryArray.size()]);
    logger.info("There are " + countries.length + " countries");
    logger.info("There are " + validCountries.size() + " valid countries");

    return new JComboBox(countries);
  }

  /**
   * Ask the user for login information
   */
  public abstract void requestLoginInformation();

}
