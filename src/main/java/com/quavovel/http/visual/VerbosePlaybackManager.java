/*
 * Records detailed per-page results on top of the inherited visual playback. Each completed page
 * adds a row of object links to an HTML index buffer, a page element holding every object's
 * request and reply headers to an XML tree, and a spreadsheet sheet with one row per object. The
 * first page with zero successes and a positive getNumNet count chooses one host to trace.
 * transactionCompleted then runs that trace and writes traceroute.xml, headers.xml and the
 * workbook before deferring to the superclass, so it must follow all pageCompleted calls.
 */
package com.quavovel.http.visual;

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

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public class VerbosePlaybackManager extends VisualPlaybackManager {
	protected static final Logger logger = Logger.getLogger(VerbosePlaybackManager.class.getName());

	public static final String ROOT_TAG = "VisualPlaybackManager";
	public static final String OLD_ROOT_TAG = "TransactionCacheManager";

	protected static final String OBJECT_INDEX_HEADER = "<html><head><title>Object Results</title></head><body>\r\n<table border=\"1\" width=\"800\"><thead><tr><th width=\"15%\">Page</th><th>Objects Retrieved</th></tr></thead><tbody><tr>";

	/**
	 * Cuts the URL at the first '<' and then at the first '>': "a>b<c" becomes "a>b" and then "a".
	 * A null url throws a NullPointerException.
	 */
	public static String cleanUrl(String url){
		int idx = -1;
		if((idx = url.indexOf("<")) != -1){
			url = url.substring(0, idx);
		}
		if((idx = url.indexOf(">")) != -1){
			url = url.substring(0, idx);
		}
		return url;
	}

	/**
	 * Grows across pages; the header is added lazily on the first page.
	 */
	protected StringBuffer objectIndexFile = new StringBuffer();
	protected Element headerRoot = new Element("header-list");
	protected Element tracerouteRoot = new Element("traceroute");
  /**
   * Set at most once per transaction; while it stays null, no trace is run.
   */
  protected HostData tracerouteHost = null;
	protected HSSFWorkbook wb = new HSSFWorkbook();

	public VerbosePlaybackManager(TransactionState state) {
		super(state);
	}

	//Need to construct an object index file
	@Override
	public void pageCompleted(PageRequest pr, PageSummary ps) {

		// An empty buffer means this is the first page, so the table header goes in exactly once.
		if(objectIndexFile.length() == 0){
			objectIndexFile.append(OBJECT_INDEX_HEADER);
		}

		objectIndexFile.append("\r\n<td>Page ").append(pageNum).append("</td><td>");
		Element pageRoot = new Element("page");
		pageRoot.setAttribute("pageseqnum", Integer.toString(pageNum));
		headerRoot.addContent(pageRoot);

		//Create a sheet for this page
		HSSFSheet sheet = wb.createSheet("page " + pageNum);
		// The zoom ratio 3/4 shows the sheet at 75%, and 25600/256 makes column 0 about 100
		// characters wide.
		sheet.setZoom(3, 4);
		sheet.setColumnWidth((short)0, (short)25600);

		// i counts every entry, null ones included, so null objects leave empty row positions
		// instead of shifting later rows up.
		int i = 0;
		for(Iterator<RequestData> objects = ps.getObjects(); objects.hasNext();) {
			RequestData cd = objects.next();
			if(cd != null){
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
				// A post data element is added only when the request has a content string.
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

				// A return of "broken" means no link can be made, so the object is listed as plain
				// text.
				String relativeLocation = replyWriter.writeReply(rep);

				StringBuilder objName = new StringBuilder();
				objName.append(rep.getRequest().getObjectID())
					.append("--")
					.append(cleanUrl(rep.getRequest().getUrl()))
					.append("(")
					.append(cd.getResponseCode())
					.append(")");

				if(!relativeLocation.equals("broken")){
					// The link drops the first three characters of the returned location.
					objectIndexFile.append("<a href=\"").append(relativeLocation.substring(3)).append("\">").append(objName).append("</a>");
				} else {
					objectIndexFile.append(objName);
				}
				objectIndexFile.append("<br>\r\n");

				//Add it to the current sheet
				HSSFRow row = sheet.createRow(i);
				HSSFCell cell = row.createCell((short)0);
				cell.setCellValue(rep.getRequest().getUrl() + " (" + rep.getStatusLine().getResponseCode() + ")");

				// The check runs for each object, but the null test keeps only the first
				// qualifying page. The host always comes from the page's first summary, not from
				// the current object.
				if ( ps.getNumSuccesses() == 0 && ps.getNumNet() > 0 && tracerouteHost == null ) {
          RequestData requestData = ps.getObjectSummaryAt(0);

          // Results with either of these two response codes never become the traceroute target.
          int rc = requestData.getResponseCode();
          if ( rc != 12013 && rc != 14001 )
            tracerouteHost = requestData.getHttpConnectionData().getHostData();
        }
			}
			i++;
		}
		
		// Local output is built before the superclass handles the page.
		super.pageCompleted(pr, ps);
	}

	@Override
	public void transactionCompleted(ITransactionRunner t, PutStatisticsRequest prs){
		// Each hop limit comes from settings, falling back to 30, 15 and 3 when the setting is
		// absent.
		if(tracerouteHost != null){
      if (HttpEngine.DEBUG) logger.debug("Collecting traceroute data");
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
		
		// traceroute.xml is written only when at least one node exists, which also covers a trace
		// that returned nothing.
		if(!tracerouteRoot.getChildren().isEmpty()){
			XMLOutputter out = new XMLOutputter(Format.getPrettyFormat().setIndent("  "));
			Utils.writeFile(baseDir.getAbsolutePath()+File.separator+"traceroute.xml", out.outputString(tracerouteRoot));
		}

		// headers.xml is always written, even when no pages completed.
		XMLOutputter xo = new XMLOutputter(Format.getPrettyFormat().setIndent("  "));
		Utils.writeFile(baseDir.getAbsolutePath()+File.separator+"headers.xml", xo.outputString(headerRoot));

		try{
			String name = t.getTransaction().getName();
			// A null or empty transaction name yields results.xls.
			if(name == null || name.equals("")){
				name = "results";
			}
			FileOutputStream fos = new FileOutputStream(baseDir.getAbsolutePath()+File.separator+name+".xls");
			wb.write(fos);
			fos.close();
		} catch(IOException ioe){
			// A write failure is only logged, and the superclass still completes the transaction.
			logger.fatal("Failed to write workbook", ioe);
		}
		super.transactionCompleted(t,prs);
	}
	
}
