/*
 * Drives a software update pass: it fetches a serialized directory tree from a version URL, lets
 * that tree verify itself, and then applies the queued dirty entries in ascending priority order.
 * A single shared instance is built by getInstance from the web server address or the VERSION_FILE
 * property. Entries are queued into dirtyFiles through addDirtyFile or the restart schedulers, and
 * doRefresh clears that queue before and after each pass. Comma-separated override URLs are loaded
 * once at construction, and each override is refreshed before verification so that addDirtyFile
 * can skip files an override covers.
 */
package com.quavovel.kernel.version;

import com.quavovel.agent.ConfigLoader;
import com.quavovel.common.Globals;
import com.quavovel.common.util.TransportableInputStream;
import com.quavovel.http.HttpClient;
import com.quavovel.kernel.Kernel;
import com.quavovel.kernel.KernelUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.TreeMap;

import org.apache.log4j.Logger;

public class UpdateHandler {

    private static Logger logger = Logger.getLogger(UpdateHandler.class.getName());
    
    /**
     * Priority keys for dirtyFiles. Because the map is a TreeMap, lower values run first:
     * directories (0) are handled before kernel entries, ordinary files and executables, restarts
     * come near the end, and PARAMS (95) sorts last.
     */
    public static final int DIRECTORY = 0;
    public static final int KERNEL = 20;
    public static final int FILE = 50;
    public static final int EXECUTABLE = 70;
    public static final int PROJECT = 75;
    public static final int RESTART_EXECUTABLE = 80;
    public static final int RESTART_KERNEL = 90;
    public static final int PARAMS = 95;

    /**
     * Queued updates keyed by priority; each list keeps insertion order within its priority.
     */
    protected TreeMap<Integer, List<QuavovelFile>> dirtyFiles;
    protected URL myVersionFileURL;
    protected static UpdateHandler ourInstance = null;
    protected LinkedList<VersionOverride> myVersionOverrides;

    protected UpdateHandler() {
        dirtyFiles = new TreeMap<Integer, List<QuavovelFile>>();
        myVersionFileURL = null;
        myVersionOverrides = new LinkedList<VersionOverride>();
    }

    /**
     * Override definitions are loaded immediately, so VERSION_OVERRIDES or the kernel's machine
     * info must be available when the instance is built.
     */
    protected UpdateHandler(URL versionFileURL) {
        dirtyFiles = new TreeMap<Integer, List<QuavovelFile>>();
        myVersionFileURL = null;
        myVersionOverrides = new LinkedList<VersionOverride>();
        logger.info("Creating UpdateHandler for " + versionFileURL);
        myVersionFileURL = versionFileURL;
        getOverrides();
    }

    public static synchronized UpdateHandler getInstance() {
        URL version_file_url = null;
        if (ourInstance == null) {
            try {
                String login_name = null;
                Kernel kernel = Kernel.getInstance();
                if (kernel != null) {
                    login_name = kernel.getUserInfo().get("login");
                }
                if ((login_name != null) && (!login_name.equals(""))) {
                    String web_url = Globals.getWebServer().substring(7);
                    Globals.setWebServer("http://" + login_name + "." + web_url);
                }
                if (System.getProperty("VERSION_FILE") == null) {
                    version_file_url = new URL(Globals.getWebServer() + "/" + Globals.getOS() + "/version.xml");
                } else {
                    version_file_url = new URL(System.getProperty("VERSION_FILE"));
                }
                ourInstance = new UpdateHandler(version_file_url);
            } catch (MalformedURLException e) {
                logger.fatal("Input URL was broken: " + version_file_url);
            }
        }
        return ourInstance;
    }

