/*
 * Keeps each page of a transaction in memory as it finishes, and writes them to disk only if the
 * transaction ends with page errors. pageCompleted stores either an error page or a snapshot tree
 * of the window and its frames, and adds every object's request and reply headers to headerRoot.
 * It may also pick one host to trace later. transactionCompleted then runs that traceroute and
 * writes the stored pages in order as steps. It writes index.xml, traceroute.xml and headers.xml,
 * zips the result and cleans the directory. pageNum counts pages during capture and is reset to 0
 * when writing, so step numbers match the header page numbers.
 */
package com.quavovel.http.visual;

import com.quavovel.common.modules.timer.Timer;
import com.quavovel.common.modules.traceroute.TracerouteNode;
import com.quavovel.common.modules.traceroute.WinTraceroute;
import com.quavovel.common.util.Utils;
import com.quavovel.http.HttpEngine;
import com.quavovel.http.PageRequest;
import com.quavovel.http.Reply;
import com.quavovel.http.conf.Settings;
import com.quavovel.http.data.HostData;
import com.quavovel.http.data.PageSummary;
import com.quavovel.http.data.PutStatisticsRequest;
import com.quavovel.http.data.RequestData;
import com.quavovel.http.headers.Header;
import com.quavovel.http.manager.ITransactionRunner;
import com.quavovel.http.manager.TransactionState;
import com.quavovel.parser.dom.w3c.html.FrameList;
import com.quavovel.parser.dom.w3c.html.GomezHTMLDocumentImpl;
import com.quavovel.parser.dom.w3c.html.Window;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;
import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public class ScreenCaptureOnErrorManager extends VisualPlaybackManager {

	private static final Logger logger = Logger.getLogger(ScreenCaptureOnErrorManager.class.getName());

	/**
	 * One entry per completed page, in order: either ReplyWriter's error page output or a
	 * DocumentTreeNode. transactionCompleted chooses how to write each entry by checking its type.
	 */
	private LinkedList<Object> pages = new LinkedList<Object>();

	/**
	 * Gets one page element per completed page and is written as headers.xml.
	 */
	protected Element headerRoot = new Element("header-list");
	protected Element tracerouteRoot = new Element("traceroute");
  /**
   * Set at most once, because the check in pageCompleted requires it to still be null.
   * tracerouteRoot only gets hop children when a host was chosen.
   */
  protected HostData tracerouteHost = null;

	public ScreenCaptureOnErrorManager(TransactionState state) {
		super(state);
	}

	@Override
	public void init() {
	}

	@Override
	public void pageStarted(PageRequest pr) {
	}

	@Override
	public void pageCompleted(PageRequest pr, PageSummary ps) {
    // No DOM snapshot is taken in this case. If both limits were exceeded, the deadline code 999
    // is used rather than 14001.
    if ( ps.getHardDeadlineExceeded() || ps.getByteLimitExceeded() ) {
      pages.add(ReplyWriter.writeErrorPage(ps.getHardDeadlineExceeded()?999:14001));
    } else {
			Window root = this.getPageTopWindow(pr);
			logger.info("Walking tree\n" + root.toIDTree());
			// The tree holds references to the documents, not their HTML. Serializing is deferred
			// until the transaction ends.
			pages.add(this.saveDocumentTree(root));
		}

		Element pageRoot = new Element("page");
		// pageNum is incremented only at the end of this method, so the first page gets sequence
		// number 0.
		pageRoot.setAttribute("pageseqnum", Integer.toString(pageNum));
		headerRoot.addContent(pageRoot);

		int i = 0;
		for (Iterator<RequestData> objects = ps.getObjects(); objects.hasNext();) {
			RequestData cd = objects.next();
			// Null entries add no XML, but the traceroute check below still runs for them.
			if(cd != null) {
				Reply rep = cd.getRequest().getReply();
				Element objectEl = new Element("object");
				objectEl.setAttribute("url", rep.getRequest().getUrl());
				objectEl.setAttribute("objid", Integer.toString(cd.getObjectID()));

				Element requestHeaderEl = new Element("headers");
				requestHeaderEl.setAttribute("type", "request");
				for(Header head : rep.getRequest().getHeaders().getOrderedHeaders()){
					Element headerEl = new Element("header");
					VisualPlaybackManager.safelyAddXMLText(headerEl, head.toString());
					requestHeaderEl.addContent(headerEl);
				}
				// Post data is only recorded when a content string exists. Both the string and the
				// raw bytes are passed on.
				if ( rep.getRequest().getContentString() != null ) {
					Element postDataEl = new Element("postData");
					VisualPlaybackManager.safelyAddXMLBytes(postDataEl,rep.getRequest().getContentString(),rep.getRequest().getContent());
					requestHeaderEl.addContent(postDataEl);
				}
				objectEl.addContent(requestHeaderEl);

				Element replyHeaderEl = new Element("headers");
				replyHeaderEl.setAttribute("type", "reply");
				for(Header head : rep.getHeaders().getOrderedHeaders()){
					Element headerEl = new Element("header");
					VisualPlaybackManager.safelyAddXMLText(headerEl, head.toString());
					replyHeaderEl.addContent(headerEl);
				}
				objectEl.addContent(replyHeaderEl);

				pageRoot.addContent(objectEl);
			}
			// This always reads the object at index 0, not the current one. If that object's code
			// is 12013 or 14001, the host stays null and a later page may still set it.
			if ( ps.getNumSuccesses() == 0 && ps.getNumNet() > 0 && tracerouteHost == null ) {
        RequestData requestData = ps.getObjectSummaryAt(0);

        int rc = requestData.getResponseCode();
        if ( rc != 12013 && rc != 14001 ) {
          tracerouteHost = requestData.getHttpConnectionData().getHostData();
        }

      }
			i++;
		}

		pageNum++;
	}

	/**
	 * Builds the tree depth-first, one node per window, with child frames in frame order. The
	 * frame list's lock is held while iterating over it.
	 */
	protected DocumentTreeNode saveDocumentTree(Window win) {
		DocumentTreeNode node = new DocumentTreeNode();
		node.name = VisualPlaybackUtils.getWindowLocation(win);
		node.document = win.getDocument();
		FrameList frames = win.getFrames();
	    	synchronized (frames) {
    			for (Window frame : frames) {
        			node.children.add(saveDocumentTree(frame));
    			}
		}
		return node;
	}

	/**
	 * Writes in post-order, so each frame's document is written before its parent's.
	 */
	protected void writeDocumentTree(DocumentTreeNode node) {
		for (DocumentTreeNode child : node.children) { writeDocumentTree(child); }
		this.writeDocument(node.name, node.document);
	}

	@Override
	public void transactionCompleted(ITransactionRunner t, PutStatisticsRequest prs) {
    long start = Timer.currentTimeMillis() ;
    // A transaction with no page errors writes nothing at all.
    if ( prs.getTotalPageErrors() == 0 ) return ; // if there were no errors in the transaction
    if ( tracerouteHost != null ) {
      if ( HttpEngine.DEBUG ) logger.debug("Collecting traceroute data");
      tracerouteRoot.setAttribute("hostname",tracerouteHost.getHostName());
      tracerouteRoot.setAttribute("address",tracerouteHost.getIP());
      tracerouteRoot.setAttribute("pageseq",String.valueOf(tracerouteHost.getPageID()));
      // The hop limits come from settings, with defaults of 30 maximum hops, 15 guaranteed hops
      // and a forgiveness threshold of 3.
      WinTraceroute tracer = new WinTraceroute(tracerouteHost.getAddr());
      Settings s = t.getTransactionState().getConfigurationManager().getSettings();
      tracer.setMaxHops(s.getIntSetting("http://www.gomez.com/settings/troe_max_hops", 30));
      tracer.setGuaranteedHops(s.getIntSetting("http://www.gomez.com/settings/troe_guaranteed_hops", 15));
      tracer.setForgivenessThreshold(s.getIntSetting("http://www.gomez.com/settings/troe_forgive_hops", 3));
      List<TracerouteNode> results = tracer.trace();
      for (TracerouteNode node : results) {
        tracerouteRoot.addContent(node.toXML());
      }
    }
    logger.info("Running scoe post processing");
		Element xmlIndexRoot = new Element("scoe");
		// The page total is the number of requests in the transaction, not the size of pages.
		xmlIndexRoot.setAttribute("totalPages",Integer.toString(t.getTransaction().getRequests().size()));
    xmlIndexRoot.setAttribute("failingPage",Integer.toString(prs.getTotalPageSuccess()));
    try {
      baseDir = VisualPlaybackManager.initCacheDir();
      Iterator<Object> pageIt = pages.iterator();
      // Reset so that steps are numbered 0 to n-1, in the same order and numbering as the
      // pageseqnum values in headers.xml.
      pageNum = 0;
      while(pageIt.hasNext()){
        logger.info("Pulling final windows from page "+pageNum);
        // Must run before either branch below, because both write into the step directory it
        // prepares.
        buildPageDirectory();
        Object obj = pageIt.next();
        if (obj instanceof DocumentTreeNode) {
          DocumentTreeNode node = (DocumentTreeNode)obj;
          writeDocumentTree(node);
        } else {
          // Error pages have no frames, so their text becomes the step's index.html.
          Utils.writeFile(new File(stepDir, "index.html"), obj.toString());
        }
        Element pageEl = new Element("step");
        pageEl.setAttribute("pageseqnum",Integer.toString(pageNum));
        xmlIndexRoot.addContent(pageEl);
        // Each entry in rawPages, from description to cache path, becomes a raw_html element under
        // this step.
        if (!rawPages.isEmpty()) {
          for (Iterator<String> rawit = rawPages.keySet().iterator();rawit.hasNext();) {
            String frameName = rawit.next();
            String cachePath = rawPages.get(frameName);
            Element htmlEl = new Element("raw_html");
            htmlEl.setAttribute("location",cachePath);
            htmlEl.setAttribute("description",frameName);
            pageEl.addContent(htmlEl);
          }
        }
        writeStepToIndex();
        pageNum++;
      }
      XMLOutputter xo = new XMLOutputter(Format.getPrettyFormat().setIndent("  "));
      Utils.writeFile(baseDir.getAbsolutePath()+File.separator+"index.xml", xo.outputString(xmlIndexRoot));

      // traceroute.xml is only written when at least one hop was added.
      if(!tracerouteRoot.getChildren().isEmpty()){
        XMLOutputter out = new XMLOutputter(Format.getPrettyFormat().setIndent("  "));
        Utils.writeFile(baseDir.getAbsolutePath()+File.separator+"traceroute.xml", out.outputString(tracerouteRoot));
      }
      xo = new XMLOutputter(Format.getPrettyFormat().setIndent("  "));
      Utils.writeFile(baseDir.getAbsolutePath()+File.separator+"headers.xml", xo.outputString(headerRoot));

      // The capability flag decides how writeZip sends the archive.
      boolean sendBlob = t.getTransactionState().hasCapability("http://www.gomez.com/capabilities/send_visual_blob");
      writeZip(prs,sendBlob);
    } finally {
      // Runs even when writing fails partway, so the cache files are removed and the elapsed time
      // is still logged.
      if ( baseDir.exists() )
        cleanFiles();

       logger.info("!!!!Writing and zipping scoe took "+(Timer.currentTimeMillis()-start)+"ms");
    }
	}

	/**
	 * One window's snapshot: its location as the name, its document, and its child frames in
	 * order.
	 */
	static class DocumentTreeNode {
		String name;
		GomezHTMLDocumentImpl document;
		List<DocumentTreeNode> children = new LinkedList<DocumentTreeNode>();
	}
}
