/*
 * Sends an ITransportable as an HTTP POST through a one-request transaction and decodes the final
 * reply body back into an ITransportable. sendTransportable builds the request with
 * generateRequest, registers this object as a listener on the executor so replyReceived can fill
 * replyQueue, runs the transaction, then dequeues a reply and decodes it with parseReply. The
 * static helpers log failures and return null instead of throwing, so a null result can mean a
 * build, transport or parse failure.
 */
package com.quavovel.http.manager;

import com.quavovel.common.include.ITransportable;
import com.quavovel.common.util.BlockingQueue;
import com.quavovel.common.util.TransportableInputStream;
import com.quavovel.common.util.TransportableOutputStream;
import com.quavovel.http.PageRequest;
import com.quavovel.http.Reply;
import com.quavovel.http.Request;
import com.quavovel.http.Transaction;
import com.quavovel.http.data.PutStatisticsRequest;
import com.quavovel.http.events.HttpEventListenerBase;
import com.quavovel.http.headers.Header;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URL;

import org.apache.log4j.Logger;

/**
 * A class that exposes a simpler way to perform blocking http calls by running
 * a single-request transaction.
 */
public class WebServiceConnection extends HttpEventListenerBase
{
    public static final Logger logger = Logger.getLogger(WebServiceConnection.class);

    protected BlockingQueue<Reply> replyQueue = new BlockingQueue();

    public ITransportable sendTransportable(String host, ITransportable itrans) throws InterruptedException
    {
        // Forwards -1 unchanged as the hard deadline increment.
        return sendTransportable(host, itrans, -1);
    }

    /**
     * sendTransportable - sends an ITransportable to a web service endpoint and returns the parsed reply,
     * or null if the request failed
     */
    public ITransportable sendTransportable(String host, ITransportable itrans, int deadline) throws InterruptedException
    {
        ITransportable replyTrans = null;
        PageRequest req = generateRequest(host, itrans);
        if (req == null)
            return null;
        TransactionExecutor te = null;
        // A new queue per call means replies left over from an earlier call are never dequeued
        // here.
        replyQueue = new BlockingQueue();
        try {
            Transaction transaction = new Transaction(req);

            // The single request and the whole transaction get separate soft deadlines, 120 and
            // 600.
            transaction.getRequests().get(0).setSoftDeadline(120);
            transaction.setSoftDeadline(600);
            transaction.setHardDeadlineIncrement(deadline);

            te = new TransactionExecutor(transaction);
            // Registration must happen before run, or replyReceived and sendingRequest would not
            // be called for this transaction.
            te.getTransactionState().getHttpEventListenerStore().addNewListener(this);

            PutStatisticsRequest psr = te.run();

            // Any page error yields null without reading the queue.
            if (psr.getTotalPageErrors() > 0)
                return null;

            Reply rep = replyQueue.dequeue();

            if (rep == null)
                return null;

            replyTrans = parseReply(rep);
        } finally {
            // te stays null only when building the Transaction threw, so there is nothing to
            // unregister.
            if (te != null)
                te.getTransactionState().getHttpEventListenerStore().remove(this);
        }
        return replyTrans;
    }

    @Override
    public void replyReceived(Reply reply)
    {
        replyQueue.enqueue(reply);
    }

    @Override
    public void sendingRequest(Request req)
    {
        // move the Content-Length header to the end of the header list
        if (req.getHeaders().contains("Content-Length")) {
            // The first Content-Length header is saved, removed and re-added, so it ends up last
            // in the header list.
            Header cl = req.getHeaders().getFirstHeader("Content-Length");
            req.getHeaders().remove("Content-Length");
            req.getHeaders().add(cl);
        }
    }

    /**
     * parseReply - converts the reply of the last request in the chain into an ITransportable
     */
    public static ITransportable parseReply(Reply reply)
    {
        ITransportable rvalue = null;
        Request request = reply.getRequest();
        // Follows the child chain to its last request; with one child, the child's reply is
        // decoded instead of the one passed in.
        while (request.getChildRequest() != null)
            request = request.getChildRequest();

        reply = request.getReply();

        try {
            // The body is decoded with the platform default charset and trimmed before parsing.
            String body = new String(reply.getBody());
            rvalue = generateTransportable(body.trim());
        } catch (Exception e) {
            logger.error("Error parsing reply", e);
        }

        return rvalue;
    }

    public static ITransportable generateTransportable(String xml)
    {
        ITransportable rvalue = null;
        try {
            // Encodes with the platform default charset, matching the decoding in parseReply.
            TransportableInputStream tis = new TransportableInputStream(new ByteArrayInputStream(xml.getBytes()));
            rvalue = tis.readTransportable();
        } catch (Exception e) {
            logger.error("Error parsing reply",e);
        }
        
        return rvalue;
    }

    /**
     * generateRequest - converts an ITransportable into a PageRequest that represents the request to make to the web service
     */
    public static PageRequest generateRequest(String url, ITransportable itrans)
    {
        PageRequest rvalue = null;
        try {
            // A malformed URL is caught here, and the method returns null.
            rvalue = new PageRequest(new URL(url), "POST", generateReplyContent(itrans));
        } catch (Exception e) {
            logger.error("Error building request",e);
        }

        return rvalue;
    }

    public static byte[] generateReplyContent(ITransportable trans)
    {
        byte[] rvalue = null;
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            TransportableOutputStream tos = new TransportableOutputStream(baos);

            tos.writeTransportable(trans);
            // Reached only when writing succeeded; otherwise null is returned.
            rvalue = baos.toByteArray();
        } catch (Exception e) {
            logger.error("Failed to build reply", e);
        }

        return rvalue;
    }
}