    /**
     * Runs update() on every queued entry, priority by priority in ascending key order, and
     * returns how many were run. An InterruptedException from any update stops the pass and
     * propagates, leaving later entries unrun.
     */
    protected int handleDirtyFiles() throws InterruptedException {
        int v = 0;
        logger.debug("Dirty files look like:\n" + dirtyFiles);
        Integer priority;
        for (Iterator iterator = dirtyFiles.keySet().iterator(); iterator.hasNext(); ) {
            priority = (Integer) iterator.next();
            logger.warn("Handling dirty files of priority: " + priority);
            List<QuavovelFile> l = dirtyFiles.get(priority.intValue()); 
            for (Iterator<QuavovelFile> iter = l.iterator(); iter.hasNext(); ) {
                QuavovelFile dirty = iter.next();
                logger.info("Need to update object of type: " + dirty.getClass().getName());
                dirty.update();
                v++;
            }
        }

        return v;
    }

    /**
     * Each comma-separated token becomes a VersionOverride. A failure on one token is logged and
     * skips that token and all that follow, while overrides already added are kept.
     */
    protected void getOverrides() {
        String overrides = null;
        try {
            overrides = getOverrideString();
            if (overrides != null) {
                StringTokenizer tok = new StringTokenizer(overrides, ",");
                while (tok.hasMoreElements()) {
                    myVersionOverrides.add(new VersionOverride((String) tok.nextElement()));
                }
            }
        } catch (Throwable t) {
            logger.error("Failed to load overrides.", t);
        }
    }

    /**
     * The VERSION_OVERRIDES system property takes precedence. Only when it is unset is the machine
     * info's version_overrides value used, and that value may itself be null.
     */
    protected String getOverrideString() {
        String rvalue = null;
        rvalue = System.getProperty("VERSION_OVERRIDES");
        if (rvalue != null) {
            return rvalue; 
        }
        rvalue = Kernel.getInstance().getMachineInfo().get("version_overrides");
        return rvalue;
    }

    /**
     * All overrides are cleared before any is refreshed, so no node set from the previous pass
     * survives. A throwable is logged, the remaining overrides are left unprocessed, and the
     * update continues.
     */
    protected void handleOverrides() {
        try {
            for (VersionOverride vo : myVersionOverrides) {
                vo.clear();
            }
            for (VersionOverride vo : myVersionOverrides) {
                vo.refresh();
            }
        } catch (Throwable t) {
            logger.warn("Caught throwable handling version overrides, proceding", t);
        }
    }

    /**
     * Returns true when any override lists the file's UID. An exception during the check is logged
     * and treated as not overridden, so the file is queued normally.
     */
    protected boolean isOverridden(QuavovelFile file) {
        try {
            if (!myVersionOverrides.isEmpty()) {
                Iterator<VersionOverride> i = myVersionOverrides.iterator();
                VersionOverride vo;
                while (i.hasNext()) {
                    vo = i.next();
                    if (vo.contains(file)) {
                        logger.warn(file + " overridden, not adding");
                        return true;
                    }
                }
            }
            return false;
        } catch (Throwable t) {
            logger.fatal("Failed to query for existence of overridden file", t);
            return false;
        }
    }

    /**
     * Overridden files are rejected and false is returned; otherwise the file is queued under its
     * own priority.
     */
    public boolean addDirtyFile(QuavovelFile dirty) {
        if (isOverridden(dirty)) {
            return false;
        }
        logger.error("Adding dirty object " + dirty.getName() + ", priority " + dirty.getPriority());
        addFile(dirty.getPriority(), dirty);

        logger.debug("DirtyFiles now looks like:\n" + dirtyFiles);
        return true;
    }

    /**
     * The restart is queued directly through addFile, bypassing the override check, and runs only
     * when handleDirtyFiles reaches its priority.
     */
    public void scheduleExecutableRestart(int priority, String execName) {
        // The name is copied into a final local so that the anonymous class can capture it.
        final String exec = execName;
        QuavovelFile toRestartExec = new QuavovelFile() {
            public void update() throws InterruptedException {
                name = "restartExecutable";
                KernelUtils.restartExecutable(exec);
            }

            public String toString() {
                return "restartExecutable";
            }
        };
        logger.warn("Scheduling executable restart with file: " + toRestartExec);
        addFile(priority, toRestartExec);
    }

    public void scheduleKernelRestart(int priority) {
        QuavovelFile toRestartKernel = new QuavovelFile() {
            public void update() throws InterruptedException {
                name = "restartKernel";
                KernelUtils.restartKernel();
            }

            public String toString() {
                return "restartKernel";
            }
        };
        logger.warn("Scheduling peer restart with file: " + toRestartKernel);
        addFile(priority, toRestartKernel);
    }

