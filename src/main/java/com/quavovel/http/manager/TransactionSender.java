package com.quavovel.http.manager;

import com.quavovel.http.Transaction;
import com.quavovel.http.events.HttpEventListenerStore;
import com.quavovel.http.events.TransactionEventListenerStore;

/**
 * Transaction executor whose state uses the shared event listener stores.
 */
public class TransactionSender extends TransactionExecutor
{
    public TransactionSender(Transaction tran)
    {
        super(tran);
    }

    @Override
    protected void init(TransactionState state)
    {
        super.init(findTransactionState());
    }

    private TransactionState findTransactionState()
    {
        TransactionState ts = new TransactionState(this);

        // instead of creating new objects for these, we will just call the getInstance methods
        // which create singleton objects
        ts.httpEventListenerStore = HttpEventListenerStore.getInstance();
        ts.transactionEventListenerStore = TransactionEventListenerStore.getInstance();

        return ts;
    }

}
