/*
 * Runs transaction scripts in a native gozilla browser process and returns the statistics that
 * process reports. A run takes the FF job-protect lock, resets the work profile from the template,
 * launches gozilla.exe with a control port and a management port, sends the transaction XML over
 * the control port, then shuts the process down through the management port. refreshImage takes
 * the same lock before it wipes the runtime folder and unpacks gozilla.zip into it. The static
 * startPort is shared state: startAgent may move it, and executeScript and stopAgent then connect
 * to the moved value and the port after it.
 */
package com.quavovel.agent;

import com.quavovel.common.Globals;
import com.quavovel.common.util.AgentEnum;
import com.quavovel.common.util.NBAService;
import com.quavovel.common.util.Utils;
import com.quavovel.common.util.Zipper;
import com.quavovel.http.Transaction;
import com.quavovel.http.conf.Configuration;
import com.quavovel.http.data.PutStatisticsRequest;
import com.quavovel.kernel.KernelUtils;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class FFAgent extends NativeBrowserAgent {

	/**
	 * Within this class, this static logger hides the protected instance logger inherited from
	 * NativeBrowserAgent.
	 */
	private static final Logger logger = Logger.getLogger(FFAgent.class);

	public static final File GOZILLA_HOME = new File(Globals.getHomeDirectory(), "agents/gozilla");

	public static final File RUNTIME_HOME = new File(GOZILLA_HOME, "runtime");

	public static final File IMAGE_HOME = new File(GOZILLA_HOME, "image");

	// Work, template and storage profile folders
	public static File workDir = new File(RUNTIME_HOME, "work/work_pool/FF35/agt_0");

	/**
	 * initAgent copies this folder over workDir before each run, so every run starts from the same
	 * profile.
	 */
	public static File templateDir = new File(RUNTIME_HOME, "storage/FF35/agt_0_template");

	/**
	 * Passed to gozilla.exe after -storage; it is not reset between runs and only goes away when
	 * refreshImage deletes the whole runtime folder.
	 */
	public static File storageDir = new File(RUNTIME_HOME, "storage/FF35/agt_0");

	// Start port of browser controlling port; the management port is the next one
	private static int startPort = 28250;

	/**
	 * Passed after -vw; only "0" or "1" survive the static check below.
	 */
	private static String FF_VISIBLE = "0";

	static {
		// A non-numeric ff_start_port makes parseInt throw before the assignment, so startPort
		// keeps 28250; for example ff_start_port=abc logs a warning and the agent uses 28250 and
		// 28251.
		try {
			FF_VISIBLE = System.getProperty("ff_visible", "0");
			logger.debug("gozilla visible mode is " + FF_VISIBLE);
			// For example ff_visible=2 is rejected here and reset to "0".
			if (!FF_VISIBLE.equals("1") && !FF_VISIBLE.equals("0")) {
				logger.warn("invalid gozilla visiable mode, default will be used.");
				FF_VISIBLE = "0";
			}

			String port = System.getProperty("ff_start_port", String.valueOf(startPort));
			startPort = Integer.parseInt(port);
			logger.debug("Start port of FF is " + startPort);
		} catch (Exception e) {
			logger.warn("invalid customized gozilla start port is provided, default port will be used.", e);
		}
	}

	/**
	 * The zipped image that refreshImage unpacks into RUNTIME_HOME; isImageExists only checks that
	 * this file exists.
	 */
	public static File getImageFile() {
		return new File(IMAGE_HOME, "gozilla.zip");
	}

	@Override
	public boolean isImageExists() {
		return getImageFile().exists();
	}

	@Override
	public synchronized boolean refreshImage() {
		logger.info("Begin to refresh FF NBA image...");

		// Only IOException is caught and turned into false; a missing image switches the FF NBA
		// option off through KernelUtils before returning false.
		try {
			if (!isImageExists()) {
				logger.error("clean gozilla image hasn't been existing yet.");
				KernelUtils.setNBAOption(AgentEnum.FF.type, false);
				return false;
			}

			logger.debug("Try to get job protected lock for FF agent before refreshing image...");
			// Same lock that run holds around a script, so the runtime folder is not deleted while
			// a script is executing under it.
			synchronized (NBAService.getFFJobProtectLock()) {
				logger.debug("Got protected lock and force to kill gozilla native process before refreshing");
				// The process is killed first because gozilla.exe runs from RUNTIME_HOME, which is
				// deleted next.
				killAgent();

				logger.debug("Delete runtime folder...");
				AgentUtils.deleteDirectory(RUNTIME_HOME);

				logger.debug("Unzip clean image to untime folder...");
				// After unpacking with the "gozilla/" argument, gozilla.exe is marked executable
				// because startAgent launches it from RUNTIME_HOME.
				Zipper.unzip(getImageFile(), RUNTIME_HOME, "gozilla/");
				new File(RUNTIME_HOME, "gozilla.exe").setExecutable(true);

				KernelUtils.setNBAOption(AgentEnum.FF.type, true);
				logger.info("Refresh gozilla image successfully.");
			}

			return true;
		} catch (IOException e) {
			logger.error(e.getMessage(), e);
			return false;
		}
	}

	@Override
	public String getAgentName() {
		return AgentEnum.FF.type;
	}

	@Override
	public synchronized PutStatisticsRequest run(Transaction txn) throws InterruptedException {
		logger.info("Get a FF Transaction [" + txn.getName() + "] for executing...");

		// Returns null without touching the browser when either the system or the user preference
		// is off.
		if (!isPreferEnabled()) {
			logger.error("Cannot execute FF test job since its preference is not enabled yet.");
			return null;
		}

		// result stays null if any step throws an exception other than InterruptedException; that
		// exception is logged and swallowed, and the remaining steps, including stopAgent, are
		// skipped.
		PutStatisticsRequest result = null;
		try {
			logger.info("Request to get job protected lock for FF agent before executing FF script...");
			// Order matters: initAgent kills leftover processes and resets the profile, startAgent
			// may move startPort, and executeScript and stopAgent use the moved port.
			synchronized (NBAService.getFFJobProtectLock()) {

				logger.debug("Clean and initialize profile for native gozilla agent...");
				initAgent();

				logger.debug("Start gozilla agent...");
				startAgent();

				logger.debug("Execute FF script...");
				result = executeScript(txn);

				logger.debug("Stop gozilla agent...");
				stopAgent();

				logger.info("FF test executing is done.");
			}
		} catch (InterruptedException e) {
			logger.warn("Got interrupted exception when running FF script, re-throw it.");
			throw e;
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}

		return result;
	}

	// Removes the silverlight capability from the transaction's default configuration.
	private void disableSilverlightSetting(Transaction txn) {
		// The key is removed from the transaction's own default configuration, and nothing here
		// puts it back afterwards.
		Configuration cfg = txn.getConfigurationManager().getDefaultConfiguration();
		if (cfg.containsKey("http://www.gomez.com/capabilities/enable_silverlight")) {
			logger.debug("Transaction script to be executed contains silverlight setting, now disable it temporary!");
			cfg.remove("http://www.gomez.com/capabilities/enable_silverlight");
		}
	}

	private PutStatisticsRequest executeScript(Transaction txn) throws InterruptedException {
		PutStatisticsRequest pReq = null;
		Socket txnSocket = null;
		try {
			// A null socket means no connection to the control port; that case is logged below and
			// null is returned.
			txnSocket = AgentUtils.getSocket(startPort, 3);
			if (txnSocket != null) {
				// 2 * 60 * 1000 * 2 = 240000 ms, so a read on the control socket waits up to four
				// minutes.
				txnSocket.setSoTimeout(2 * 60 * 1000 * 2);

				disableSilverlightSetting(txn);
				// The transaction XML is converted with Utils.toString using a space argument and
				// followed by two platform line separators before it is sent.
				String txnContent = Utils.toString(txn.toXML(), " ") + LINE_SEPARATOR + LINE_SEPARATOR;

				logger.debug("Send script to gozilla agent, whose conent is:\n" + txnContent);
				pReq = AgentUtils.getStatisticsResult(txnSocket, txnContent);
				// A null result from getStatisticsResult is returned unchanged.
				if (pReq != null) {
					pReq.setBrowserType("2");
				}
			} else {
				logger.error("Failed to execute script since PEER cannot connect to gozilla agent, probably, gozilla agent is not started yet!");
			}
		} catch (IOException e) {
			logger.error(e.getMessage(), e);
		} finally {
			// Any exception from close is ignored, including the NullPointerException when no
			// socket was obtained.
			try {
				txnSocket.close();
			} catch (Exception ignore) {
			}
		}

		return pReq;
	}

	/**
	 * Kills leftover gozilla processes before deleting workDir, then copies templateDir into a
	 * fresh workDir.
	 */
	private void initAgent() {
		// start fresh gozilla
		logger.debug("force to kill native gozilla process before refresh default profiles...");
		killAgent();

		// delete and then copy profile
		logger.debug("Delete previous working profile...");
		AgentUtils.deleteDirectory(workDir);

		logger.debug("Copy default template profile as work profile...");
		AgentUtils.copyDirectory(templateDir, workDir);
	}

	@Override
	public synchronized boolean startAgent() throws InterruptedException, IOException {
		// startPort is static, so the port chosen here stays in effect for executeScript,
		// stopAgent and later runs.
		startPort = AgentUtils.getAvailPort(startPort);
		logger.debug("Got a open port for transaction communication, port is " + startPort);

		List<String> cmds = new ArrayList<String>();
		// gozilla.exe gets the control port after -tsport and startPort + 1 after -csport, for
		// example 28250 and 28251 by default.
		cmds.add(RUNTIME_HOME.getAbsolutePath() + "/gozilla.exe");
		cmds.add("-no-remote");
		cmds.add("-profile");
		cmds.add(workDir.getAbsolutePath());
		cmds.add("-vw");
		cmds.add(FF_VISIBLE);
		cmds.add("-tsport");
		cmds.add(String.valueOf(startPort));
		cmds.add("-csport");
		cmds.add(String.valueOf(startPort + 1));
		cmds.add("-storage");
		cmds.add(storageDir.getAbsolutePath());
		cmds.add("about:blank");

		logger.debug("Start gozilla agent comand:" + cmds);

		ProcessBuilder p = new ProcessBuilder(cmds);
		// Merges the child's stderr into its stdout; that stream is not read here.
		p.redirectErrorStream(true);

		final Process ps = p.start();
		logger.debug("Start gozilla process...");
		// exitValue throws while the process is still running, so this polls once a second and
		// returns true only after the launched process has exited; an interrupt during the sleep
		// propagates as InterruptedException.
		while (true) {
			try {
				ps.exitValue();
			} catch (Exception e) {
				Thread.sleep(1000);
				continue;
			}

			logger.info("Start gozilla process done.");
			return true;
		}
	}

	@Override
	public synchronized void stopAgent() throws InterruptedException {
		Socket mgtSocket = null;
		try {
			// Sends "shutdown -f" in UTF-8 to the management port; any failure, including a
			// NullPointerException from a null socket, falls through to killAgent.
			mgtSocket = AgentUtils.getSocket(startPort + 1, 3);
			OutputStream output = mgtSocket.getOutputStream();
			output.write("shutdown -f".getBytes("UTF-8"));
			output.flush();
			output.close();
		} catch (Exception e) {
			logger.info("Stop gozilla agent fail, reason is " + e.getMessage() + ", now force to kill it...");
			killAgent();
		} finally {
			// Errors from close, including on a null socket, are ignored.
			try {
				mgtSocket.close();
			} catch (Exception ignore) {
			}
		}

		return;
	}

	/**
	 * Targets the process name gozilla.exe, not the Process object started in startAgent.
	 */
	private void killAgent() {
		AgentUtils.killProcess("gozilla.exe");
	}
}