    /**
     * Gets or creates the list for the priority and appends the file, so several entries at one
     * priority run in the order they were added.
     */
    private void addFile(int priority, QuavovelFile file) {
        List<QuavovelFile> l = dirtyFiles.remove(priority);
        if (l == null) {
            l = new LinkedList<QuavovelFile>();
        }
        l.add(file);
        dirtyFiles.put(priority, l);
    }

    public void scheduleExecutableRestart(String name) {
        scheduleExecutableRestart(RESTART_EXECUTABLE, name);
    }

    public void scheduleKernelRestart() {
        scheduleKernelRestart(RESTART_KERNEL);        
    }

    protected QuavovelFile getRoot() {
        return getRoot(myVersionFileURL);
    }

    /**
     * Keeps retrying until the stream yields a non-null root: after an IOException or a null
     * result it sleeps 30 seconds and tries again. Only an interrupt ends the loop early, and in
     * that case null is returned.
     */
    protected QuavovelFile getRoot(URL myVersionURL) {
        QuavovelFile root = null;
        try {
            do {
                try {
                    InputStream in = null;
                    // When kernel proxy settings exist and are enabled, the stream is opened
                    // through HttpClient; otherwise a direct URL connection is used.
                    if (Kernel.getInstance().getKernelState().getProxyInfo() != null
                            && Kernel.getInstance().getKernelState().getProxyInfo().isProxyEnabled()) {
                        HttpClient client = new HttpClient();
                        in = client.openInputStream(myVersionURL);
                    } else {
                        in = myVersionURL.openConnection().getInputStream();
                    }
                    TransportableInputStream tin = new TransportableInputStream(in);
                    root = (QuavovelDirectory) tin.readTransportable();
                    if (root != null) {
                        break;
                    }
                    logger.error("Root is null, retrying");
                } catch (IOException e) {
                    logger.error("Failed to read xml file from web, waiting 30 seconds for retry");
                }
                Thread.sleep(30000L);
            } while (true);
        } catch (InterruptedException e) {
            logger.error("Interrupted while verifying");
        }
        return root;
    }

    public void refresh() {
        logger.info("Begin to refresh against file => " + myVersionFileURL);
        doRefresh(myVersionFileURL);
        logger.info("Refresh '" + myVersionFileURL + "' done.");
    }
    /**
     * Order matters. The queue is emptied, then the root is fetched, which may block while getRoot
     * retries. Configuration is loaded from the base URL and the overrides are refreshed, and only
     * then is the tree verified, so isOverridden sees current override sets. Entries queued while
     * verify runs are then applied, and the queue is emptied again.
     */
    private void doRefresh(URL myVersionURL) {
        dirtyFiles.clear();
        QuavovelFile root = getRoot(myVersionURL);
        if (root == null) {
            return;
        }
        String versionFile = myVersionURL.toString();
        String baseURL = versionFile.substring(0,versionFile.lastIndexOf('/') + 1);

        logger.info("BaseURL of versioning is " + baseURL);
        ConfigLoader.load(baseURL);
        if (!myVersionOverrides.isEmpty()) {
            handleOverrides();
        }
        logger.info("Verifying system files");
        root.verify();
        logger.info(dirtyFiles.size() +" new file types found.  Updating . . .");
        try {
            handleDirtyFiles();
        } catch (InterruptedException e) {
            logger.warn("Interrupted while versioning");
        }
        logger.info("Update complete.");
        dirtyFiles.clear();    	
    }

	/**
	 * Returns the live map, not a copy, so changes made by callers affect the queue.
	 */
	public TreeMap<Integer, List<QuavovelFile>> getDirtyFiles() {
		return dirtyFiles;
	}

	public URL getMyVersionFileURL() {
		return myVersionFileURL;
	}

	public void setMyVersionFileURL(URL myVersionFileURL) {
		this.myVersionFileURL = myVersionFileURL;
	}
}
