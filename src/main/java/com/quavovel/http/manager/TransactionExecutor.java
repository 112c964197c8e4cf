/*
 * Runs a transaction's page requests in order and turns the collected page summaries into one
 * statistics request. The constructor's init call registers a browser for the shared transaction
 * state and stamps each request with its index, a new object ID, back references and an empty
 * summary. run then creates a PageRequestExecutor per request, adds up its latencies, signals page
 * and transaction events to the listener store, and stops early on a deadline, byte-limit or
 * failure flag. advanceToNextRequest moves the same iterator and index that run uses. Timing
 * statistics and cleanup of browser and state always run in run's finally block.
 */
package com.quavovel.http.manager;

import com.quavovel.common.modules.timer.Timer;
import com.quavovel.common.util.GomezPublicApi;
import com.quavovel.http.Browser;
import com.quavovel.http.BrowserTable;
import com.quavovel.http.CookieDatabase;
import com.quavovel.http.HttpConnectionState;
import com.quavovel.http.PageRequest;
import com.quavovel.http.Substitution;
import com.quavovel.http.Transaction;
import com.quavovel.http.auth.UsernamePasswordDatabase;
import com.quavovel.http.cache.ObjectCache;
import com.quavovel.http.conf.ConfigurationManager;
import com.quavovel.http.data.DataEventDispatcher;
import com.quavovel.http.data.PageSummary;
import com.quavovel.http.data.PutStatisticsRequest;
import com.quavovel.http.events.TransactionEventListenerStore;
import com.quavovel.http.headers.HeaderFactory;
import com.quavovel.http.visual.VisualPlaybackManager;
import com.quavovel.parser.dom.w3c.html.IDebugWindow;
import com.quavovel.parser.dom.w3c.html.Window;
import com.quavovel.parser.js.GomezContextFactory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.apache.log4j.Logger;

public class TransactionExecutor implements ITransactionRunner
{
    protected static final Logger logger = Logger.getLogger(TransactionExecutor.class.getName());

    /**
     * Latency totals in milliseconds, summed over the pages of one run call and reported to
     * HttpStats when positive.
     */
    private long                  initLatency           = 0;
    private long                  processLatency        = 0;
    private long                  postProcessLatency    = 0;

    protected Transaction         transaction;
    protected DataEventDispatcher dataDispatcher        = new DataEventDispatcher();
    protected List<PageRequest>   requests              = new ArrayList<PageRequest>();
    protected Iterator<PageRequest> requestIterator;
    /**
     * Holds only summaries of pages that returned a non-null result, in run order.
     */
    protected LinkedList<PageSummary> pageSummaries     = new LinkedList<PageSummary>();
    /**
     * Starts at -1 so that the first increment in run or advanceToNextRequest points at index 0.
     */
    protected int                 currentIndex          = -1;
    /**
     * The default of Integer.MAX_VALUE means no page limit; run stops after the page whose index
     * reaches this value.
     */
    protected int                 stopPage              = Integer.MAX_VALUE;

    protected Window              rootWin;

    /**
     * Copied from the transaction in init and lowered by each completed page's byte count during
     * run.
     */
    protected long                byteLimit;
    /**
     * An absolute time in milliseconds set by initDeadline, or -1 when the transaction has no hard
     * deadline.
     */
    protected long                deadline;

    private TransactionState      txnState;

    private IDebugWindow          debugWindowListener;

    public TransactionExecutor(Transaction tran)
    {
        this(tran, null);
    }

    public TransactionExecutor(Transaction tran, ErrorReporter er)
    {
        transaction = tran;
        // txnState is assigned only inside this class's init, so a subclass that overrides init
        // must still call it with a state, or the next line fails on a null txnState.
        init(null);
        txnState.setErrorReporter(er);
    }

