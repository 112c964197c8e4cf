/*
 * A static front for the application clock. currentTimeMillis reads a pausable timer that
 * TimerFactory builds once at class load. getFormattedTime renders a time as hours, minutes,
 * seconds and milliseconds.
 */
package com.quavovel.common.modules.timer;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Timer {
    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("HH:mm:ss.S");

    public static String getFormattedTime(long time) {
        return DATE_FORMAT.format(new Date(time));
    }

    private static IPausableTimer timerImpl = TimerFactory.getTimer();

    /**
     * A substitute for System.currentTimeMillis backed by a pausable timer.
     */
    public static long currentTimeMillis() {
        return timerImpl.currentTimeMillis();
    }

}
