package edu.mit.media.ie.shair.emergency_app.thread;

import android.util.Log;

import edu.mit.media.ie.shair.emergency_app.ShAirApplication;

import java.util.Timer;
import java.util.TimerTask;

/**
 * While another app's screen (camera, viewer) is on top, none of this app's lifecycle callbacks
 * run. This re-applies the behavior periodically so that leaving the app is still noticed.
 */
public class ForegroundChecker {

    private final static String TAG = "ForegroundChecker";

    /**
     * Longer than the app's 2000 ms behavior delay, which each call restarts.
     */
    private final static long PERIOD = 5000;

    private final ShAirApplication app;
    private Timer timer;

    public ForegroundChecker(final ShAirApplication app) {
        this.app = app;
    }

    public synchronized void start() {
        if (timer == null) {
            Log.i(TAG, "start()");
            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    app.applyBehaviorTimer();
                }
            }, PERIOD, PERIOD);
        }
    }

    /**
     * Cancels without waiting for a running check, as it may be called from the behavior itself.
     */
    public synchronized void stop() {
        if (timer != null) {
            Log.i(TAG, "stop()");
            timer.cancel();
            timer = null;
        }
    }
}
