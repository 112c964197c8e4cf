/*
 * A clock that can be frozen and resumed, keeping paused time out of its readings.
 */
package com.quavovel.common.modules.timer;

public interface IPausableTimer {

    public void pause();

    public void resume();

    public void reset();

    public long currentTimeMillis();

    public boolean isPaused();

}
