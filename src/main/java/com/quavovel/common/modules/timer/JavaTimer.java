/*
 * A millisecond pausable clock on wall-clock time. Each paused interval is added to msIgnored on
 * resume and subtracted from every reading, so time spent paused never appears.
 */
package com.quavovel.common.modules.timer;

public class JavaTimer implements IPausableTimer {

    /**
     * Zero means running; any other value is the wall-clock time at which pause was called.
     */
    private long msAtPauseTime = 0;
    private long msIgnored = 0;


    @Override
    public void pause() {
        if( msAtPauseTime != 0 ) {
            throw new IllegalStateException("Pause called on paused clock");
        }

        msAtPauseTime = System.currentTimeMillis();
    }

    @Override
    public boolean isPaused() {
        return msAtPauseTime != 0;
    }

    @Override
    public void resume() {
        if( msAtPauseTime == 0 ) {
            throw new IllegalStateException("Resume called on running clock");
        }

        long msNow = System.currentTimeMillis();
        long diff = msNow - msAtPauseTime;

        msIgnored += diff;

        msAtPauseTime = 0;
    }

    @Override
    public void reset() {
        // Clears only the ignored total; a pause in progress stays in effect.
        msIgnored = 0;
    }

    @Override
    public long currentTimeMillis() {
        long rvalue;
        if( msAtPauseTime != 0 ) {
            // While paused the reading is frozen. For example, paused at 10000 with 2000 ignored,
            // it returns 8000 until resume.
            rvalue = msAtPauseTime - msIgnored;
        } else {
            rvalue = System.currentTimeMillis() - msIgnored;
        }

        return rvalue;
    }
}
