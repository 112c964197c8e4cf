/*
 * Supplies the Firefox agent name and thread name to the inherited native-agent versioning, and
 * after handling refreshes the agent image when the versioning controller holds no entry for this
 * file's key.
 */
package com.quavovel.kernel.version;

import com.quavovel.common.util.AgentEnum;

import java.io.File;

/**
 * Versioning controller for the gozilla Firefox NBA agent
 */
public class QuavovelGozillaAgentFile extends QuavovelNativeAgentFile {
	public QuavovelGozillaAgentFile(QuavovelDirectory parentDirectory) {
		super(parentDirectory);
	}
	
	public QuavovelGozillaAgentFile(File file) {
		super(file);
	}
	
	protected String getAgentName() {
		return AgentEnum.FF.type;
	}
	
	protected void afterHandle() throws Exception {
		// A null lookup counts as versioning finished; a remaining entry skips the refresh and
		// only logs a warning.
		if (VersioningController.get(getKey()) == null) {
			logger.info("FF-NBA image download completely, try to refresh clean image to runtime folder...");
			agent.refreshImage();
		} else {
			logger.warn("FF-NBA images hasn't versioning completely.");
		}
	}
	
	protected String getThreadName() {
		return "FF-NBA-versioning Thread";
	}
}
