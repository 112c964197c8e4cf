/*
 * Runs one cycle of work: run gets a Response, either from a local debug socket or by sending a
 * UnifiedWorkUnitRequest through the Kernel, and processResponse parses it and executes each
 * directive in order. Test directives run and then send their output request. Pause directives
 * grow a backoff kept in extendedPause between calls, and test directives reset it. After the
 * directives, the user-chosen pause plus that backoff decide a final sleep before the next
 * request.
 */
package com.quavovel.project.peerreview;

import com.quavovel.agent.ScriptFileExecutor;
import com.quavovel.common.Globals;
import com.quavovel.common.Parameters;
import com.quavovel.common.include.IDirective;
import com.quavovel.common.include.Request;
import com.quavovel.common.include.Response;
import com.quavovel.common.util.AgentEnum;
import com.quavovel.common.util.TransportableInputStream;
import com.quavovel.kernel.Kernel;
import com.quavovel.kernel.KernelUtils;
import com.quavovel.project.Project;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.ListIterator;

import org.apache.log4j.Logger;

public class PeerReviewProject implements Project {
   static Logger logger = Logger.getLogger(PeerReviewProject.class.getName());

   /**
    * Static, so one setting applies to every instance.
    */
   private static boolean hasGUI = true;

   /**
    * These defaults are in minutes and back the pR* parameters read during pauses.
    */
   public static final double DEFAULT_INITIAL_EXTENDED_PAUSE = 1;
   public static final double DEFAULT_MAX_EXTENDED_PAUSE = 10;
   public static final double DEFAULT_EXTENDED_PAUSE_FACTOR = 1.5;
   

   public static void setGUI(boolean useGUI)
   {
      hasGUI = useGUI;
   }

   public static boolean hasGUI()
   {
      return hasGUI;
   }

   /**
    * Backoff in minutes carried across processResponse calls; zero means no backoff is in effect.
    */
   protected double extendedPause = 0;

   /**
    * Do specific peerreview initialization
    */
   public void init()
   {
   }

   /**
    * Debug mode: reads a single response from a local socket instead of the server.
    */
   public Response waitOnSocket()
   {
      Response response = null;
      try {
         logger.info("Waiting on a socket.  That's levitation, Holmes!");
         // Listens on fixed port 8888, blocks until one client connects and reads a single object;
         // any exception returns null, which the parser turns into a 15-minute pause.
         final ServerSocket ss = new ServerSocket(8888);
         final Socket s = ss.accept();
         final TransportableInputStream tis = new TransportableInputStream(s.getInputStream());
         response = (Response)tis.readTransportable();
         ss.close();
      }  catch (Exception e) {
         logger.fatal("Me and KG, what?  No!  Tenacious D!", e);
      }
      return response;
   }

   /**
    * Main loop.
    */
   public void run() throws InterruptedException
   {
      logger.warn("Requesting work unit from server");
      Response rsp = null;
      if (Kernel.debug) {
         rsp = waitOnSocket();
      } else {
         // The script runner is invoked before every work-unit request.
         ScriptFileExecutor.run();
         final UnifiedWorkUnitRequest jobReq = new UnifiedWorkUnitRequest();
         jobReq.setFFEnabled(KernelUtils.isNBARuntimeEnabled(AgentEnum.FF.id));
         logger.trace("UnifiedWorkUnitRequest sent to appserver is " + jobReq);
         rsp = Kernel.getInstance().issueRequest(jobReq);
      }
      processResponse(rsp);
   } // run()

