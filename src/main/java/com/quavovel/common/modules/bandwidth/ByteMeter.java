package com.quavovel.common.modules.bandwidth;

/*
 * This class provides a mechanism for
 * metering the rate at which bytes flow
 * through a byte stream and calculating
 * various statistics based on the data. 
 */
public class ByteMeter {
    /* The number of samples to take before
     * updating the overall stats
     */
    private int window;

    /* Where the next sample is stored
     */
    private int index;

    /* The samples of the current window
     */
    private Sample[] samples;

    /* The counter that keeps track of all
     * of the number of bytes and milliseconds
     * previously read and used to calculate
     * overall transfer rates
     */

    private long totalBytes;
    /**
     * Totals hold only completed windows that read some bytes; the partly filled current window is
     * added in by the getters.
     */
    private long totalTime;

    /*
     * Peak transfer rate
     */ 

    private long peakRate;

    /**
     * This constructor initializes a ByteMeter
     * with the specified window size.
     */
    public ByteMeter(int window) {
	// Window sizes below 1 are rejected, so the sample array always has at least one slot.
	if (window < 1)
	    throw new IllegalArgumentException("Window size must " +
					       "be greater than 0");
	
	this.window = window;
	
	samples = new Sample[window];
	index = 0;
	
	totalTime = 0;
	totalBytes = 0;
	// -1 marks that no full window has produced a rate yet.
	peakRate = -1;
    }
    
    /**
     * This method adds a sample of the number of bytes read
     * and the time it took to read them. This method is
     * Thread-safe.
     */
     public synchronized void addSample(int bCount, long start, long finish) {
	
       // If no time passed during the
       // sample do nothing

       if (start == finish) {
	 // Zero-length samples are dropped entirely, so their bytes never reach any total.
	 return;
       }

       // Slots are overwritten in place after the index wraps, so the array always holds the
       // latest samples.
       samples[index] = new Sample(bCount,start,finish);
       index++;

       // If the current sample points to the end of the
       // array, then reset the array index and calculate
       // overall statistics.

       if (index == window) {
	 index = 0;
	 updateStats();
       }

    }

    /**
     * This method calculates the overall transfer rates
     * for the stream.
     */
    private void updateStats() 
    {
      long bytesLocal = 0;
      long timeLocal = 0;

      for (int i = 0; i < window; i++)
      {
	  // Reached only when the index wraps, so every slot is filled here.
	  bytesLocal += samples[i].getByteCount();
	  timeLocal += samples[i].getTime();
      }

      // If no bytes were actually read during the
      // sample time do nothing
      
      if (bytesLocal == 0) {
	// Windows with no bytes add neither bytes nor time to the totals.
	return;
      }

      totalBytes += bytesLocal;
      totalTime += timeLocal;

      // calculate the peak rate

      long currentRate = (1000 * bytesLocal) / timeLocal;

      peakRate = (currentRate > peakRate) ? currentRate : peakRate;

    }

    /**
     * Calculate the average transfer rate of bytes
     * read since start. This method is
     * thread-safe.
     */
    public synchronized long getAverageRate() 
    {
      long timeLocal = 0;
      long bytesLocal = 0;

      // first get the bytes currently buffered.

      if (window > 1) {
	// Only slots before index belong to the current window; with a window of 1 the index is always
	// 0 here.
	for (int i = 0; i < index; i++) {
	  bytesLocal += samples[i].getByteCount();
	  timeLocal += samples[i].getTime();
        }
      }

      // now compute the current rate
      long currentRate = ((totalTime+timeLocal) == 0) ? 0 :
	  (1000 * (totalBytes+bytesLocal)) / (totalTime+timeLocal);

      //return the rate
      return currentRate;
    }


    /**
     * Return the transfer rate over the stored samples.
     */
    public synchronized long getLastRate()
    {
        long bytesLocal = 0;
	long timeLocal = 0;

	int i = 0;
	// Stops at the first empty slot, so before the first wrap only samples taken so far are
	// summed.
	while ((i < window) && (samples[i] != null)) {
	  bytesLocal += samples[i].getByteCount();
	  timeLocal += samples[i].getTime();
	  i++;
	} 

	return (timeLocal == 0) ? 0 : ((1000 * bytesLocal) / timeLocal);
        
    }


    /**
     * Return the peak transfer rate of bytes calculated.
     */
    public synchronized long getPeakRate()
    {
        // A peak of 0 is treated as unset as well, falling back to the stored samples.
        if (peakRate > 0)
	        return peakRate;
		// give average for first sample
		else {
		    long bytesLocal = 0;
		    long timeLocal = 0;

		    // compute sampling until current sample index.
		    int i = 0;
		    while ((i < window) && (samples[i] != null)) {
			bytesLocal += samples[i].getByteCount();
			timeLocal += samples[i].getTime();
			i++;
	        } 

		    return (timeLocal == 0) ? 0 : ((1000 * bytesLocal) / timeLocal);
		}
    }

    public long getAverageBitRate() 
    {
      // Bytes per second times 8 gives bits per second.
      return 8 * getAverageRate();
    }

    public long getPeakBitRate()
    {
      return 8 * getPeakRate();
    }

    public long getLastBitRate()
    {
      return 8 * getLastRate();
    }

    public long getNumBytes()
    {
      long bytesLocal = 0;

      // add the bytes of the current window
      for (int i = 0; i < index; i++)
      {
	  bytesLocal += samples[i].getByteCount();
      }

      // Same byte count that getAverageRate divides by.
      return bytesLocal + totalBytes;
    }
}
