/*
 * Shared base for native browser agents: subclasses supply the name, the image handling and the
 * start and stop steps, and this class decides availability from that name. isAvailable requires
 * both the system and user preferences plus the runtime requirements. isMeetInstallRequired is a
 * separate check of total memory, available memory, disk space and averaged CPU load. Both
 * requirement checks look up the agent's config by getAgentName and pass with only a log message
 * when there is no config or no requirement section.
 */
package com.quavovel.agent;

import com.quavovel.common.Globals;
import com.quavovel.common.util.systemInfo.SystemInfo;
import com.quavovel.kernel.KernelUtils;

import java.io.IOException;

import org.apache.log4j.Logger;

public abstract class NativeBrowserAgent implements IAgent {
	protected Logger logger = Logger.getLogger(this.getClass());

	/**
	 * FFAgent ends each transaction message with two of these.
	 */
	protected final String LINE_SEPARATOR = System.getProperty("line.separator");

	public abstract String getAgentName();

	public abstract boolean isImageExists();

	public abstract boolean refreshImage() throws InterruptedException;

	public abstract void stopAgent() throws InterruptedException;

	public abstract boolean startAgent() throws InterruptedException, IOException;

	/**
	 * Both preferences must be on, and both are looked up by getAgentName.
	 */
	public boolean isPreferEnabled() {
		return KernelUtils.isSystemPrefer(this.getAgentName()) && KernelUtils.isUserPrefer(this.getAgentName());
	}

	public boolean isAvailable() {
		return this.isPreferEnabled() && this.isMeetRuntimeRequired();
	}
	
	public boolean isMeetInstallRequired() {
		ConfigLoader.AgentConfig agentConfig = ConfigLoader.getAgentConfig(this.getAgentName());
		logger.debug("AgentConfig=>" + agentConfig);

		if (agentConfig != null) {
			ConfigLoader.InstallRequirementConfig installConfig = agentConfig.getInstallConfig();
			if (installConfig != null) {
				// 物理内存大小
				int minTotalMemory = installConfig.getMinTotalMemory();
				// Each measured size is divided by 1024 and compared against the configured
				// minimum as MB, matching the units in the log messages.
				long totalMemory = SystemInfo.totalPhysicalMemory()/1024;
				if (minTotalMemory > totalMemory) {
					logger.warn("Total memory on target machine cannot meet minimum requirement, Its size is " + totalMemory
							+ " MB.");
					return false;
				}

				// 可用内存大小
				int minimumMemory = installConfig.getMinAvailMemory();
				long availMemory = SystemInfo.availPhysicalMemory()/1024;
				if (minimumMemory > availMemory) {
					logger.warn("Available memory on target machine cannot meet minimum requirement, Its size is "
							+ availMemory + " MB.");
					return false;
				}

				// 剩余磁盘空间
				int MinimumDiskSpace = installConfig.getMinAvailDiskSpace();
				long availDiskSpace = SystemInfo.availDiskSpace(Globals.getHomeDirectory().getPath())/1024; 
				if (MinimumDiskSpace > availDiskSpace) {
					logger.warn("Remaining disk space on target machine cannot meet minimum requirement, Its size is " + availDiskSpace
								+ " MB.");
					return false;
				}

				// cpu 使用率
				int maxmumCpuUtilization = installConfig.getMaxCpuUtilization();
				
				
				// Takes three CPU samples back to back and averages them with integer division;
				// for example, samples of 40, 50 and 61 give 151 / 3 = 50.
				int i = 0;
				int total = 0;
				int usedCpu = 0;
				while(i++< 3) {
					// cpuUtilization is scaled by 100 and truncated, so 0.375 becomes 37.
					usedCpu = (int) (SystemInfo.cpuUtilization() * 100);
					logger.info("Current CPU utilization is " + usedCpu + "%.");
					total = total + usedCpu;
				}  
				
				logger.info("Current average CPU utilization is " + (total/3) + "% during 3 seconds.");
				
				// Passes only if the limit is strictly above the average, so a limit of 50 with an
				// average of 50 fails; this branch returns directly and skips the final log.
				if (maxmumCpuUtilization > (total/3)) {
					return true;
				} else {
					return false;
				}
			} else {
				logger.info("Ignore checking since no installation requirement is existing yet.");
			}
		} else {
			logger.info("Ignore checking since no agent requirement is existing yet.");
		}

		logger.info("Have passed Checking installation requirement for '" + this.getAgentName() + "' agent.");
		return true;
	}

	public boolean isMeetRuntimeRequired() {
		ConfigLoader.AgentConfig agentConfig = ConfigLoader.getAgentConfig(this.getAgentName());
		logger.trace("AgentConfig=>" + agentConfig);

		if (agentConfig != null) {
			ConfigLoader.RuntimeRequirementConfig installConfig = agentConfig.getRuntimeConfig();
			if (installConfig != null) {
				// 可用内存大小
				int minimumMemory = installConfig.getMinAvailMemory();
				long availMemory = SystemInfo.availPhysicalMemory()/1024;
				// Too little memory fails at once, before the CPU is sampled.
				if (minimumMemory > availMemory) {
					logger.warn("Available memory on target machine cannot meet minimum requirement, Its size is "
							+ availMemory + " MB.");
					return false;
				}

				// cpu 使用率
				int maxCpuUtilization = installConfig.getMaxCpuUtilization();
				// Only a single sample here, and unlike the install check, a utilization equal to
				// the limit passes.
				int currentCpuUtilization = (int) (SystemInfo.cpuUtilization() * 100);
				logger.debug("Current CPU utilization on target machine is " + currentCpuUtilization + "%.");
				if (maxCpuUtilization < currentCpuUtilization) {
					logger.warn("Current CPU utilization on target machine cannot meet minimum runtime requirement, Its size is "
							+ currentCpuUtilization + "%.");
					return false;
				}
			} else {
				logger.debug("Ignore checking since no runtime requirement is existing yet for '" + this.getAgentName() + "' agent");
			}
		} else {
			logger.info("Ignore checking since no requirement definition is existing yet for '" + this.getAgentName() + "' agent");
		}

		// Reached when every check passed or was skipped because no config was found.
		logger.debug("Have passed Checking runtime requirement for '" + this.getAgentName() + "' agent.");
		return true;
	}
}