    /**
     * Specialization for subclasses, to know if a transaction state has already been set
     * by the class hierarchy.
     */
    protected void init(TransactionState state)
    {
        // A non-null state passed by a subclass is kept; only null gets a fresh TransactionState
        // bound to this executor.
        GomezContextFactory.init();

        if(state == null)
        {
            state = new TransactionState(this);
        }

        txnState = state;

        //forces the creation of a browser if it doesn't exist
        BrowserTable.addBrowser(txnState);

        requests = transaction.getRequests();

        // go thru all the requests and set the pointer to the
        // transaction, the ID, and objectID
        int i = 0;
        // IDs follow list order, so three requests get IDs 0, 1 and 2, which match the indexes
        // used by getLastRequest, getNextRequest and advanceToNextRequest.
        for (PageRequest req : requests)
        {
            req.setID(i);
            req.setObjectID(txnState.getNewObjID());
            req.setTransaction(transaction);
            req.setPageSummary(new PageSummary(req));
            req.setTransactionSender(this);

            i++;
        }

        byteLimit = transaction.getByteLimit();
    }

    @Override
    public Transaction getTransaction()
    {
        return transaction;
    }

    @Override
    @GomezPublicApi
    public List<PageRequest> getRequests()
    {
        return requests;
    }

    /**
     * Retrieves the previous request in the request list. That is, the one at one less than the
     * current index.
     *
     * Note that the current index is 0 based.
     *
     * @return The previous request or null if that index has reached the beginning of the request list.
     */
    public PageRequest getLastRequest()
    {
        PageRequest rvalue = null;

        // With currentIndex 0 or the initial -1 this gives null, since there is no earlier
        // request.
        if((currentIndex - 1) >= 0)
        {
            rvalue = requests.get((currentIndex - 1));
        }

        return rvalue;
    }

    /**
     * Get the next request in the request list. That is, the one at one more than the current
     * index.
     *
     * Note that the current index is 0 based.
     *
     * @return The next request, or null if the next request index is beyond the end of the requests.
     */
    @Override
    public PageRequest getNextRequest()
    {
        PageRequest rvalue = null;

        if((currentIndex + 1) < requests.size())
        {
            rvalue = requests.get((currentIndex + 1));
        }

        return rvalue;
    }

    public PageSummary getLastPageSummary()
    {
        // LinkedList.getLast throws NoSuchElementException if no page has produced a summary yet.
        return pageSummaries.getLast();
    }

    @Override
    public void setStopPage(int stopPage)
    {
        this.stopPage = stopPage;
    }

    public void setRootWindow(Window root)
    {
        rootWin = root;
    }

    public long getAbsoluteDeadline()
    {
        return deadline;
    }

    public Window getRootWindow()
    {
        return rootWin;
    }

    @Override
    @GomezPublicApi
    public HashSet<Substitution> getSubstitutionCache()
    {
        return txnState.getSubstitutionCache();
    }

    @Override
    @GomezPublicApi
    public HttpConnectionState getHttpConnectionState()
    {
        return txnState.getConnectionState();
    }

    @Override
    public UsernamePasswordDatabase getUsernamePasswordDatabase()
    {
        return txnState.getUsernamePasswordDB();
    }

    @Override
    @GomezPublicApi
    public ObjectCache getObjectCache()
    {
        return txnState.getObjectCache();
    }

    @Override
    public VisualPlaybackManager getVisualPlaybackManager()
    {
       return txnState.getVisualPlaybackManager();
    }

    @Override
    public TransactionState getTransactionState()
    {
        return txnState;
    }

    public void initDeadline()
    {
        //  If the deadline is -1 then there is no deadline...
        int hardDeadlineIncrement = transaction.getHardDeadlineIncrement();
        deadline = hardDeadlineIncrement == -1 ? -1 : System.currentTimeMillis()
                + hardDeadlineIncrement * 1000;
    }

