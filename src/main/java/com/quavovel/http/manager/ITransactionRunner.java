package com.quavovel.http.manager;

import com.quavovel.common.util.GomezPublicApi;
import com.quavovel.http.CookieDatabase;
import com.quavovel.http.HttpConnectionState;
import com.quavovel.http.PageRequest;
import com.quavovel.http.Substitution;
import com.quavovel.http.Transaction;
import com.quavovel.http.auth.UsernamePasswordDatabase;
import com.quavovel.http.cache.ObjectCache;
import com.quavovel.http.conf.ConfigurationManager;
import com.quavovel.http.data.PageSummary;
import com.quavovel.http.data.PutStatisticsRequest;
import com.quavovel.http.headers.HeaderFactory;
import com.quavovel.http.visual.VisualPlaybackManager;
import com.quavovel.parser.dom.w3c.html.IDebugWindow;

import java.util.HashSet;
import java.util.List;

/**
 *
 * The interface represents an object capable of running a web transaction.
 * Implementation of this interface can be used by the test controller to run
 * the test.
 *
 */
public interface ITransactionRunner {

  /**
   * Returns the cookie database used by the transaction
   * 
   * @return the cookie database used by the transaction
   */
  @GomezPublicApi
  public abstract CookieDatabase getCookieDatabase();

  /**
   * Returns the cache used by the transaction
   * 
   * @return the cache used by the transaction
   */
  @GomezPublicApi
  public abstract ObjectCache getObjectCache();

  /**
   * Returns the HTTP connection state used by the transaction
   * 
   * @return the HTTP connection state
   */
  @GomezPublicApi
  public abstract HttpConnectionState getHttpConnectionState();

  /**
   * Returns the substitution cache
   * @return A unique set of substitutedependencies
   */
  @GomezPublicApi
  public abstract HashSet<Substitution> getSubstitutionCache();

  /**
   * Returns the list of requests contained in the transaction
   * 
   * @return the list of requests contained in the transaction
   */
  @GomezPublicApi
  public abstract List<PageRequest> getRequests();

  /**
   * Returns whether capability exists
   * 
   * @param capability
   * @return true if the agent has the capability
   */
  public abstract boolean hasCapability(String capability);

  /**
   * Set last page to process via stopPage.
   * @param stopPage Page to stop on
   */
  public abstract void setStopPage(int stopPage);

  /**
   * 
   * Get the current Visual Playback Manager, if there is one
   * 
   */
  public abstract VisualPlaybackManager getVisualPlaybackManager();

  /**
   * The is the actual execution of the test
   * 
   * @throws InterruptedException 
   */
  public abstract PutStatisticsRequest run() throws InterruptedException;

  /**
   * A transaction may contain one or more requests. This method returned the
   * current request.
   * 
   * @return return the current request
   */
  public abstract PageRequest getCurrentRequest();

  /**
   * A transaction may contain one or more requests. This method returned the
   * next request.
   * 
   * @return return the next request
   */
  public abstract PageRequest getNextRequest();

  /**
   * Transactions require state to execute. The state of the Transaction is
   * updated as the Transaction is being executed. A runner may reset or clear
   * the transaction for a new execution if it is tuning some state
   * 
   * @return return the current state for the transaction
   */
  public abstract TransactionState getTransactionState();

  /**
   * Transactions required state to execute. Indicate that a transaction has
   * started an advanced to the next request in the code
   */
  public abstract void advanceToNextRequest();

  /**
   * Transactions may contain multiple requests which correspond to multiple
   * pages with objects. This method will return page summaries for all but the
   * last page. The last page is returned using the current (or last) page
   * request in the transaction.
   * 
   * @return the lists of previously computed page summaries
   */
  public abstract List<PageSummary> getPageSummaries();

  /**
   * Get the settings owner
   * 
   * @return return the current settings owner
   */
  public abstract ConfigurationManager getSettingOwner(String requestIdentifier);

  /**
   * Get the header factory
   * 
   * @return return the current header manager
   */
  public abstract HeaderFactory getHeaderFactory();

  /**
   * Get the transaction running under this service
   * 
   * @return return the current transction
   */
  public abstract Transaction getTransaction();

  /**
   * Get the username password database
   * 
   * @return return the username password database
   */
  public abstract UsernamePasswordDatabase getUsernamePasswordDatabase();
  
  public abstract void setDebugWindowListener(IDebugWindow listener);
  
  public abstract IDebugWindow getDebugWindowListener();
}
