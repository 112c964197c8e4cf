/*
 * Base type for every patchable file in the versioned tree, and a leaf node of that tree. An
 * instance is filled either from a patch XML element through populate or from a local file through
 * the File constructor. verify compares the local checksum with the expected one and, on a
 * mismatch, queues the file with UpdateHandler and schedules any restarts it requests. update then
 * downloads a replacement beside the file with a "new" suffix, retrying, and doUpdateFile checks
 * it and moves it into place. Priority orders files, lower values first.
 */
package com.quavovel.kernel.version;

import com.quavovel.common.Globals;
import com.quavovel.common.include.ITransportable;
import com.quavovel.common.include.XMLParseException;
import com.quavovel.common.state.ProxyInfo;
import com.quavovel.common.util.DownloadManager;
import com.quavovel.common.util.NetUtils;
import com.quavovel.common.util.Utils;
import com.quavovel.http.HttpClient;
import com.quavovel.kernel.Kernel;
import com.quavovel.kernel.KernelState;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

import org.apache.log4j.Logger;
import org.jdom.Element;

/**
 * Root class for all Peer files that could potentially be patched
 *
 * Best practice would be to only implement the following:
 *
 * verify - method to verify that local object is up to date
 * update - method to update local object
 * toXML - method that outputs XMLElements for this class in patch request
 * populate - method generate java object for appropriate xml in response
 */

