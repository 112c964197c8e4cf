/*
 * JUnit 3 tests that compare WindowsTimer readings with System.currentTimeMillis and check that
 * pause freezes the timer's value and resume continues from it.
 */
package com.quavovel.common.modules.timer;

import junit.framework.Assert;
import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;

public class WindowsTimerTestWin extends TestCase {

    private WindowsTimer cpTestTmr;

    public WindowsTimerTestWin(String name) {
        super(name);
        cpTestTmr = new WindowsTimer(); // default is not paused
    }

    public static Test suite() {
        return new TestSuite(WindowsTimerTestWin.class);
    }

    public void testConsistent() {
        long winTime = cpTestTmr.currentTimeMillis();
        long javTime = System.currentTimeMillis();

        // The offset is captured once. After ten more paired reads, the last offset must match it
        // exactly, so a drift of even 1 ms fails.
        long firstDiff = winTime - javTime;

        for (int x = 0; x < 10; x++) {
            winTime = cpTestTmr.currentTimeMillis();
            javTime = System.currentTimeMillis();
        }

        assertTrue(firstDiff == winTime - javTime);
    }

    public void testDistanceApart() {
        long winTime;
        long javTime;

        for (int x = 0; x < 100; x++) {
            winTime = cpTestTmr.currentTimeMillis();
            javTime = System.currentTimeMillis();
            // This is the Java assert keyword, which only checks when the JVM runs with -ea.
            // Otherwise the loop just reads both clocks.
            assert Math.abs(winTime - javTime) < 16;
        }
    }

    public void testPause() throws Exception {
        WindowsTimer wt = new WindowsTimer();

        for( int i = 0; i < 30; i++ ) {
            wt.pause();
            long medium = wt.currentTimeMillis();

            Thread.sleep( 50 );
            long medium2 = wt.currentTimeMillis();
            // While paused, two reads taken 50 ms apart must be equal.
            Assert.assertTrue( medium == medium2 );
            Thread.sleep( 100 );

            wt.resume();
            long done = wt.currentTimeMillis();

            // After another 100 ms paused, resume must continue from the frozen value. For
            // example, with medium at 1000, done must be below 1002.
            Assert.assertTrue((done - medium) < 2);
            wt.reset();
        }

    }

    public void testDiffs() throws Exception {
        WindowsTimer wt = new WindowsTimer();
        long javaTime;
        long jniTime;
        long diff;
        long maxPower = 0;
        int numRuns = 1;
        while( numRuns <= 30 ) {
            javaTime = System.currentTimeMillis();
            jniTime = wt.currentTimeMillis();
            diff = jniTime - javaTime;
            // This sums signed differences. The loop exits with numRuns at 31 after 30 samples, so
            // a sum of 300 gives 300/31 = 9 in integer division, which passes.
            maxPower += diff;
            numRuns ++;
            Thread.sleep( 100 );
        }

        System.out.println( "average difference: "
                + ( maxPower / numRuns ) );
        Assert.assertTrue( ( maxPower / numRuns ) < 10 );
    }
}
