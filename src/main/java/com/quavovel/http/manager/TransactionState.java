/*
 * Holds the shared state of one executing transaction: the connection manager, object cache,
 * substitution set, event listener stores, credential store, open script windows and the merged
 * configuration that the HTTP layer reads through it. The constructor reads concurrency limits
 * from transaction-level settings and picks an optional playback manager and a cache, then leaves
 * the pausable timer paused. Each page calls setCurrentRequest, which rebuilds the header factory
 * and merges the request configuration over the transaction one, so settings and capabilities then
 * resolve request-first. The activity tracker, guarded by activityLock, runs the pausable timer
 * only while users are active and adds up idle milliseconds. cleanup marks shutdown, stops windows
 * and drops references, so the accessors that use txnExe or the nulled fields must not be used
 * after it.
 */
package com.quavovel.http.manager;

import com.quavovel.common.GomezProperties;
import com.quavovel.common.modules.timer.IPausableTimer;
import com.quavovel.common.modules.timer.Timer;
import com.quavovel.common.modules.timer.TimerFactory;
import com.quavovel.http.ConnectionManager;
import com.quavovel.http.HttpConnectionState;
import com.quavovel.http.HttpEngine;
import com.quavovel.http.PageRequest;
import com.quavovel.http.Substitution;
import com.quavovel.http.auth.UsernamePasswordDatabase;
import com.quavovel.http.cache.ObjectCache;
import com.quavovel.http.cache.ObjectCacheFactory;
import com.quavovel.http.conf.ConfigurationManager;
import com.quavovel.http.events.HttpEventListenerStore;
import com.quavovel.http.events.TransactionEventListenerStore;
import com.quavovel.http.headers.HeaderFactory;
import com.quavovel.http.visual.ScreenCaptureOnErrorManager;
import com.quavovel.http.visual.VerbosePlaybackManager;
import com.quavovel.http.visual.VisualPlaybackManager;
import com.quavovel.kernel.KernelUtils;
import com.quavovel.parser.dom.ms.VBScriptHandler;
import com.quavovel.parser.dom.w3c.html.Window;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLContext;

import org.apache.log4j.Logger;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

/**
 * This is the class that keeps the transaction state for the Transaction being executed
 */
public class TransactionState implements ErrorReporter
{
    private static final Logger logger = Logger.getLogger(TransactionState.class.getName());

    // this is the parent object
    private TransactionExecutor txnExe;

    // The default error reporter logs to the logger
    private ErrorReporter errorReporter = new ErrorReporter() {
        // Delegates with a null cause so both overloads end in the same logger call.
        public void reportError(String msg) {
            this.reportError(msg, null);
        }

        public void reportError(String msg, Throwable error) {
            logger.error(msg, error);
        }
    };

    /**
     * Number of users active at once; read and changed only while holding activityLock.
     */
    private int activeUsers;
    /**
     * Set by cleanup before it takes the window list lock; addWindow tests it under that lock, so
     * a window is either stopped by cleanup or refused, never left running.
     */
    private AtomicBoolean shutdown = new AtomicBoolean(false);

    // all the stuff we are keeping track of
    protected HttpConnectionState connectionState;
    protected UsernamePasswordDatabase usernamePasswordDB;
    protected VisualPlaybackManager visualPlaybackManager;
    protected ObjectCache cache;
    protected HashSet<Substitution> substitutionCache;
    protected HttpEventListenerStore httpEventListenerStore;
    protected TransactionEventListenerStore transactionEventListenerStore;
    protected VBScriptHandler vbScriptHandler = new VBScriptHandler();
    /**
     * Guarded by its own monitor; cleanup stops and clears it.
     */
    private ArrayList < Window > windowList = new ArrayList();
    /**
     * Built lazily by getInitialScope and dropped by cleanup.
     */
    private Scriptable initialScope = null;

    // connection availability tracking
    protected boolean enabledActivityTracker = false;
    /**
     * Zero while users are active or the tracker is off; otherwise the time the current idle
     * period began.
     */
    protected long timestampLastInactivity = 0;
    /**
     * Sum of all finished idle periods in milliseconds; reset only by stopConnActivityTracker.
     */
    protected long totalInActivityTime = 0;
    protected final Object activityLock = new Object();

    // flags
    protected boolean executingPrescript = false;
    protected boolean executingPostscript = false;

    private HeaderFactory hFactory;
    private PageRequest currentRequest;
    private ConnectionManager connMgr;
    private ConfigurationManager cfgMgr;

    // unique ID generators
    protected AtomicInteger objCounter = new AtomicInteger(-1);
    protected AtomicInteger connCounter = new AtomicInteger(-1);
    protected AtomicInteger hostCounter = new AtomicInteger(-1);
    /**
     * Static, so every transaction state in the JVM draws from this one generator.
     */
    protected static final Random rng = new Random();
    
