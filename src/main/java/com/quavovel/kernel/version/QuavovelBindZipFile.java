package com.quavovel.kernel.version;

import com.quavovel.common.util.Zipper;

import java.io.File;
import java.util.Iterator;

import org.apache.log4j.Logger;
import org.jdom.Attribute;
import org.jdom.Element;

/**
 * Represents <bind.zip> in <version_dir>.
 *    
 */
public class QuavovelBindZipFile extends QuavovelFile
{
  // *********************Static Fields*********************
  /** The bind dir file name. **/
  public static String FILE_NAME = "bind.zip";

  // *******************Instance Fields*********************
  private Logger logger = Logger.getLogger(this.getClass());

  /**
   * Constructs for building objects of this class.
   * @param parentDirectory , parent directory.
   */
  public QuavovelBindZipFile(QuavovelDirectory parentDirectory)
  {
    super(parentDirectory);
  }

  /**
   * Constructs for building objects of this class.
   * @param file , file verified.
   */
  public QuavovelBindZipFile(File file)
  {
    super(file);
  }

  /** Builds an element carrying copies of the parent's XML attributes. */
  public Element toXML()
  {
    Element xml = new Element(this.getRootTag());
    Element parentXml = super.toXML();

    // promote file attributes to the container directory element
    Iterator it = parentXml.getAttributes().listIterator();
    while (it.hasNext())
    {
      Attribute attr = (Attribute) it.next();
      xml.setAttribute((Attribute) attr.clone());
    }
    return xml;
  }

  /**
   * Updates this file and unzips it into its parent folder.
   * @param newFile , new file.
   * @return boolean, true if the file was updated and unzipped.
   */
  protected boolean doUpdateFile(File newFile)
  {
    boolean updated = super.doUpdateFile(newFile);
    if (updated)
    {
      try
      {
        logger.debug("Unzip file: " + myFile);
        Zipper.unzip(
          myFile,
          myFile.getParentFile(),
          null);
      }
      catch (Exception e)
      {
        logger.error("Cannot unzip " + myFile, e);
        return false;
      }
    }
    return updated;
  }

}
