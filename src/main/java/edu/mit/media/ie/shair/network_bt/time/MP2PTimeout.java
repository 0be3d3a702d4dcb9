/*
 * Tracks a deadline in wall-clock milliseconds: the constructor sets the end limitSec seconds
 * after the start, extend moves the end relative to now, and checkTimeout reports whether the end
 * has been reached.
 */
package edu.mit.media.ie.shair.network_bt.time;

import java.util.Date;

public class MP2PTimeout {
    public static final int MSEC = 1000;
    public static final int JIFFIES = MSEC;
    private long startTime;
    private long endTime;

    public MP2PTimeout(int limitSec) {
        startTime = getCurrentTime();
        endTime = startTime + limitSec * MSEC;
    }

    public static long getCurrentTime() {
        return new Date().getTime();
    }

    /**
     * Integer division truncates, so 2500 ms elapsed gives 2.
     */
    public int getElapsedSec() {
        return (int)((getCurrentTime() - startTime) / JIFFIES);
    }

    public int getTimeoutSec() {
        // This is the span from start to the current end, not the time left: after extend(5) at 10
        // s elapsed, it gives 15.
        int timeout = (int)(endTime - startTime) / JIFFIES;

        if (timeout < 0)
            timeout = 0;

        return timeout;
    }

    public void extend(int limitSec) {
        endTime = getCurrentTime() + limitSec * MSEC;
    }

    public boolean checkTimeout(long currentTime) {
        return (currentTime >= endTime);
    }

    public boolean checkTimeout() {
        return (checkTimeout(getCurrentTime()));
    }
}