    /**
     * Cleared by setCurrentRequest so the flag describes only the current page.
     */
    private AtomicBoolean usedCache = new AtomicBoolean(false);
    private SSLContext sslContext = null;
    protected IPausableTimer pausableTimer = null;

    public TransactionState(TransactionExecutor exe)
    {
        this.txnExe = exe;
        this.httpEventListenerStore = new HttpEventListenerStore();
        this.transactionEventListenerStore = new TransactionEventListenerStore();
        this.usernamePasswordDB = new UsernamePasswordDatabase();

        this.substitutionCache = new HashSet();
        this.connectionState = new HttpConnectionState(this);

        // currentRequest is still null here, so getSetting finds only transaction-level values; a
        // missing or unparsable value falls back to 2 per host and 6 overall.
        int maxConcurrentRequestsPerHost = getIntSetting("http://www.gomez.com/settings/max_concurrent_connections", 2);
        int maxConcurrentRequests = getIntSetting("http://www.gomez.com/settings/max_concurrent_requests", 6);
        this.connMgr = new ConnectionManager(maxConcurrentRequestsPerHost, maxConcurrentRequests);
        // cfgMgr must be set before the hasCapability calls below, which read it.
        cfgMgr = txnExe.getTransaction().getConfigurationManager();
        
        // make some decisions about what additional data gathers we want to enable
        if (txnExe.getTransaction().getDoObjectDownloads()) {
            // Checked only when object downloads are on; verbose wins over visual, which wins over
            // screen capture on error, so at most one manager is created.
            if (hasCapability("http://www.gomez.com/capabilities/enable_verbose_playback") ||
                    GomezProperties.exists("gomez.enable.verbose")) {
                // Catching Throwable also catches linkage errors, leaving visualPlaybackManager
                // null so the transaction runs without verbose playback.
                try {
                    this.visualPlaybackManager = new VerbosePlaybackManager(this);
                } catch (Throwable ex) {
                    logger.error("Unable to load VerbosePlaybackManager, likely missing POI.jar.  Running without verbose mode.", ex);
                }
            } else if (hasCapability("http://www.gomez.com/capabilities/enable_visual_playback") ||
                    GomezProperties.exists("gomez.enable.visual")) {
                this.visualPlaybackManager = new VisualPlaybackManager(this);
            } else if (hasCapability("http://www.gomez.com/capabilities/enable_scoe") ||
                    GomezProperties.exists("gomez.enable.scoe")) {
                this.visualPlaybackManager = new ScreenCaptureOnErrorManager(this);
            }
        }

        if (visualPlaybackManager != null)
            visualPlaybackManager.init();
        
        // When the factory returns null for the configured type, type 0 is created instead so
        // cache is non-null after construction.
        cache = ObjectCacheFactory.createCache(txnExe.getTransaction().getCacheType());
        if (cache == null) {
            cache = ObjectCacheFactory.createCache(0);
        }
        
        // create the pausable timer and keep it paused until activity starts
        pausableTimer = TimerFactory.getTimer();
        // Pausing under activityLock matches the assertion in startConnActivityTracker that the
        // timer is paused.
        synchronized (activityLock) {
            pausableTimer.pause();
        }
    }
    
    /**
     * Returns false, without adding, once cleanup has begun.
     */
    public boolean addWindow(Window window)
    {
        synchronized (windowList)
        {
            if (shutdown.get())
                return false;

            windowList.add(window);
        }
        return true;
    }

    public boolean isExecutingPrescript() {
        return executingPrescript;
    }

    public void setExecutingPrescript(boolean executing) {
        this.executingPrescript = executing;
    }

    /**
     * True while either the prescript or the postscript runs.
     */
    public boolean isExecutingUserscript() {
        return isExecutingPrescript() || isExecutingPostscript();
    }

    public boolean isExecutingPostscript() {
        return executingPostscript;
    }

    public void setExecutingPostscript(boolean executing) {
        this.executingPostscript = executing;
    }
    
    public ConfigurationManager getConfigurationManager()
    {
        return this.cfgMgr;
    }

    public HttpEventListenerStore getHttpEventListenerStore() {
        return httpEventListenerStore;
    }
    
    public TransactionEventListenerStore getTransactionEventListenerStore() {
        return transactionEventListenerStore;
    }
    
    public SSLContext getSSLContext() {
    	return sslContext;
    }
    
    public void setSSLContext(SSLContext context) {
    	this.sslContext = context;
    }
    
