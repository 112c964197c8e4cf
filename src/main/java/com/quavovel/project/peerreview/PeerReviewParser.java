/*
 * Translates one server Response into directives appended to the inherited directives list, which
 * the caller reads afterwards. A work-unit response yields one HTTP test directive per work item
 * and a pause response yields a pause directive. A null or server-error response yields a fixed
 * 15-minute pause. Any other type adds nothing and is only logged.
 */
package com.quavovel.project.peerreview;

import com.quavovel.common.Globals;
import com.quavovel.common.include.DirectiveParser;
import com.quavovel.common.include.Response;
import com.quavovel.common.include.ServerErrorResponse;
import com.quavovel.http.Transaction;
import com.quavovel.kernel.Kernel;

import java.util.Date;
import java.util.Iterator;

import org.apache.log4j.Logger;

/**
 * Turns PeerReviewResponses into Directives
 */

public class PeerReviewParser extends DirectiveParser {
   static Logger logger = Logger.getLogger(PeerReviewParser.class.getName());

   /**
    * Parse the Response and populate the Directive list.  For a null response
    * or a server error, create a PauseDirective to avoid polling the server too
    * frequently.
    */
   public void parse(Response res)
   {
      if( res == null ) {
         logger.warn("Null response.  Pausing for 15 minutes . . .");
         // 15*60*1000 is 900000 ms, which PauseDirective reports as 900 seconds.
         directives.add(new PauseDirective(new PauseResponse(15*60*1000)));
         return;
      }
      logger.info("Received response of type " + res.getClass().getName());

      if ( res instanceof UnifiedWorkUnitResponse ) {
         logger.debug("Got a Unified work unit response.  Running tests.");
         // Marks when parsing began; each job's start time below is moved forward by the time
         // elapsed since this point.
         java.util.Date startTime = new java.util.Date();
         Date now = new Date();
         // The current order is recorded globally before any directive is built.
         Globals.setLastOrder (((UnifiedWorkUnitResponse)res).getCurrentOrder());
         Iterator it = ((UnifiedWorkUnitResponse)res).getWork().iterator();
         while( it.hasNext() ) {
            UnifiedWork wrk = (UnifiedWork)it.next();
            Transaction txn = wrk.getTransaction();
            UnifiedJobInfo jbinf = wrk.getJobInfo();
            logger.info("Found Transaction [" + txn.getName() + "]");
            now = new Date();
            // Example: a job starting at 10:00:00.000, with 40 ms elapsed since startTime, is
            // given 10:00:00.040.
            jbinf.setStartTime(new java.util.Date(jbinf.getStartTime().getTime()+now.getTime()-startTime.getTime()));
            directives.add(new UnifiedTestHttpRequestDirective(txn,
                                                        jbinf,
                                                        Kernel.getInstance().getUserInfo(),
                                                        Kernel.getInstance().getMachineInfo(),
                                                        !it.hasNext(),
                                                        startTime));
         }
      } else if (res instanceof PauseResponse) { 
         logger.debug("Got a pause response.  Building a pause directive.");
         directives.add(new PauseDirective((PauseResponse)res));
      } else if (res instanceof ServerErrorResponse) {
         logger.debug("Got a server error response.  Pausing.");
         directives.add(new PauseDirective(new PauseResponse(15*60*1000)));
      } else {
         // No directive is added, so the caller executes nothing and applies only its own pause.
         logger.fatal("Could not find match for Response");
      }
   }
} // class
