/*
 * A pausable clock built on System.nanoTime. It records the wall-clock time and nano time at
 * construction, then reports that origin plus the nanoseconds elapsed since, minus those spent
 * paused, converted to milliseconds. Every method is synchronized, so pauses, resumes and readings
 * from different threads do not interleave.
 */
package com.quavovel.common.modules.timer;

public class WindowsTimer implements IPausableTimer {

    private long nanosStart;
    private final long origin;

    private long nanosIgnored = 0;
    private long nanosAtPauseTime = 0;

    public WindowsTimer() {
        origin = System.currentTimeMillis();
        nanosStart = System.nanoTime();
    }

    public WindowsTimer(boolean startPaused) {
        origin = System.currentTimeMillis();
        nanosStart = System.nanoTime();
        if (startPaused) {
            // Starting paused freezes readings at origin until resume is called.
            nanosAtPauseTime = nanosStart;
        }
    }

    /**
     * For example, 1500001 ns after start gives origin + 2, because ceil(1.500001) = 2.
     */
    private long convertNanosToTime(long nanos) {
        // Partial milliseconds are rounded up
        return origin + (long) Math.ceil( ( nanos - nanosStart ) / 1000000.0 );
    }

    public synchronized long currentTimeMillis() {
        if( nanosAtPauseTime != 0 ) {
            return convertNanosToTime( nanosAtPauseTime - nanosIgnored );
        } else {
            return convertNanosToTime(System.nanoTime() - nanosIgnored);
        }
    }

    public synchronized void pause() {
        if(nanosAtPauseTime != 0 ) {
            throw new IllegalStateException("Pause called on paused clock");
        }

        nanosAtPauseTime = System.nanoTime();
    }

    public synchronized boolean isPaused() {
        return nanosAtPauseTime != 0;
    }

    public synchronized void resume() {
        if( nanosAtPauseTime == 0 ) {
            throw new IllegalStateException("Resume called on running clock");
        }

        // Adding each pause's length keeps readings continuous: after a 3 s pause the clock
        // continues from where it stopped instead of jumping 3 s ahead.
        nanosIgnored += ( System.nanoTime() - nanosAtPauseTime );
        nanosAtPauseTime = 0;
    }

    /**
     * Clearing the total makes past paused time count again, so readings jump forward by that
     * amount.
     */
    public synchronized void reset() {
        nanosIgnored = 0;
    }
}