    /**
     * Called for each new page request; the previous root window location becomes the referrer
     * location for the header factory.
     */
    public void setCurrentRequest(PageRequest req)
    {
        String currentLoc = null;
	// Only a replaced request yields a location; the first request, or an empty location string,
	// passes null.
	if (currentRequest != null) {
	    Window currentWin = txnExe.getRootWindow();
	    currentLoc = currentWin.getLocation().toString();
	    if (currentLoc.length() == 0)
		currentLoc = null;
	}
        this.currentRequest = req;
        this.hFactory = new HeaderFactory(txnExe, req, currentLoc);
        // The merged manager replaces cfgMgr, so hasCapability calls after this see request
        // capabilities merged with transaction ones.
        cfgMgr = ConfigurationManager.mergeConfigurationManagers(txnExe.getTransaction().getConfigurationManager(),
                                                                 this.currentRequest.getConfigurationManager());
        setUsedCache(false);
    }
    
    public ConfigurationManager getTxnConfigurationManager() {
    	return txnExe.getTransaction().getConfigurationManager();
    }

    public ConnectionManager getConnectionManager()
    {
        return connMgr;
    }
    
    public HeaderFactory getHeaderFactory()
    {
        return this.hFactory;
    }
    
    /**
     * Answers from the current merged configuration, which changes with each setCurrentRequest.
     */
    public boolean hasCapability(String capability)
    {
        return cfgMgr.getCapabilities().hasCapability(capability);
    }
    
    /**
     * A request-level setting overrides the transaction-level one; null comes back when neither
     * has it or both sources are absent.
     */
    public String getSetting(String setting)
    {
        if (currentRequest != null && currentRequest.getSettings().hasSetting(setting))
            return currentRequest.getSettings().getSetting(setting);
        else if (txnExe!=null && txnExe.getTransaction().getSettings().hasSetting(setting))
            return txnExe.getTransaction().getSettings().getSetting(setting);
        return null;
    }

    public int getIntSetting(String name)
    {
        return getIntSetting(name, -1);
    }

    /**
     * A stored "8" returns 8; a stored "abc" logs the text and returns defaultValue, as does an
     * absent setting.
     */
    public int getIntSetting(String name, int defaultValue)
    {
        int rvalue = defaultValue;
        String val = this.getSetting(name);

        if (val != null) {
            try {
                rvalue = Integer.parseInt(val);
            } catch (NumberFormatException e) {
                logger.error("Failed to parse setting: " + val);
            }
        }

        return rvalue;
    }

    /**
     * Synchronized so concurrent callers share one scope; Rhino's getCurrentContext returns null
     * unless a context is entered on the calling thread, so the first call needs one.
     */
    public synchronized Scriptable getInitialScope() {
        if (initialScope == null) {
            initialScope = Context.getCurrentContext().initStandardObjects();
        }
        return initialScope;
    }

    /**
     * Same lookup and fallback as getIntSetting, parsed as a long.
     */
    public long getLongSetting(String name, long defaultValue)
    {
        long rvalue = defaultValue;
        String val = this.getSetting(name);

        if (val != null) {
            try {
                rvalue = Long.parseLong(val);
            } catch (NumberFormatException e) {
                logger.error("Failed to parse setting: " + val);
            }
        }

        return rvalue;
    }


    public HttpConnectionState getConnectionState()
    {
        return connectionState;
    }

    public ITransactionRunner getTransactionRunner()
    {
        return txnExe;
    }

    public UsernamePasswordDatabase getUsernamePasswordDB() {
        return usernamePasswordDB;
    }

    public VisualPlaybackManager getVisualPlaybackManager() {
        return visualPlaybackManager;
    }

    public ObjectCache getObjectCache() {
        return cache;
    }

    public HashSet<Substitution> getSubstitutionCache() {
        return substitutionCache;
    }

    public PageRequest getCurrentRequest() {
        return this.currentRequest;
    }

    /*
     * Functions to auto-generate unique connection, object, and host IDs.
     */
    public int getNewObjID()
    {
        // Atomic, so concurrent fetches on other threads never receive the same ID before
        // resetIDs.
        return objCounter.incrementAndGet();
    }
    
    public int getNewConnID()
    {
        return connCounter.incrementAndGet();
    }

    public int getNewHostID()
    {
        return hostCounter.incrementAndGet();
    }
    
    public long getRandomLong()
    {
        return rng.nextLong();
    }
    
    
    /**
     * After this, the next ID from each counter is 0 again; IDs issued before may then repeat.
     */
    public void resetIDs()
    {
        objCounter.set(-1);
        connCounter.set(-1);
        hostCounter.set(-1);
    }
    
    public void setUsedCache(boolean usedCache)
    {
        this.usedCache.set(usedCache);
    }
    
    public boolean getUsedCache()
    {
        return usedCache.get();
    }

    public IPausableTimer getPausableTimer() {
        return pausableTimer;
    }

