/*
 * Holds a pause length taken from a PauseResponse and, when executed, shows a waiting message and
 * blocks the calling thread for that long.
 */
package com.quavovel.project.peerreview;

import com.quavovel.common.include.IDirective;
import com.quavovel.kernel.Kernel;

import org.apache.log4j.Logger;

public class PauseDirective implements IDirective {
   static Logger logger = Logger.getLogger(PauseDirective.class.getName());

   
   /**
    * Milliseconds; zero or negative makes execute return at once without a message.
    */
   private long myInterval;

   public PauseDirective(PauseResponse res) {
      myInterval = res.getInterval();
   }

   /**
    * The pause interval in seconds, for display in the GUI.
    */
   public int getPauseSecs() {
      // Integer division truncates, so 90500 ms reports as 90 seconds.
      return (int)(myInterval / 1000);
   }  // getPauseSecs()

   public void execute() throws InterruptedException
   {
      if (myInterval > 0) {
         Kernel.getInstance().displayMessageWithTimeout("Waiting for a work unit from server . . ."); 
         // The minutes figure also truncates, so 900000 ms logs as 15.
         logger.warn("Pausing the PeerReview thread for " 
                  + (myInterval / 60 / 1000) + " minutes.");
         Thread.sleep(myInterval);
      }
   }

} // class
