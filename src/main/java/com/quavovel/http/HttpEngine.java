/*
 * Declares an API-annotated HTTP engine type whose constructor and transaction setters have empty
 * bodies, plus two debug flags.
 */
package com.quavovel.http;

import com.quavovel.common.util.GomezPublicApi;

import org.apache.log4j.Logger;

/**
 * A base class for field objects.
 */
public class HttpEngine 
{
    protected static final Logger logger = Logger.getLogger(HttpEngine.class.getName());
    /**
     * Both flags are fixed once at class load from the logger's trace level, so later level
     * changes don't alter them.
     */
    public static final boolean DEBUG = logger.isTraceEnabled();
    public static final boolean DEBUG_TRAFFIC = logger.isTraceEnabled();
    
    @GomezPublicApi
    public HttpEngine(String str) {
    }
    
    @GomezPublicApi
    public void setTransaction(Transaction txn) 
    {
    }

    @GomezPublicApi
    public void setTransactionSender() 
    {
    }
}
