/*
 * Tracks project threads in two maps keyed by class name: threads waiting to start, added through
 * addNewThread, and threads already running. A call to refresh stops any running thread with the
 * same name, then initializes and starts the waiting thread and moves it into the running map.
 * Threads must therefore be added before refresh is called. getInstance creates one shared handler
 * on its first call.
 */
package com.quavovel.kernel;

import java.util.HashMap;

import org.apache.log4j.Logger;

/**
 * Provides functionality for stopping and starting projects.
 */
public class ProjectThreadHandler {

    static Logger logger = Logger.getLogger(ProjectThreadHandler.class.getName());

    private static ProjectThreadHandler ourInstance = null;

    private HashMap<String, ProjectThread> newThreads = new HashMap<String, ProjectThread>();
    private HashMap<String, ProjectThread> projectThreads = new HashMap<String, ProjectThread>();

    private ProjectThreadHandler() {
    }

    public static ProjectThreadHandler getInstance() {
        if (ourInstance == null) {
            ourInstance = new ProjectThreadHandler();
        }

        return ourInstance;
    }

    /**
     * This method should be called to restart the project threads. It goes
     * through the project threads that need to be updated and starts them
     */
    public void refresh() {

        logger.info("Projects to update: " + newThreads.keySet());

        // Adding the same class name twice before a refresh overwrites the earlier entry, so only
        // the last thread added is started.
        for (String className : newThreads.keySet()) {

            if (projectThreads.containsKey(className)) {
                logger.warn("Stopping ProjectThread for " + className);

                // If the stop is interrupted, the exception is ignored and the new thread still
                // takes the old entry's place.
                try {
                    stopProjectThread(className);
                    // Remove from map to reflect that the old thread is no
                    // longer present
                    projectThreads.remove(className);
                } catch (InterruptedException e) {
                }
            }

            ProjectThread newThread = newThreads.get(className);
            projectThreads.put(className, newThread);

            logger.warn("Starting ProjectThread for " + className);
            // initialize calls System.exit when the project class cannot be loaded, so start is
            // only reached after a successful load.
            newThread.initialize();

            newThread.start();

        }
        // Clearing after the loop means the next refresh starts only threads added after this one.
        newThreads.clear();
    }

    /**
     * Gracefully shuts down the given thread
     */
    private boolean stopProjectThread(String className) throws InterruptedException {
        logger.warn("Requested stop on ProjectThread: " + className);

        ProjectThread t = projectThreads.get(className);
        if (t == null) {
            logger.warn(className + " not in run queue");

            return false;
        }

        // Repeats kill and interrupt every two seconds until the thread is dead; the interrupt
        // breaks a project out of sleep or wait, so its run loop can see keepRunning is false.
        do {
            t.kill();
            t.interrupt();
            logger.info("Waiting for " + className + " thread to die");
            Thread.sleep(2000);
        } while (t.isAlive());

        // Let the old thread get garbage collected
        t = null;
        System.gc();

        return true;
    }

    public void stopProjectThreads() throws InterruptedException {
        logger.warn("Calling shutdown of Project threads.");

        // Entries stay in projectThreads after they are stopped.
        for (String pt : projectThreads.keySet()) {

            stopProjectThread(pt);
        }
    }

    /**
     * Returns the live map, so callers see later changes.
     */
    public HashMap<String, ProjectThread> getProjectThreads() {
        return projectThreads;
    }

    public void addNewThread(String className, ProjectThread t) {
        Object obj = newThreads.put(className, t);

        logger.warn("Added thread " + t.hashCode() + " for " + className + ", replaced thread "
                + ((obj != null) ? obj.hashCode() + "" : "null"));
    }
}
