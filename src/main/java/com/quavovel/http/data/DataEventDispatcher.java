/*
 * Listens to HTTP and transaction events but acts on only two of them: each handled reply is
 * recorded in its page summary and its connection data, and when all pages finish, every host of
 * the transaction's browser is summarized. All other callbacks are empty.
 */
package com.quavovel.http.data;

import com.quavovel.http.Browser;
import com.quavovel.http.BrowserTable;
import com.quavovel.http.HttpEngine;
import com.quavovel.http.PageRequest;
import com.quavovel.http.Reply;
import com.quavovel.http.Request;
import com.quavovel.http.events.HttpEventListener;
import com.quavovel.http.events.TransactionEventListener;
import com.quavovel.http.manager.ITransactionRunner;

import org.apache.log4j.Logger;

public class DataEventDispatcher implements HttpEventListener, TransactionEventListener {

	protected static final Logger logger = Logger.getLogger(DataEventDispatcher.class.getName());

	public void replyReceived(Reply reply) {
	}

	public void replyHandled(Reply reply) {
		if (HttpEngine.DEBUG) logger.trace("Dispatching replyHandled to connection");
		// Locks the page summary so the admission check and both adds form one step for threads
		// that also synchronize on it; a reply is added to both records or to neither.
		PageSummary ps = reply.getRequest().getPageRequest().getPageSummary();
		synchronized (ps) {
			if (ps.shouldAddToPageSummary(reply)) {
				reply.getRequest().getRequestData().getHttpConnectionData().addReply(reply);
				ps.addReply(reply);
			}
		}
	}

    public void contentReceived(RequestData requestData) {
    }

	public void sendingRequest(Request req) {
	}

	public void headersReceived(Reply reply) {
	}

	public void replyCreated(Reply reply) {
	}

	public void replyPreparsed(Reply reply) {
	}

	public void firstByteReceived(RequestData requestData) {
	}

	public void socketConnected(HttpConnectionData httpConnectionData) {
	}

	public void dnsResolved(String name, String spec, HostData hostData, HttpConnectionData conn) {
	}

	public void pageObjectsCompleted(PageRequest pr) {
	}

	public void pageCompleted(PageRequest pr, PageSummary ps) {
	}

	public void pageStarted(PageRequest pr) {
	}

	public void pageRedirect(Request orig, Request dest) {
	}
	
	public void allPagesCompleted(ITransactionRunner t) {
		// Summarizing closes each host, so later addConnection calls on it are ignored; both good
		// and failed hosts are covered.
		Browser browser = BrowserTable.getBrowser(t.getTransactionState());
		for (HostData hd : browser.getGoodHostData().values()) {
			hd.summarize();
		}
		for (HostData hd : browser.getFailedHostData()) {
			hd.summarize();
		}
	}

	public void transactionCompleted(ITransactionRunner t, PutStatisticsRequest prs) {
	}

}
