package com.quavovel.common.modules.bandwidth;

import com.quavovel.common.modules.timer.Timer;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.log4j.Logger;

/**
 * 
 * This wrapper class augments a regular InputStream with the
 * ability to calculate transfer rates for a stream.
 */

public class TimedInputStream extends FilterInputStream 
{
   static Logger logger = Logger.getLogger(TimedInputStream.class.getName());

   private ByteMeter meter;
   private long startTime;
    
   /**
    * This constructor initializes the stream to 
    * calculate the rate of download over the given
    * stream, updating the overall statistics every
    * <i>window</i> samples.
    */

   public TimedInputStream( InputStream in, int window)
   {
     super(in);
     meter = new ByteMeter(window);      

     // An initial byte is read before timing starts
     // so that the first-byte latency is not measured.
     try {
        // This byte is discarded; no read returns it and it is never counted.
        super.read();
     } catch (IOException e) {
	// A failure is only logged; construction continues and timing starts anyway.
	logger.warn("Exception occurred: "+e.toString());
     }

     // set the starting time of the read.
     startTime = Timer.currentTimeMillis();
   }

   public int read( ) throws IOException
   {
     long start = Timer.currentTimeMillis();

     int bytesRead = super.read();

     meter.addSample(1, start, Timer.currentTimeMillis());

     return bytesRead;

   }

   public int read( byte[] b ) throws IOException
   {
     long start = Timer.currentTimeMillis();

     // FilterInputStream.read(byte[]) would call read(b, off, len) here and record a second
     // sample.
     int bytesRead = in.read(b);

     // Neither end of stream (-1) nor an empty read is sampled.
     if (bytesRead > 0) {
       meter.addSample(bytesRead, start, Timer.currentTimeMillis());
     }

     return bytesRead;
   }

   public int read(byte[] b, int off, int len) throws IOException
   {
     long start = Timer.currentTimeMillis();
   
     int bytesRead = super.read(b, off, len);

     if (bytesRead > 0) {
       meter.addSample(bytesRead, start, Timer.currentTimeMillis());
     }

     return bytesRead;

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

   public long getElapsedTime()
   {
       // Measured from construction, after the discarded first byte.
       return Timer.currentTimeMillis() - startTime;
   }
   public long getNumBytes()
   {
       return meter.getNumBytes();
   }

}