public class QuavovelFile
    extends DefaultMutableTreeNode
    implements ITransportable, Comparable<QuavovelFile> {

  private static Logger logger = Logger.getLogger(QuavovelFile.class.getName());

  protected File myFile;
  /**
   * Set only by the parent constructor; populate resolves the file against it, or against the home
   * directory when it is null.
   */
  protected QuavovelDirectory myParentDirectory;
  protected String checksum = null;
  protected String name = null;
  /**
   * -1 means unset: getPriority then falls back to a per-type constant, and toXML writes no
   * priority attribute.
   */
  protected int priority = -1;
  /**
   * For both restart fields, -1 means no restart, 0 means a restart with no argument, and a
   * positive value is passed to the scheduler.
   */
  protected int restartPeer = -1;
  protected int restartExecutable = -1;

  private static String ROOT_TAG = "QuavovelFile";

  public static final String CHECKSUM = "checksum";
  public static final String NAME = "name";
  public static final String PRIORITY = "priority";
  public static final String RESTART_PEER = "restartPeer";
  public static final String RESTART_EXECUTABLE = "restartExecutable";

  public QuavovelFile() {
  }

  public QuavovelFile(QuavovelDirectory parentDirectory) {
    myParentDirectory = parentDirectory;
  }

  public void populate(Element xml) throws XMLParseException {
    String value = xml.getAttributeValue(CHECKSUM);
    // Attribute values are trimmed, and a missing attribute leaves the field null.
    checksum = (value!=null) ? value.trim() : null;

    value = xml.getAttributeValue(NAME);
    name = (value!=null) ? value.trim() : null;

    try {
      value = xml.getAttributeValue(PRIORITY);
      // An absent priority stays -1; a non-numeric one is only logged, which leaves priority at
      // its current value.
      priority = (value!=null) ? Integer.parseInt(value) : -1;
    } catch (NumberFormatException e) {
      logger.warn("Priority id was not a number.  Defaulting to 50");
    }
    // Restart requests arrive as child elements, and one without a priority attribute, as toXML
    // writes it, reads as 0.
    Element el = xml.getChild(RESTART_EXECUTABLE);
    if (el != null) {
        value = el.getAttributeValue(PRIORITY);
        restartExecutable = (value!=null) ? Integer.parseInt(value) : 0;
    }
    el = xml.getChild(RESTART_PEER);
    if (el != null) {
        value = el.getAttributeValue(PRIORITY);
        restartPeer = (value!=null) ? Integer.parseInt(value) : 0;
    }

    // Without a name, myFile stays null.
    if (name != null){
      if (myParentDirectory == null) {
      myFile = new File(Globals.getHomeDirectory(), name);
      logger.debug("Parent is null, defaulting to root, file looks like: " + myFile);
      }
      else {
        myFile = new File(myParentDirectory.getFile(), name);
      }
    }
    else {
      logger.fatal("File name is null in populate");
    }
  }

  public boolean isVerified(File fileToVerify) {
    String sum;
    if (fileToVerify.exists()) {
      sum = Utils.getCheckSum(fileToVerify);
      logger.debug("Calculated checksum of " + sum + " for file " +
                   fileToVerify.getName() + " with defined sum of " + checksum);
      // A missing file, or a null checksum on either side, counts as unverified, so a file with no
      // expected checksum never verifies.
      if (sum != null && checksum != null && sum.equals(checksum)) {
        logger.info(fileToVerify.getName() + " verified!");
        return true;
      }
    }
   return false;
  }

  public boolean isVerified() {
      return isVerified(myFile);
  }

  /**
   * Restarts are scheduled only for a file that fails verification and is accepted by
   * addDirtyFile; for example restartPeer 0 calls scheduleKernelRestart with no argument, while
   * restartPeer 30 passes 30.
   */
  public void verify() {
    if (!isVerified()) {
      UpdateHandler handler = UpdateHandler.getInstance();
      if (handler.addDirtyFile(this)) {
	  if (restartPeer != -1) {
	      if (restartPeer == 0) {
		  handler.scheduleKernelRestart();
	      } else {
		  handler.scheduleKernelRestart(restartPeer);
	      }
	  }
	  if (restartExecutable != -1) {
	      if (restartExecutable == 0) {
		  handler.scheduleExecutableRestart(Utils.getExecutablePath());
	      } else {
		  handler.scheduleExecutableRestart(restartExecutable, Utils.getExecutablePath());
	      }
	  }
      }
    }
  }

    protected int MAX_RETRIES = 5;
    protected String downloadURL = null;

    protected String getDownloadURL() {
        // When the VERSION_FILE system property is set, the relative path without its leading
        // slash resolves against that URL, so the file is fetched from the same folder as the
        // version file; a malformed property falls back to the default.
        if (System.getProperty("VERSION_FILE") != null) {
            try {
                URL versionUrl = new URL(System.getProperty("VERSION_FILE"));
                URL downloadUrl = new URL(versionUrl, getRelativePath(myFile.getAbsolutePath()).substring(1));
                return downloadUrl.toString();
            } catch (MalformedURLException e) {
                logger.error("Error computing custom URL based on VERSION_FILE, reverting to default URL path", e);
            }
        }
        // The default joins the web server, the package path and the relative path with slashes,
        // unless setDownloadURL supplied a full URL.
        return (downloadURL == null ? Globals.getWebServer() + "/" + Globals.getPackagePath() + "/" + getRelativePath(myFile.getAbsolutePath()) : downloadURL);
    }

    protected void setDownloadURL(String url) {
        this.downloadURL = url;
    }

  /**
   * An HttpClient is used only when the kernel reports an enabled proxy; otherwise null goes to
   * the downloader, including when there is no kernel instance.
   */
  public void update() throws InterruptedException {
      HttpClient client = null;
      ProxyInfo proxyInfo = null;
      Kernel kernel = Kernel.getInstance();
      if (kernel != null) {
          KernelState kernelState = kernel.getKernelState();
          if (kernelState != null) {
              proxyInfo = kernelState.getProxyInfo();
          }
          if ((proxyInfo != null) && proxyInfo.isProxyEnabled()) {
              client = new HttpClient();
          }
      }
      update(client);
  }

  public void update(DownloadManager downloader) throws InterruptedException {
    int i = 0;
    File newFile = new File(myFile.getAbsolutePath() + "new");
    // Makes up to MAX_RETRIES downloads, each reusing the same "new" path and followed by a
    // five-second sleep after a failure; if all of them fail, the method returns without an
    // exception.
    while (i<MAX_RETRIES) {
      i++;
      String fromURL = getDownloadURL();
      logger.info("Downloading a new version of " + myFile.getName() + " to " + newFile +
               " from " + fromURL);
      NetUtils.downloadURL(fromURL, newFile.getAbsolutePath(), downloader);
      if (newFile.exists()) {
	  if (doUpdateFile(newFile)) {
	      return;
	  }
      } else {
	  logger.error("Download failed");
      }
      logger.warn("Update failed.  Retrying.");
      Thread.sleep(5000);
    }
  }

  /**
   * The download must match the expected checksum before it touches the target. The fast path is a
   * rename over the file. If that fails, the target is deleted and the rename is retried; if
   * either step fails, the contents are copied through a file: URL, the temp file is deleted and
   * the target is verified again. Returns true only when one of these paths succeeds.
   */
  protected boolean doUpdateFile(File newFile) {
      if (isVerified(newFile)) {
	  logger.info("New file looks good.  Proceeding.");
	  boolean success = newFile.renameTo(myFile);
	  if (!success) {
	      logger.error("Rename of temp file failed.  Assuming Windows and trying to be more graceful");
	      if (myFile.delete()) {
		  success = newFile.renameTo(myFile);
		  if (success) {
		      return true;
		  }
		  else {
		      logger.error("Failed to move new file to old name");
		  }
	      }
	      else {
		  logger.error("Failed to delete old file");
	      }
	      // There are situations where rename on Windows doesn't work, so
              // force the issue and copy the file contents over the old file
              logger.error("All else failed, resorting to bitwise copy");
              try {
		  File result = NetUtils.downloadURLImmediate(new URL("file:" + newFile.getAbsolutePath()), myFile.getAbsolutePath());
                  if (result == null) {
                      logger.error("Failed to move file over existing file");
                      return false;
                  }
                  success = newFile.delete();
                  if (!success) {
                      logger.error("Failed to delete superfluous temp version file");
                  }
                  if (isVerified()) {
		      return true;
		  }
		  else {
		      logger.error("Failed to verify new file after bitwise copy");
		  }
              }
              catch (MalformedURLException e) {
		  logger.error("Bad URL for bitwise copy of file.  This is shockingly bad.");
	      }
	      catch (Exception e) {
		  logger.error("Caught exception during bitwise copy", e);
	      }
	  }
	  else {
	      // Even a successful first rename is verified again at the target path.
	      if (isVerified()) {
		  return true;
	      }
	      logger.error("Failed to verify file after rename");
	  }
      }
      else {
	  logger.error("Failed to verify new version at " + newFile.getAbsolutePath());
      }
      return false;
  }

    public String getName() {
        return name;
    }


    public String getCheckSum() {
        return checksum;
    }


    public File getFile() {
        return myFile;
    }


    public String getUID(){
        return getRelativePath(myFile.getAbsolutePath());
    }

    public String getRelativePath(String absolutePath) {
        // Strips the home directory prefix, so the path must lie under it; for example home
        // /opt/app and file /opt/app/lib/a.jar give /lib/a.jar, which also serves as the file's
        // UID.
        String relative = absolutePath.substring(Globals.getHomeDirectory().getAbsolutePath().length());
        if (Globals.getOS().equals("Windows")) {
            // Version file is written with generic path separators
            relative = relative.replace('\\', '/');
        }
        return relative;
    }

  public String toString(Element el) {
    return Utils.toString(el);
  }

  /**
   * Utility method to convert class name into root tag
   */
  public String getRootTag() {
      // For com.quavovel.kernel.version.QuavovelKernelFile this returns QuavovelKernelFile.
      String className = this.getClass().getName();
      return className.substring(className.lastIndexOf('.') + 1);
  }

    public String toString() {
        return getName();
    }

  public int getPriority() {
    return (priority != -1 ? priority : UpdateHandler.FILE);
  }

  /**
   * Compare class. Class with lower priority will be listed on the front position of TreeSet.
   */
  public int compareTo(QuavovelFile pFile) {
    // Compares priority only, so two files with the same priority return 0 whatever their names.
    if(this.getPriority() < pFile.getPriority())
      return -1;
    else if(this.getPriority() == pFile.getPriority())
      return 0;
    else return 1;
  }

  public QuavovelFile(File file) {
    // Builds a node from a local file: directories get no checksum, and the parent link stays
    // unset.
    myFile = file;
    name = file.getName();
    if (!file.isDirectory()) {
      checksum = Utils.getCheckSum(file);
    }
  }

  public Element toXML() {
    Element file = new Element(ROOT_TAG);
    file.setAttribute(NAME, name);
    // Only regular files carry a checksum attribute.
    if (myFile.isFile()) {
      file.setAttribute(CHECKSUM, checksum);
    }
    if (priority != -1) {
        file.setAttribute(PRIORITY, Integer.toString(priority));
    }
    // Jars whose name lacks "Project" request a kernel restart, so Kernel.jar gets this child and
    // MyProject.jar does not; populate reads the empty child as restartPeer 0.
    if ((myFile.getName().indexOf(".jar") != -1) && (myFile.getName().indexOf("Project") == -1)) {
      file.addContent(new Element(RESTART_PEER));
    }

    return file;
  }

  // === Tree Node Methods =======================================================

  public TreeNode getParent() {
    return myParentDirectory;
  }
  /**
   * Leaf answers: no children, and -1 from both getChildCount and getIndex.
   */
  public boolean isLeaf() {
      return true;
  }

  public TreeNode getChildAt(int childIndex) {
    return null;
  }

  public int getChildCount() {
    return -1;
  }

  public Enumeration children() {
    return null;
  }

  public int getIndex(TreeNode node) {
    return -1;
  }

  public boolean getAllowsChildren() {
    return false;
  }
}
