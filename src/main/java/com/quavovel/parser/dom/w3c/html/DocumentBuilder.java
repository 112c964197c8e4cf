/*
 * Turns an HTTP reply or an HTML string into the DOM of one GomezHTMLDocumentImpl. build(Request)
 * sends the request through the document's download manager with this object as observer. observe
 * then checks the reply. For html or xml content it either parses the body stream on the callback
 * thread or preprocesses the body string and passes it to build(String), which parses on a shared
 * thread pool. Other content is wrapped in a generated page by buildObjectDocument. The latest
 * background parse is kept in parsingTask so callers can poll, wait for or cancel it, while inject
 * parses fragments synchronously into the same document.
 */
package com.quavovel.parser.dom.w3c.html;

import com.quavovel.common.util.NamedThreadFactory;
import com.quavovel.common.util.Utils;
import com.quavovel.http.HttpObserver;
import com.quavovel.http.HttpReply;
import com.quavovel.http.Reply;
import com.quavovel.http.Request;
import com.quavovel.parser.dom.DOMUtils;
import com.quavovel.parser.dom.w3c.GomezNodeImpl;

import java.io.IOException;
import java.io.StringReader;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.log4j.Logger;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class DocumentBuilder implements HttpObserver
{
    /**
     * Target of all parsing, and the source of the parent window, download manager and location
     * that the other methods consult.
     */
    private GomezHTMLDocumentImpl   doc;
    /**
     * Future of the most recent background parse, null until build(InputSource) first submits one;
     * each new build replaces it, so isBuilding, waitFor and cancelTask only see the latest.
     */
    private Future<?>               parsingTask = null;
    /**
     * Main parser for the document; inject(String) swaps it out temporarily and then puts it back.
     */
    private NekoHtmlSaxParser       parser = null;
    private static Logger logger = Logger.getLogger(DocumentBuilder.class);
    /**
     * Static, so it is shared by every builder; its threads are named with "DB" and shutdownNow
     * stops it for all of them.
     */
    private static ExecutorService pool = Executors.newCachedThreadPool(new NamedThreadFactory("DB"));
    private Object buildLock = new Object();

    public DocumentBuilder(GomezHTMLDocumentImpl doc)
    {
        this.doc = doc;
        // The document is passed both as the document and as the node parsing starts from;
        // injected fragments use false for the last flag instead of true.
        parser = new NekoHtmlSaxParser(doc,doc,true);

    }

    public void build(Request request)
    {
        request.setCacheContent(true);
        // A streaming parse is requested only when the transaction has this capability; otherwise
        // observe works on the complete body string.
        if(doc.getParentWindow().getTransactionState().hasCapability("http://www.gomez.com/capabilities/parse_while_downloading"))
        {
            request.setParseWhileDownloading(true);
        }
        // The result arrives later through observe, which may be called more than once with
        // different events.
        doc.getDownloadManager().sendRequest(request,this);
    }

    public void build(String html)
    {
        build(new InputSource(new StringReader(html)));
    }

    /**
     * Returns immediately, because parsing runs on a pool thread; a stopped window only logs and
     * leaves parsingTask at its previous value.
     */
    protected void build(final InputSource in)
    {
        if(doc.isStopped())
        {
            logger.info("Document Builder is stopped so building will not commence.");
            return;
        }
        if(!doc.getParentWindow().isStopped())
        {
            // Captured on the caller's thread so the worker can name itself after both threads;
            // the finally block restores the worker's own name before the pooled thread is reused.
            final String currName = Thread.currentThread().getName();
            parsingTask = pool.submit (new Runnable () { 
                @Override
                public void run () { 
                                              
                    String origName = Thread.currentThread().getName();
                    try 
                    {
                        Thread.currentThread().setName (Utils.createThreadName(currName, origName));
                        
                        parser.parse(in);
                        in.getCharacterStream().close();         

                        if (logger.isTraceEnabled())
                            DOMUtils.printNode((GomezHTMLElementImpl)doc.getDocumentElement());

                    }
                    catch (Throwable e) 
                    {
                        // On any failure the stream is closed, the error is logged and reported,
                        // and the document is still marked DOM-ready; the rethrown exception is
                        // stored in the Future and reappears from getParsingResult or waitFor as
                        // an ExecutionException.
                        try { in.getCharacterStream().close(); } catch (IOException ex) {}
                        String msg = "Error building document: " + doc.getLocation().getHref();                                                
                        logger.error(msg, e);
                        doc.getParentWindow().getTransactionState().reportError(msg, e);      
                        doc.setDomReady();          
                        throw new DocumentBuildingException(msg,e);
                    }
                    finally 
                    {
                        Thread.currentThread().setName (origName);
                    }
                } 
            });

        }
        else
        {
            logger.info("Building halted since parent window is closed: " + doc.getLocation());
        }
    }
    
    public boolean isBuilding()
    {
        // False before the first build and once the task has finished or been cancelled.
        return parsingTask != null && !parsingTask.isDone() && !parsingTask.isCancelled();
    }
    
    public boolean isParsing(Node node)
    {
        // During inject(String) this asks the temporary fragment parser, since the field is
        // swapped.
        return parser.isParsing(node);
    }
    
    /**
     * Makes the caller wait for this task to complete
     * @return the result of the task
     * @throws InterruptedException 
     * @throws ExecutionException 
     */
    public Object getParsingResult()  throws InterruptedException, ExecutionException
    {     
        // The task is a Runnable, so get yields null on success; it blocks until the parse ends,
        // rethrows a failure wrapped in ExecutionException, and returns null at once when no build
        // has started.
        if(parsingTask != null)
            return parsingTask.get();  
        else
            return null;           
    }

    public void waitFor(long timeout) throws InterruptedException, ExecutionException, TimeoutException 
    {
        // Does nothing when no build has started; throws TimeoutException if the parse is still
        // running after timeout milliseconds.
        if(parsingTask != null)
            parsingTask.get(timeout, TimeUnit.MILLISECONDS);
    }
    
    protected void cancelTask()
    {
        if (parsingTask != null && !parsingTask.isDone()) {
            // cancel(true) interrupts the worker thread; it returns false if the task completed in
            // the meantime, and that case is only logged.
            if (!parsingTask.cancel(true)) {
                logger.warn("COULD NOT CANCEL CURRENT DOCUMENT");
            }
        }
    }

    /**
     * Parses on the caller's thread at the main parser's current insertion point, not on the pool.
     */
    public void inject(String html)
    {
        if( logger.isTraceEnabled())
            logger.trace("Injecting html into document: " + doc.getLocation() + "\n" +html);

        NekoHtmlSaxParser oldParser = parser;
        parser = new NekoHtmlSaxParser(doc,parser.getCurrent(),false);
        parser.parse(html);

        // Moves the main parser to where the fragment ended, so later main content follows the
        // injected nodes; then the main parser is restored.
        oldParser.setCurrent(parser.getCurrent());
        parser = oldParser;    
    }

    public void inject(String html,GomezNodeImpl start)
    {
        if( logger.isTraceEnabled())
            logger.trace("Injecting html into node: " + start + "\n" +html);

        // Unlike inject(String), this leaves the main parser's position unchanged.
        NekoHtmlSaxParser p = new NekoHtmlSaxParser(doc,start,false);
        p.parse(html);
    }

    public static void shutdownNow()
    {
        // Affects every builder; further submissions to a shut-down executor are rejected.
        pool.shutdownNow();
    }
    
    @Override
    public void observe(HttpReply reply, Event event)
    {
        if(doc.isStopped())
        {
            logger.info("Document stopped so building will not commence");
             return;   
        }
        
        // Callbacks for this builder are handled one at a time.
        synchronized(buildLock)
        {
            doc.setHttpReply(reply);
    
            String rsp = null;
            String errorMsg = null;
            
            // Checks run in this order: a missing reply, or a missing body outside streaming mode;
            // then a transaction without object downloads; then a parent frame at the same URL.
            // Any of these marks the DOM ready and stops building.
            if (reply == null || (!reply.isParseWhileDownload() && reply.getBodyString() == null)) 
            {
                errorMsg = "No reply received";
            }
            else if (!reply.getRequest().getPageRequest().getTransaction().getDoObjectDownloads()) 
            {
                errorMsg = "This transaction does not support object downloads";
            }        
            else if (doc.getParentWindow().hasParentFrame(reply.getRequest().getUrl())) 
            {
                errorMsg = "Existing parent frame has same location";
            }
                
            if (errorMsg != null) 
            {
                doc.setDomReady();
                logger.warn("Building Halted. Reason: " + errorMsg + ", Document: " + doc.getLocation());
                return;
            }
    
            // A missing header counts as text/html. For example, "Text/HTML; charset=utf-8"
            // lowercases to text containing "html" and is parsed, while "image/png" goes to
            // buildObjectDocument.
            String ctype = reply.getHeaders().getFirstValue("content-type");
    
            if(ctype == null)
                ctype = "text/html";
            
            // TAKE OVER THE URL OF THE REQUEST THAT WAS ACTUALLY ANSWERED
            doc.getLocation().setURL(reply.getRequest().getURL());       
            
            ctype = ctype.toLowerCase();
            if(ctype.contains("html") || ctype.contains("xml"))
            {
    
                if (reply.isParseWhileDownload()) 
                {
                    // Streaming parse starts only on this event and reads the body stream on the
                    // callback thread; other events return. A failure stops this document and
                    // resets the window with a fresh document for the same href.
                    if (event == Event.BeginParsingDownload) 
                    {
                        try 
                        {
                            parser.parse(new InputSource(reply.getBodyStream()));
                        } 
                        catch (Exception e) 
                        {
                            logger.error("Error parsing streaming document url: " + doc.getLocation().getHref(),e);
                            doc.setStopped(true);
                            Window win = doc.getParentWindow();
                            win.reset(new GomezHTMLDocumentImpl(win, doc.getLocation().getHref()));
                            return;
                        }
                    } 
                    else 
                    {
                        return;
                    }
                } 
                else 
                {
                    // The window may rewrite the body and the replyPreparsed listeners may change
                    // it again, so the body is re-read before the history entry is replaced and
                    // parsing is queued.
                    rsp = doc.getParentWindow().onBeforeParse(reply, reply.getBodyString());
                    reply.setBodyString(rsp);
                    doc.getParentWindow().getTransactionState().getHttpEventListenerStore().replyPreparsed((Reply) reply);
                    rsp = reply.getBodyString();
                    doc.getParentWindow().getHistory().replace(reply.getRequest().getUrl());
                             
                    build(rsp);
                }
            }
            else
            {
                logger.debug("Handling binary as window url");
    
                // A streamed non-markup reply is read fully before the page is built; if that read
                // fails, nothing is built on this call.
                if (reply.isParseWhileDownload()) 
                {
                    try 
                    {
                        ((Reply)reply).readStreamFully();
                    } 
                    catch (Exception e) 
                    {
                        logger.info("Tried to read full stream for non-HTML requested as stream, failed; waiting for next observe",e);
                        return;
                    }
                }
                buildObjectDocument(doc, reply);
            }
        }
        return;
    }

    /**
     * Suspends downloads, builds html>head>title plus body, then picks content by the first match
     * among image, pdf, flash and text/plain. For example, "application/x-shockwave-flash" has no
     * "image" or "pdf", so it gets a full-size embed. Without headers only the skeleton is built
     * and the DOM is not marked ready.
     */
    protected static void buildObjectDocument(GomezHTMLDocumentImpl document, HttpReply rep) 
    {
        document.getDownloadManager().suspendDownloads();
        
        GomezHTMLElementImpl el;
        GomezHTMLElementImpl html = document.createElement("html");
        html.appendChild(document.createElement("head"));
        html.getFirstChild().appendChild(document.createElement("title"));
        document.appendChild(html);
        GomezHTMLElementImpl body = document.createElement("body");
        html.appendChild(body);
        el = null;

        if (rep.getHeaders() != null)
        {
            String contentType = rep.getHeaders().getFirstValue("content-type").toLowerCase();

            if (contentType.indexOf("image") != -1) 
            {
                el = document.createElement("img");
                el.setAttribute("src", rep.getRequest().getUrl());
            } 
            else if (contentType.indexOf("pdf") != -1) 
            {
                body.setAttribute("leftMargin","0");
                body.setAttribute("topMargin","0");
                body.setAttribute("scroll","no");
                el = document.createElement("embed");
                el.setAttribute("src", rep.getRequest().getUrl());
            }
            else if (contentType.indexOf("flash") != -1) 
            {
                body.setAttribute("leftMargin","0");
                body.setAttribute("topMargin","0");
                body.setAttribute("scroll","no");
                el = document.createElement("embed");
                el.setAttribute("src", rep.getRequest().getUrl());
                el.setAttribute("width","100%");
                el.setAttribute("height","100%");
                el.setAttribute("type","application/x-shockwave-flash");
                el.setAttribute("fullscreen","yes");
            }
            else if (contentType.indexOf("text/plain") != -1) 
            {
                el = document.createElement("pre");
                el.appendChild(document.createTextNode(rep.getBodyString()));
            } 
            else 
            {
                StringBuffer rvalue = new StringBuffer();
                rvalue.append("Content-Type: ");
                rvalue.append(contentType);
                rvalue.append("<br><a href=\"");
                rvalue.append(rep.getRequest().getUrl());
                rvalue.append("\">Object</a>\n");
                // Any other type gets markup naming the type and linking to the URL, parsed
                // through setInnerHTML.
                body.setInnerHTML(rvalue.toString());
            }

            if (el != null)
            {
                body.appendChild(el);
            }

            // PRESUME DONE SINCE NO DOWNLOADS EXPECTED
            // ON AN IMAGE, ETC.
            document.setDomReady();
        }
    }

}
