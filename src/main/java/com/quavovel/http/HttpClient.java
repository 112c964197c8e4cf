package com.quavovel.http;

import com.quavovel.common.util.BlockingQueue;
import com.quavovel.common.util.DownloadManager;
import com.quavovel.common.util.GomezPublicApi;
import com.quavovel.common.util.Utils;
import com.quavovel.http.events.HttpEventListenerBase;
import com.quavovel.http.manager.TransactionExecutor;
import com.quavovel.http.manager.TransactionState;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import org.apache.log4j.Logger;

/**
 * Simple HTTP client that fetches the URL given and then just copies the result
 * to System.out or to a file.
 */
public class HttpClient extends HttpEventListenerBase implements DownloadManager
{
    private static final Logger logger = Logger.getLogger(HttpClient.class);

    protected BlockingQueue<Reply> replyQueue = new BlockingQueue<Reply>();

    /**
     * @param url
     *
     * Fetch the given URL and return an InputStream to the fetched result.
     */
	@GomezPublicApi
    public InputStream openInputStream(URL url)
    {
    	// The whole body is buffered in memory. Returns null if the fetch failed.
    	HttpReply reply = sendRequest( new Request( url ) );

		if ( reply == null )
    		return null;

		// otherwise, return a stream to the contents
		return new ByteArrayInputStream(reply.getBody());
    }

	/**
	 * Fetches the content for the given request; returns null on failure.
	 */
	public static HttpReply sendRequest( Request request )
	{
		// Package up a new PageRequest
		PageRequest preq = new PageRequest( request.getURL() );
		// Links the request, page request, transaction and executor. The state's current request
		// is set before the browser is looked up from that state.
		request.setPageRequest( preq );

		// Override the cacheContent with what is within the request object
		preq.setCacheContent( request.getCacheContent() );

		// Maximum size for content is MAX_INT
		preq.setByteLimit(Integer.MAX_VALUE);

		// Now package up an associated Transaction
		Transaction t = new Transaction( preq );
		t.setHardDeadlineIncrement( 300 );

		// Maximum fetching for response content is MAX_INT
		t.setByteLimit(Integer.MAX_VALUE);

		// Now package up a new Transaction sender
		TransactionExecutor te = new TransactionExecutor( t );
		preq.setTransactionSender ( te );

		TransactionState ts = te.getTransactionState();
		ts.setCurrentRequest( preq );

		Browser b = BrowserTable.getBrowser( ts );

		// Maximum request size for content is MAX_INT
		b.setByteLimit(Integer.MAX_VALUE);

		IE6HttpRetriever retriever = new IE6HttpRetriever( ts );

		// Grab the reply
		HttpReply reply = null;

		// Interruption and any other exception are logged, and the caller then gets null.
		try
		{
			// Send the request
			reply = retriever.sendRequest( request );
		}
		catch ( InterruptedException e )
		{
			logger.error( "Interrupted while downloading URL: " + request.getUrl(), e );
		}
		catch ( Exception th )
		{
			logger.error( "Error while downloading URL: " + request.getUrl(), th );
		}

		return reply;
	}

    public void replyReceived(Reply reply)
    {
        replyQueue.enqueue(reply);
    }

    @GomezPublicApi
    public static void main(String[] args) throws Exception
    {
        // args[0] is the URL. The optional args[1] names an output file; without it the output
        // goes to System.out.
        URL url = new URL(args[0]);
		String file = args.length > 1? args[1] : null;
		OutputStream out = (file == null ? System.out : new FileOutputStream(file));

        HttpClient client = new HttpClient();

        logger.debug("Fetching URL: " + url);
		InputStream in = client.openInputStream(url);

		Utils.writeStream(in, out);
    }
}