    /**
     * Runs all requests of the transaction and returns the resulting statistics request.
     *
     * @throws InterruptedException
     */
    @Override
    public PutStatisticsRequest run() throws InterruptedException
    {
        String poolThdName = Thread.currentThread().getName();
        // The transaction ID is appended to the pool thread's name for logging, and the finally
        // block restores the saved name.
        Thread.currentThread().setName(poolThdName + " - " + transaction.getId());

        assert txnState.getObjectCache() != null;
        TransactionEventListenerStore txnStore = txnState.getTransactionEventListenerStore();

        // The same dispatcher listens for both transaction and HTTP events, and it is registered
        // before any page starts.
        txnStore.addNewListener(dataDispatcher);
        txnState.getHttpEventListenerStore().addNewListener(dataDispatcher);

        // Initialize the deadline once
        initDeadline();

        try
        {
            logger.info("\n\n============== BEGIN TRANSACTION " + transaction.getId() + " ============== \n\n");

            logger.info("Requests looks like: " + requests);

            requestIterator = requests.iterator();

            // go thru all the requests and process, break if never got results
            while(requestIterator.hasNext())
            {
                PageRequest currentRequest = requestIterator.next();
                txnState.setCurrentRequest(currentRequest);
                txnStore.signalPageStarted(currentRequest);

                currentIndex++;

                logger.info("Running request " + currentIndex);

                PageRequestExecutor pre = new PageRequestExecutor(currentRequest, this);

                PageSummary ps = null;
                try
                {
                    ps = pre.run();
                }
                catch(ExecutionException e)
                {
                    // Only the cause's message is kept, so callers see every page execution
                    // failure as an interruption.
                    throw new InterruptedException(e.getMessage());
                }

                // A null summary ends the loop without a page-completed signal, but the statistics
                // request is still built from earlier summaries.
                if(ps == null)
                    break;

                pageSummaries.add(ps);

                long tmpInit = pre.getInitLatency();
                long tmpProc = pre.getProcessLatency();
                long tmpPost = pre.getPostProcessLatency();
                // Only values above -1 are added, so a negative latency from a page leaves the
                // totals unchanged.
                if(tmpInit > -1)
                {
                	initLatency += tmpInit;
                }
                if(tmpProc > -1)
                {
                	processLatency += tmpProc;
                }
                if(tmpPost > -1)
                {
                	postProcessLatency += tmpPost;
                }

                txnStore.signalPageCompleted(currentRequest, ps);

                // Limit breaches are checked before content failures; both paths end the loop
                // after the page-completed signal has already been sent.
                if(ps.getHardDeadlineExceeded()
                        || ps.getSoftDeadlineExceeded()
                        || ps.getByteLimitExceeded())
                {
                    logger.error("Ending Transaction Step Failed. HardDeadlineExceeded?: " + ps.getHardDeadlineExceeded()
                            + ", SoftDeadlineExceeded?: " + ps.getSoftDeadlineExceeded()
                            + ", ByteLimitExceeded?: " + ps.getByteLimitExceeded());
                    break;
                }
                else if((ps.getNumSuccesses() == 0 && !ps.usedCache())
                        || ps.getContentMatchFailed()
                        || ps.getUserScriptFailed()
                        || currentIndex >= stopPage)
                {
                    logger.error("Ending Transaction Step Failed. NoSuccesses?: " + (ps.getNumSuccesses() == 0 && !ps.usedCache())
                            + ", ContentMatchFailed?: " + ps.getContentMatchFailed()
                            + ", UserScriptFailed?: " + ps.getUserScriptFailed());

                    break;
                }

                // Reached only when the page passed every check above, so failed or final pages
                // are not subtracted.
                byteLimit -= ps.getNumBytes();
            }

            txnStore.signalAllPagesCompleted(this);

            // calculate the statistic information and form a statistics request
            PutStatisticsRequest psr = new PutStatisticsRequest(pageSummaries,
                    BrowserTable.getBrowser(txnState).getGoodHostData(),
                    BrowserTable.getBrowser(txnState).getFailedHostData(),
                    transaction.getDoPageSummary());

            txnStore.signalTransactionCompleted(this, psr);

            return psr;
        }
        finally
        {
            // Failures while recording times are logged and not thrown, so cleanup and the
            // thread-name reset below always run.
            try
            {
                long tmpPost = 0;
            	long postStart = Timer.currentTimeMillis();
            	
            	long finalPostProcessingLatency = (Timer.currentTimeMillis() - postStart);
                
                tmpPost = postProcessLatency + finalPostProcessingLatency;
                
                // Each total is reported only when it is greater than zero, so a run with no
                // measured time adds nothing to HttpStats.
                if (initLatency > 0)
                	HttpStats.addInitTime(initLatency);
                
                if (processLatency > 0)
                	HttpStats.addProcessTime(processLatency);
                
                if (tmpPost > 0)
                	HttpStats.addPostProcessTime(tmpPost);
            }
            catch(Exception e)
            {
            	logger.error("An Exception occurred while recording the transaction times", e);
            }
            
            try{
                // Exceptions from cleanup are logged so that they cannot replace the result or
                // exception from the try block.
                cleanup();
            }
            catch(Exception e){
                logger.error("An Exception occurred while running transaction cleanup()", e);
            }

            Thread.currentThread().setName(poolThdName);

            logger.info("\n\n============== END TRANSACTION " + transaction.getId() + " ============== \n\n");
        }
    }

