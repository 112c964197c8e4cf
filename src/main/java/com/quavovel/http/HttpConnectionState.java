package com.quavovel.http;

import com.quavovel.common.util.GomezPublicApi;
import com.quavovel.http.manager.TransactionState;

/**
 * Saves the state of a transaction so that properties (such as IDs) of newly
 * allocated HTTP objects can be retrieved.
 */
public class HttpConnectionState {
    TransactionState state;
    
    public HttpConnectionState(TransactionState state){
        this.state = state;
    }
    
    /**
     * Get a new object ID for use in an {@link HttpObject}.  Calculated per
     * {@link TransactionState}.
     * @return New object ID.
     */
    @GomezPublicApi
    public int getNewObjID(){
        return state.getNewObjID();
    }
}
