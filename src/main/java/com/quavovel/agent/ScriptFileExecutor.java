/*
 * Runs every script file found in a tmpScripts folder under the home directory and writes each
 * run's statistics as pretty-printed XML into a tmpResults folder. Each file is parsed into a
 * Transaction, its browser-version setting picks an agent, and the agent's result is saved under
 * the script's name.
 */
package com.quavovel.agent;

import com.quavovel.common.Globals;
import com.quavovel.common.util.XMLUtils;
import com.quavovel.http.Transaction;
import com.quavovel.http.conf.Configuration;
import com.quavovel.http.data.PutStatisticsRequest;

import java.io.File;
import java.io.FileOutputStream;

import org.apache.log4j.Logger;
import org.apache.log4j.xml.DOMConfigurator;
import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public class ScriptFileExecutor {

	private static final Logger logger = Logger.getLogger(ScriptFileExecutor.class);

	// Script file directory
	private static File nbaScriptDir = new File(Globals.getHomeDirectory(), "tmpScripts");

	// Results Directory
	private static File nbaResultDir = new File(Globals.getHomeDirectory(), "tmpResults");

	/**
	 * Both folders are created first if absent, then each script is handled on its own, so one
	 * failure does not stop the others.
	 */
	public static void run() {
		if (!nbaScriptDir.exists()) {
			nbaScriptDir.mkdirs();
		}

		if (!nbaResultDir.exists()) {
			nbaResultDir.mkdirs();
		}

		File[] fss = nbaScriptDir.listFiles();
		// An empty script folder only logs a zero count and returns.
		if (fss.length == 0) {
			logger.info("No new script found, total executed test = 0.");
			return;
		}

		for (File file : fss) {
			// A fresh Transaction per file keeps one script's populated state out of the next.
			Transaction txn = new Transaction();

			logger.debug("Begin to process script file whose name is '" + file + "'");
			try {
				Element root = XMLUtils.readXMLFile(file.getAbsolutePath()).getRootElement();
				txn.populate(root);

				Configuration cfg = txn.getConfigurationManager().getDefaultConfiguration();
				String agentName = cfg.get("http://www.gomez.com/settings/browser_version");
				logger.info("Agent name is '" + agentName + "'");

				int agentType;
				// Only two setting values map to an agent type (1 or 2); any other value skips
				// this file via continue.
				if ("IE7".equalsIgnoreCase(agentName)) {
					agentType = 1;
				} else if ("FF35".equalsIgnoreCase(agentName)) {
					agentType = 2;
				} else {
					logger.error("Cannot reconize this agentType, ignore this script.");
					continue;
				}

				IAgent agent = AgentFactory.getAgent(agentType);
				PutStatisticsRequest result = agent.run(txn);

				if (result != null) {
					XMLOutputter outputter = new XMLOutputter(Format.getPrettyFormat());
					// The name appends ".xml" to the full script name, so "a.xml" yields
					// "a.xml.xml".
					File resultFile = new File(nbaResultDir, file.getName() + ".xml");
					try (FileOutputStream out = new FileOutputStream(resultFile)) {
						outputter.output(result.toXML(), out);
					}
					logger.debug("Save statistics result to " + resultFile);
				} else {
					logger.error("failed to execute " + file.getAbsolutePath() + "..");
				}
			} catch (Exception e) {
				logger.error("Cannot handle script whose name is " + file, e);
			}
		}
	}

	public static void main(String[] args) {
		// The home directory is set before the logger configuration path is built from it.
		Globals.setHomeDirectory(new File("."));
		DOMConfigurator.configure(Globals.getHomeDirectory() + "/loggerprops.xml");
		run();
	}
}