    /**
     * The browser state is cleaned first, then the transaction state; each has its own guard, so a
     * failure in the first does not skip the second.
     */
    private void cleanup(){
         //cleanup browser related state, including host data
        try{
            BrowserTable.cleanup(txnState);
        }catch(Exception e){
            logger.error("Error while cleaning up browser state",e);
        }
       //cleanup the rest of the transaction state.
        try{
            txnState.cleanup();
        }catch(Exception e){
            logger.error("Error cleaning up transaction state",e);
        }
    }

    @Override
    public boolean hasCapability(String capability)
    {
        return txnState.hasCapability(capability);
    }

    @Override
    public PageRequest getCurrentRequest()
    {
        return txnState.getCurrentRequest();
    }

    @Override
    public void advanceToNextRequest()
    {
        if(requestIterator.hasNext())
        {
            // Reads the request at the current index before the increment, so the request being
            // left hands its window and content to the next one.
            PageRequest oldReq = requests.get(currentIndex);

            PageRequest currReq = requestIterator.next();
            currentIndex++;

            // give the next request the old windows object for user script execution
            currReq.setWindow(oldReq.getWindow());

            // run any substitutions to update the caches
            for (String html : oldReq.getParseableContent())
            {
                currReq.runSubstitutionsCheckRefresh(null, html, currReq,
                        txnState);
            }
        }

    }

    @Override
    public List<PageSummary> getPageSummaries()
    {
        return pageSummaries;
    }

    @Override
    public ConfigurationManager getSettingOwner(String setting)
    {
        PageRequest pr = getCurrentRequest();

        //  If there is a current page request then check the settings
        //  to see if it is owned by the PageRequest, otherwise, assume
        //  that the transaction owns it

        if(pr != null && pr.getConfigurationManager().getSettings().hasSetting(setting))
        {
            return pr.getConfigurationManager();
        }
        return transaction.getConfigurationManager();
    }

    @Override
    public HeaderFactory getHeaderFactory()
    {
        return txnState.getHeaderFactory();
    }

    @Override
    public CookieDatabase getCookieDatabase()
    {
        // The cookie database belongs to the browser registered for this transaction state, so it
        // is shared by all pages of the transaction.
        Browser br = BrowserTable.getBrowser(txnState);
        return br.getCookieDatabase();
    }

    @Override
    public IDebugWindow getDebugWindowListener()
    {
        return debugWindowListener;
    }

    @Override
    public void setDebugWindowListener(IDebugWindow listener)
    {
        debugWindowListener = listener;
    }

    /**
     * Forces the transaction to end by zeroing its absolute deadline and hard deadline increment.
     */
    public void stopTxn()
    {
        // A deadline of 0 is not the -1 that means no deadline. Zeroing the increment also makes
        // any later initDeadline call set the deadline to the current time.
        deadline = 0;
        transaction.setHardDeadlineIncrement(0);
    }
}
