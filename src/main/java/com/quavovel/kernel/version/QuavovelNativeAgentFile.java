package com.quavovel.kernel.version;

import com.quavovel.agent.AgentFactory;
import com.quavovel.agent.NativeBrowserAgent;
import com.quavovel.kernel.Kernel;
import com.quavovel.kernel.KernelUtils;

import java.io.File;

/**
 * A large file tied to a browser agent; the agent name is also the VersioningController key, so
 * each agent has its own versioning slot.
 */
public abstract class QuavovelNativeAgentFile extends QuavovelLargeFile {

    public static String ROOT_TAG = "QuavovelNativeAgentFile";

    protected NativeBrowserAgent agent;

    // /////////////////////////////////////////////////////////////
    // ///////////// Constructors ///////////////////////
    // /////////////////////////////////////////////////////////////

    public QuavovelNativeAgentFile(QuavovelDirectory parentDirectory) {
        super(parentDirectory);
        // getAgentName() is abstract and called during construction, so subclass fields are not
        // yet set when it runs.
        this.agent = (NativeBrowserAgent) AgentFactory.getAgent(getAgentName());
    }

    public QuavovelNativeAgentFile(File file) {
        // super(file) runs initialize() before agent is assigned, so agent is still null during
        // the split and parity build.
        super(file);
        this.agent = (NativeBrowserAgent) AgentFactory.getAgent(getAgentName());
    }

    // /////////////////////////////////////////////////////////////
    // /////////////// Methods for override ///////////////////
    // /////////////////////////////////////////////////////////////
    protected abstract String getAgentName();

    protected void beforeHandle() throws Exception {
    }

    protected abstract void afterHandle() throws Exception;

    public String getKey() {
        return getAgentName();
    }

    protected boolean beforeVerification() {

        // If it has not been completed last time NBA image versioning, we just
        // skip it:
        if (isVersioning()) {
            logger.info("It sounds like that another versioning of NBA image has not been completed yet.");
            return false;
        }

        // A user-disabled agent stops here; past this check the preference is forced to true
        // before the install requirement is checked.
        if (!KernelUtils.isUserPrefer(getAgentName())) {
            logger.warn("Don't need to do " + getAgentName()
                    + " NBA image versioning since it has been disabled by user");
            return false;
        }

        // Mark the user prefer to true since we will have to download
        // it anyway(for non installed and meet minimum installation
        // requirement) and we don't have the latest image and repair the
        // agent/driver:
        Kernel.getInstance().getMachineInfo().getAgentInfo().setUserPrefer(getAgentName(), true);

        // If user's PEER doesn't meet minimum standard for NBA and no version
        // image, then we should not have to create/download/install it:
        if (!myFile.exists() && !agent.isMeetInstallRequired()) {
            // Mark option false if it is set to true:
            KernelUtils.setNBAOption(getAgentName(), false);
            logger
                    .info("Don't need to do NBAgent image versioning since PEER environment doesn't meet mininum installation requirement.");
            return false;
        }
        return true;
    }

    /**
     * When verification succeed, we should make sure that we set PEER's
     * configuration value as "Enable".
     */
    public boolean isVerified() {
        boolean isVerified = super.isVerified();

        // If we have a verified NBA image, we should make sure to mark
        // the prefer as true in PEER configuration file:
        if (isVerified) {
            logger.info("Set system prefer to true for this case");
            // isVerified() has a side effect: a verified image also turns the NBA option on.
            KernelUtils.setNBAOption(getAgentName(), true);
        }

        return isVerified;
    }

    public void verify() {
        if (beforeVerification()) {
            super.verify();
        }
    }

    public void run() {

        if (isVersioning()) {
            logger.warn("It sounds like that another versioning of NBA image has not been completed yet.");
            VersioningController.unRegister(getKey());
            return;
        }

        try {
            // super.run() catches its own exceptions, so afterHandle() also runs after an
            // interrupted or stopped run; failures here are logged by message only.
            beforeHandle();
            super.run();
            afterHandle();
        } catch (Exception e) {
            logger.error(e.getMessage());
        }
    }

}
