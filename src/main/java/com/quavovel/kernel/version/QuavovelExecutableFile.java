/*
 * Handles the main program binary. When its checksum differs from the expected one, it is marked
 * dirty and a restart of that executable is scheduled, and update later replaces it. The update
 * shuts the kernel down first and downloads the new binary beside the old one with a "new" suffix.
 * It then checks the download against the expected checksum, swaps the files by renaming, and, off
 * Windows, makes the result executable.
 */
package com.quavovel.kernel.version;

import com.quavovel.common.Globals;
import com.quavovel.common.state.ProxyInfo;
import com.quavovel.common.util.NetUtils;
import com.quavovel.common.util.Utils;
import com.quavovel.http.HttpClient;
import com.quavovel.kernel.Kernel;

import java.io.File;
import java.util.Iterator;

import org.apache.log4j.Logger;
import org.jdom.Attribute;
import org.jdom.Element;

public class QuavovelExecutableFile extends QuavovelFile {
	/**
	 * log4j reference
	 */
	static Logger logger = Logger.getLogger(QuavovelExecutableFile.class.getName());

	protected static String ROOT_TAG = "QuavovelExecutable";
	public static final String CLASS_NAME = "ClassName";

	public QuavovelExecutableFile(QuavovelDirectory parent) {
		super(parent);
	}
	public QuavovelExecutableFile(File file) {
		super(file);
	}

	public void verify() {
		if (!super.isVerified()) {
			// The restart follows the queueing result, so a file the handler does not accept
			// schedules no restart.
			if (UpdateHandler.getInstance().addDirtyFile(this)) {
				UpdateHandler.getInstance().scheduleExecutableRestart(myFile.getAbsolutePath());
			}
		}
	}

	public void update()
	throws InterruptedException {
		int i = 0;
		boolean verified = false;
		logger.fatal("New Executable detected, restarting");
		Kernel.getInstance().displayMessageWithTimeout("New executable detected, restarting");

		HttpClient client = null;
		ProxyInfo proxyInfo = Kernel.getInstance().getKernelState().getProxyInfo();
		// The client stays null unless a proxy is enabled, and null is what downloadURL receives
		// for a direct connection.
		if (proxyInfo != null && proxyInfo.isProxyEnabled()) {
			client = new HttpClient();
		}

		// The kernel is stopped before any download, so it stays down even if every attempt fails.
		Kernel.getInstance().shutdown();
		// With MAX_RETRIES at 5 this makes up to five downloads, each failure followed by a
		// five-second pause, which is 25 seconds of waiting in the worst case.
		do {
			i++;
			String fromURL = getDownloadURL();
			logger.info("Downloading a new version of " + myFile.getName() + " to " + myFile.getName() + "new" +
					" from " + fromURL);
			NetUtils.downloadURL(fromURL, myFile.getAbsolutePath() + "new", client);
			if (checksum.equals(Utils.getCheckSum(new File(myFile.getAbsolutePath() + "new")))) {
				logger.info("Update succeeded.  Proceeding.");
				verified = true;
				break;
			}
			logger.warn("Update failed.  Retrying.");
			Thread.sleep(5000);
		} while (i<MAX_RETRIES);
		if (!verified) {
			logger.fatal("Could not obtain a verified copy of " + myFile.getName() + "; keeping old executable");
			return;
		}

        	File oldPeer = new File(myFile.getAbsolutePath());
        	File newPeer = new File(myFile.getAbsolutePath() + "new");
        	String execName = oldPeer.getAbsolutePath();
        	logger.error("Copying new executable over old executable");
		// The old binary is kept at the same path with "old" appended before the new one takes its
		// name.
		oldPeer.renameTo(new File(myFile.getAbsolutePath()+"old"));
		boolean success = newPeer.renameTo(new File(execName));
		if (!success) {
			logger.fatal("Failed to rename " + newPeer + " to " + execName);
		}
		if (!Globals.getOS().equals("Windows")) {
			String systemCmdString = new String("chmod 755 " + myFile.getAbsolutePath());
			logger.error("Making new executable runnable: " + systemCmdString);
			try {
				// chmod 755 gives the owner read, write and execute, and gives everyone else read
				// and execute; waitFor blocks until the command ends.
				Process p = Runtime.getRuntime().exec(new String[] {"chmod", "755", myFile.getAbsolutePath()});
				p.waitFor();
			} catch (Exception e) {
				logger.warn("Error making file executable: " + e.getMessage());
			}
		}
	}

	public int getPriority() {
		return (priority != -1 ? priority : UpdateHandler.EXECUTABLE);
	}

	public Element toXML() {
		Element xml = new Element(ROOT_TAG);
		Element parentXml = super.toXML();
		Iterator it = parentXml.getAttributes().listIterator();
		while (it.hasNext()) {
			Attribute attr = (Attribute) it.next();
			xml.setAttribute((Attribute) attr.clone());
		}

		return xml;
	}
}
