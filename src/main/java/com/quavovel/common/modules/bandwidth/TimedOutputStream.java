/*
 * Wraps an output stream so that each write call is timed and recorded as one ByteMeter sample;
 * the rate getters read these back as bytes per second and the speed getters as bits per second.
 */
package com.quavovel.common.modules.bandwidth;

import com.quavovel.common.modules.timer.Timer;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class TimedOutputStream extends FilterOutputStream 
{
   private ByteMeter meter;
    
   public TimedOutputStream( OutputStream out, int window) {
     super(out);
     meter = new ByteMeter(window);      
   }

   public void write( byte[] b ) throws IOException
   {
     long start = Timer.currentTimeMillis();

     out.write(b);

     // The meter ignores a sample whose start and finish millis are equal, so writes that finish
     // within the same millisecond add nothing.
     meter.addSample(b.length,start,Timer.currentTimeMillis());

   }

   public void write(byte[] b, int off, int len) throws IOException
   {
     long start = Timer.currentTimeMillis();
     
     // Writing to out directly keeps the whole call as one sample, because FilterOutputStream's
     // own version would send every byte through write(int) and record a sample for each byte.
     out.write(b, off, len);

     meter.addSample(len,start,Timer.currentTimeMillis());

   }

   public void write( int b ) throws IOException
   {
     long start = Timer.currentTimeMillis();

     super.write(b);

     meter.addSample(1,start,Timer.currentTimeMillis());

   }

   public float getAverageRate()
   {
       return meter.getAverageRate();
   }

   public float getPeakRate()
   {
       return meter.getPeakRate();
   }

   public float getLastRate()
   {
       return meter.getLastRate();
   }

   public long getAverageSpeed()
   {
       return meter.getAverageBitRate();
   }

   public long getPeakSpeed()
   {
       return meter.getPeakBitRate();
   }

   public long getLastSpeed()
   {
       return meter.getLastBitRate();
   }
}