   /**
    * Analyze the response from the server.
    */
   public void processResponse(Response r) throws InterruptedException
   {
      logger.warn("Parsing response from server.");
      final PeerReviewParser parser = new PeerReviewParser();
      logger.warn("About to parse response");
      parser.parse(r);

      logger.debug("Directives to run: "+ parser.getDirectives());

      for( ListIterator li = parser.getDirectives().listIterator(); li.hasNext(); ) {
         IDirective dir = (IDirective)li.next();
         // Each directive is removed as it is taken, so the list is empty when the loop ends.
         li.remove();
         
         if (dir instanceof UnifiedTestHttpRequestDirective) {
            // Receiving work clears the backoff, so the next pause starts again from the initial
            // value.
            extendedPause = 0;
            final UnifiedTestHttpRequestDirective thrdir = (UnifiedTestHttpRequestDirective)dir;

            Kernel.getInstance().getGUI().setStatusProcessing();
            logger.warn("Received UnifiedTestHttpRequestDirective.  Beginning work . . .");

            // The directive must execute before its output request is read and sent.
            dir.execute();

            final Request outputrequest = thrdir.getOutputRequest();
            if( outputrequest != null ) {
               Kernel.getInstance().issueRequest(outputrequest);
            }

            //force cleanup here so our memory footprint is less than if we wait for gc
            dir = null;
            System.gc();

         } else if (dir instanceof PauseDirective) {
            logger.warn("No work found.  Pausing PeerReview thread.");
            try {
               Parameters parms = Parameters.getInstance();
               double initialPause = Double.parseDouble(parms.getParam("pRInitialExtendedPause",DEFAULT_INITIAL_EXTENDED_PAUSE));
               double pauseFactor = Double.parseDouble(parms.getParam("pRExtendedPauseFactor",DEFAULT_EXTENDED_PAUSE_FACTOR));
               double maxPause = Double.parseDouble(parms.getParam("pRMaxExtendedPause",DEFAULT_MAX_EXTENDED_PAUSE));
            
               // With the defaults, successive pauses give 1, 1.5, 2.25, 3.375, 5.0625 and 7.59
               // minutes, then 11.39 is capped to 10.
               if (extendedPause <= 0) {
                  extendedPause = initialPause;
               } else {
                  extendedPause *= pauseFactor;
                  if (extendedPause > maxPause)
                     extendedPause = maxPause;
               }
            } catch( NumberFormatException nfe ) {
               // A malformed parameter drops the backoff back to 1 minute rather than failing.
               extendedPause = DEFAULT_INITIAL_EXTENDED_PAUSE;
            }

            // Example: a 1.5-minute backoff gives 90 s, plus a 900 s directive gives 990 s shown
            // as the next update; the directive itself sleeps only its own 900 s, and the backoff
            // is slept after the loop.
            int pauseSecs = (int)(extendedPause * 60);
            pauseSecs += ((PauseDirective)dir).getPauseSecs();
            logger.info("Pausing for a total of " + pauseSecs + " seconds");
            Kernel.getInstance().getGUI().setNextJobUpdate(Long.toString(pauseSecs));

            dir.execute();

         } else {
            logger.warn("Message did not map to a supported Directive type.");
            Parameters parms = Parameters.getInstance();
            // Any other directive resets the backoff to the initial value; unlike the pause
            // branch, a NumberFormatException here is not caught and leaves the method.
            double initialPause = Double.parseDouble(parms.getParam("pRInitialExtendedPause",DEFAULT_INITIAL_EXTENDED_PAUSE));
            extendedPause = initialPause;
         }
      }  // for directives

      // Only a user pause greater than -1 and less than 6 is used; anything else counts as 0.
      double pause = ((Globals.getPauseTime() > -1) && (Globals.getPauseTime() < 6)) ? Globals.getPauseTime() : 0;
      logger.warn("User requested a " + pause + " minute pause before requesting more work.");

      pause += extendedPause;
      logger.warn("Extending pause to " + pause + " minutes");

      if (pause > 0) {
         // Example: 2.25 minutes gives 135 seconds, so the thread sleeps 135000 ms; fractions of a
         // second are dropped.
         long pauseSecs = (long)(pause * 60);
         Kernel.getInstance().displayMessageWithTimeout(
                                                        "Pausing . . . Use 'Preferences' to adjust resource setting."
                                                        );
         Thread.sleep(pauseSecs * 1000);
      }
   } // processResponse

   /**
    * Cleanup, if we need it.
    */
   public void stop()
   {
   }

}
