package com.quavovel.common.modules.bandwidth;

public class Sample {
    /* The number of bytes read
     * during the sampling period
     */
    private int bCount;
    
    /* The start and finish times
     * for the sample
     */
    private long start, finish;

    public Sample(int bCount, long start, long finish)
    {
      this.bCount = bCount;
      this.start = start;
      this.finish = finish;
    }

    public int getByteCount()
    {
      return bCount;
    }

    public long getStartTime()
    {
      return start;
    }

    public long getFinishTime()
    {
      return finish;
    }

    public long getTime()
    {
      return finish - start;
    }
}
