/*
 * Chooses the pausable timer implementation; getTimer returns a new WindowsTimer on each call.
 * main shows the effect of pausing: it reads the time, pauses for 5 seconds and runs for 1 more,
 * so the second reading is about 1 second after the first.
 */
package com.quavovel.common.modules.timer;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TimerFactory {
    public static IPausableTimer getTimer() {
        return new WindowsTimer();
    }

    public static void main(String[] args) throws Exception {
        SimpleDateFormat sdf = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss.S");

        IPausableTimer pt = TimerFactory.getTimer();
        System.out.println("StartTime==" + sdf.format(new Date(pt.currentTimeMillis())));

        pt.pause();
        Thread.sleep(5000);
        pt.resume();
        Thread.sleep(1000);

        System.out.println("CurrentTime==" + sdf.format(new Date(pt.currentTimeMillis())));
    }
}
