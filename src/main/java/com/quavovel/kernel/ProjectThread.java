package com.quavovel.kernel;

import com.quavovel.common.Parameters;
import com.quavovel.common.util.SubmitDebugRequest;
import com.quavovel.project.Project;

import org.apache.log4j.Logger;

/**
 * Wrapper to a thread class for running loadable projects.
 */
public class ProjectThread extends Thread {
    static Logger logger = Logger.getLogger(ProjectThread.class.getName());

    private static final int SUBMIT_DEBUG_DELAY = 30 * 60 * 1000; // 30
                                                                  // minutes.
    private Project myProject = null;
    private String className;
    private volatile boolean keepRunning = true;

    /**
     * Creates a new ProjectThread with the specified thread name. The thread
     * group is set to the thread name.
     */
    public ProjectThread(String className) {
        super(new ThreadGroup(className), className + " thread");
        this.className = className;
    }

    /**
     * Gets the project associated with this ProjectThread
     */
    public Project getProject() {
        return myProject;
    }

    /**
     * Initializes the ProjectThread by loading the project class named by this
     * thread into this class
     */
    public void initialize() {
        try {
            Class cl = Class.forName(className.replace('/', '.'));
            if (cl != null) {
                Object obj = cl.newInstance();
                myProject = (Project) obj;
            }
            return;
        } catch (NoClassDefFoundError e) {
            logger.fatal("No classdef when loading new project from jar, killing thread");
            logger.error("caught an exception", e);
        } catch (ClassNotFoundException cnfe) {
            logger.fatal("Unable to find class when loading from jar, killing thread");
            logger.error("caught an exception", cnfe);
        } catch (InstantiationException ie) {
            logger.fatal("Error instantiating new loadable object: " + ie.getMessage());
        } catch (IllegalAccessException iae) {
            logger.fatal("Illegal access during class loading: " + iae.getMessage());
        }
        // Something bad has happened... Kernel won't ever work without this.
        logger.fatal("Failed to load new project, trying hard reboot.");
        System.exit(1);

    }

    /**
     * The run method for this thread to use. Initially calls the project's init
     * method, then loops calling project.run.
     */
    public void run() {
        logger.warn("Initializing project thread " + getName());
        myProject.init();

        while (keepRunning) {
            try {
                logger.warn("Running " + getName());
                myProject.run();
                System.gc();
            } catch (InterruptedException ie) {
                logger.warn(getName() + " was interrupted.");
            } catch (Throwable t) {
                logger.fatal(getName() + " caught a throwable exception.", t);

                try {
                    Kernel.getInstance().issueRequest(
                            new SubmitDebugRequest(Kernel.getInstance().getMachineInfo(), Kernel.getInstance()
                                    .getLogBuffer().getDebugBuffer(), t));
                    if (t instanceof Error) {
                        throw t;
                    } else {
                        // Sleep a while before restarting the thread
                        long delay = SUBMIT_DEBUG_DELAY;
                        try {
                            delay = Long.parseLong(Parameters.getInstance().getParam(
                                    "kernel.ProjectThread.SubmitDebugDelay", "" + SUBMIT_DEBUG_DELAY));
                        } catch (Exception r) {
                            logger.error("Failed to get submit debug param");
                        }
                        logger.error("Pausing for " + (delay / 1000 / 60) + " minutes before restarting thread");

                        Thread.sleep(delay);
                    }
                } catch (Throwable ie) {
                    logger.fatal(ie.getMessage(), ie);

                    if (ie instanceof Error || t instanceof Error) {
                        logger.fatal(getName()
                                + " thread has met serious system problems which cannot be recovered by PEER itself, probably PEER needs to force a restart!"
                                + ie);
                        KernelUtils.restartKernel();
                    }
                }

            }
        }
    }

    /**
     * stops the project
     */
    public void kill() {
        if (myProject != null) {
            myProject.stop();
        }
        keepRunning = false;
    }

    /**
     * Outputs the status of the thread.
     */
    public String toString() {
        StringBuffer buffer = new StringBuffer(500);

        buffer.append(super.toString() + "\n");
        buffer.append("myProject = ");
        if (myProject != null)
            buffer.append(myProject.toString() + "\n");
        else
            buffer.append("value is null\n");
        return buffer.toString();
    }
}
