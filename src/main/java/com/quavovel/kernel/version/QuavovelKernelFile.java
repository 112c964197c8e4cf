/*
 * Represents the kernel jar. A checksum mismatch queues it with UpdateHandler and schedules a
 * kernel restart, and update shuts the running kernel down before the base download-and-replace
 * runs. Its XML element carries the base attributes under its own tag, and its default priority is
 * the handler's KERNEL value.
 */
package com.quavovel.kernel.version;

import com.quavovel.common.util.Utils;
import com.quavovel.kernel.Kernel;

import java.io.File;
import java.util.Iterator;

import org.apache.log4j.Logger;
import org.jdom.Attribute;
import org.jdom.Element;

/**
 * Represents a kernel jar computing unit during versioning and restart.
 */


public class QuavovelKernelFile
    extends QuavovelFile {

  /**
   * log4j reference
   */
  static Logger logger = Logger.getLogger(QuavovelKernelFile.class.getName());
  /**
   * Equals the simple class name, so a directory's populate rebuilds this type by reflection.
   */
  protected static String ROOT_TAG = "QuavovelKernelFile";

  public static final String CLASS_NAME = "ClassName";
  public static final String SERVER = "Server";
  public static final String PORT = "Port";

  public QuavovelKernelFile(QuavovelDirectory parent) {
    super(parent);
  }

  public QuavovelKernelFile(File file) {
    super(file);
  }

  public void verify() {
    if (!super.isVerified()) {
      // Unlike the base verify, this ignores restartPeer and restartExecutable and always asks for
      // a plain kernel restart once the file is accepted.
      if (UpdateHandler.getInstance().addDirtyFile(this)) {
	  UpdateHandler.getInstance().scheduleKernelRestart();
      }
    }
  }

  public void update() throws InterruptedException {
      logger.fatal("New Kernel detected, scheduling restart");
      Kernel.getInstance().displayMessageWithTimeout("New Kernel detected, restarting");
      // The kernel is shut down before the download starts, so it stays down whatever the
      // download's outcome.
      Kernel.getInstance().shutdown();
      super.update();
  }

  /**
   * Convert Java object to XML element, and match xml element and java object
   *   methods, populate should be defined as the opposite way of this method.
   */
  public Element toXML() {
      Element xml = new Element(ROOT_TAG);
      Element parentXml = super.toXML();
      // Only attributes are copied, so the base element's restart child is dropped, and populate
      // sees no restartPeer for this tag.
      Iterator it = parentXml.getAttributes().listIterator();
      while (it.hasNext()) {
	  Attribute attr = (Attribute) it.next();
	  xml.setAttribute((Attribute) attr.clone());
      }
    
      int port;
      String server = Utils.getStringFromManifest(myFile.getAbsolutePath(), SERVER);
      if (server == null) {
	  logger.warn("Location value is null, defaulting to porivoapp");
	  server = "glm-ssl-s.quavovel.example";
      }
    
      try {
	  String intStr = Utils.getStringFromManifest(myFile.getAbsolutePath(), PORT);
	  if (intStr != null) {
	      port = Integer.parseInt(intStr);
	  }
      } catch (NumberFormatException e) {
	  logger.error("Failed to read port from file, defaulting to 443");
      }
    
      return xml;
  }

  public String toString(Element el) {
    return Utils.toString(el);
  }


  public int getPriority() {
    return (priority != -1 ? priority : UpdateHandler.KERNEL);
  }
}