    /**
     * Starts the connection activity tracker, which tracks the
     * amount of time when there are no active users running.
     * Expects the pausable timer to be paused and no active users.
     */
    public void startConnActivityTracker() {
        synchronized (activityLock) {
            if (HttpEngine.DEBUG) logger.info("Started connactivitytracker!!");
            enabledActivityTracker = true;
            // Tracking begins as an idle period starting now, so time before the first user counts
            // as inactivity.
            timestampLastInactivity = Timer.currentTimeMillis();
            assert pausableTimer.isPaused();
            assert activeUsers == 0;
        }
    }

    public void stopConnActivityTracker() {
        synchronized (activityLock) {
            assert activeUsers == 0;
            assert pausableTimer.isPaused();
            // Clearing the total here means getTotalInactivityTime must be read before the tracker
            // is stopped.
            enabledActivityTracker = false;
            timestampLastInactivity = 0;
            totalInActivityTime = 0;
        }
    }

    /**
     * Registers a new active user. When the first user becomes active, the time
     * since the last inactivity is added to the total inactivity time and the
     * pausable timer is resumed. Should be called only when tracker is enabled.
     */
    public void incrementActivityCounter() {
        synchronized (activityLock) {
            assert enabledActivityTracker;
            // Only the first user closes the idle period: idle since 1000 ms with the first user
            // at 1250 ms adds 250 ms and resumes the timer.
            if (activeUsers == 0) {
                assert timestampLastInactivity != 0;
                long inactivity = Timer.currentTimeMillis() - timestampLastInactivity;
                if (HttpEngine.DEBUG) logger.debug("latest inactivity: " + inactivity);
                totalInActivityTime += inactivity;
                timestampLastInactivity = 0;
                pausableTimer.resume();
            }
            // Later users only raise the count, so overlapping users do not resume the timer
            // twice.
            activeUsers += 1;
        }
    }

    /**
     * Unregisters an active user. When no active users remain, the pausable timer
     * is paused and timestampLastInactivity is set to the current time.
     * Should be called only when tracker is enabled.
     */
    public void decrementActivityCounter() {
        synchronized (activityLock) {
            assert enabledActivityTracker;
            // Each call must match an earlier increment; the last user to leave pauses the timer
            // and opens a new idle period.
            activeUsers -= 1;
            if (activeUsers == 0) {
                pausableTimer.pause();
                timestampLastInactivity = Timer.currentTimeMillis();
            }
        }
    }

    /**
     * Includes only finished idle periods; a period still open when this is read is not counted.
     */
    public long getTotalInactivityTime() {
        synchronized (activityLock) {
            return totalInActivityTime;
        }
    }

    public boolean isShutdown()
    {
        return shutdown.get();
    }
    
    public void cleanup()
    {
        shutdown.set(true);
        
        // stop all windows while holding the list lock, then clear the list
        logger.debug("Closing "+windowList.size()+" Windows");
        synchronized (windowList)
        {
            for (Window w : windowList)
            {
                // Each window's failure is logged and skipped so the remaining windows are still
                // stopped before the list is cleared.
                try
                {
                    w.stop();
                }
                catch (Exception e)
                {
                    logger.error("An exception occurred while closing a window", e);
                }
            }
            windowList.clear();
        }
        // Connection manager failures are logged so listener stores are still cleared and
        // references dropped.
        try {
            if (this.connMgr != null)
                this.connMgr.cleanup();
        } catch (Exception e) {
            logger.error("Exception while cleaning up Connection Manager.", e);
        }
        httpEventListenerStore.clear();
        transactionEventListenerStore.clear();
        
        // remove all references
        txnExe = null;
        connMgr = null;
        connectionState = null;
        usernamePasswordDB = null;
        visualPlaybackManager = null;
        cache = null;
        substitutionCache = null;
        initialScope = null;
    }

    public VBScriptHandler getVBScriptHandler()
    {
        return vbScriptHandler;
    }
    
    public long getAbsoluteHardDeadline() {
    	return txnExe.getAbsoluteDeadline();
    }

    public void reportError(String msg) {
        this.reportError(msg, null);
    }

    /**
     * The message goes to the installed reporter, or straight to the logger if none is set.
     */
    public void reportError(String msg, Throwable error) {
        if (errorReporter != null)
            errorReporter.reportError(msg, error);
        else
            logger.error(msg, error);

        // JVM Errors are reported first and then handed to the kernel restart routine, while
        // ordinary exceptions are only reported.
        if (error instanceof Error) {
            KernelUtils.restartKernelByJVMError((Error)error);
        }
    }


    /**
     * Overrides the default reporter, which logs the error. A null reporter is ignored.
     */
    void setErrorReporter(ErrorReporter reporter)
    {
        // Package-private; passing null keeps the current reporter rather than disabling
        // reporting.
        if (reporter != null)
            errorReporter = reporter;
    }
}
