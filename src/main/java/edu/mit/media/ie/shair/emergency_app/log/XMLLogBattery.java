/*
 * Records the battery charge fraction with a timestamp once per minute, on a background thread
 * that start() and stop() control. Each record is one battery element in the log.
 */
package edu.mit.media.ie.shair.emergency_app.log;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import edu.mit.media.ie.shair.emergency_app.utility.TimeUtil;

import java.io.IOException;

public class XMLLogBattery extends XMLLog implements Runnable {
	private static final String TAG = "XMLLogBattery";
	private static final String BATTERY = "battery";
	private static final long INTERVAL = 1 * 60 * 1000;

	private boolean running;
	private Thread thread;
	private Context context;
	
	public XMLLogBattery(Context context) {
		super(context, BATTERY);
		this.context = context;
	}
	
	private void writeLog() {
		if (open()) {
			try {
				begin(1, BATTERY);
				
				Long nowMili = TimeUtil.getNowLong();
				// A null current time writes empty time elements rather than skipping them.
				item(2, "time_millis", "" + (nowMili != null ? nowMili : ""));
				item(2, "time_format", "" + (nowMili != null ? TimeUtil.format(nowMili) : ""));

				// battery
			    Intent batteryStatus = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));			    
			    int level = batteryStatus.getIntExtra(android.os.BatteryManager.EXTRA_LEVEL, -1);
			    int scale = batteryStatus.getIntExtra(android.os.BatteryManager.EXTRA_SCALE, -1);
			    // The charge is stored as a fraction: level 57 over scale 100 gives 0.57. If both
			    // extras are missing, they default to -1 and the ratio reads 1.0.
			    float batteryPct = (float) level / (float) scale;
			    item(2, "level", Float.toString(batteryPct));
			    
				end(1, BATTERY);
			} catch (IOException e) {
				Log.e(TAG, "failed to write to file: " + e.toString());
				e.printStackTrace();
			}
			close();
		}
	}
	
	public synchronized void start() {
		// The flag stops repeated start() calls from launching a second thread.
		if (!running) {
			running = true;
			thread = new Thread(this);
			thread.start();
		}
	}
	
	public synchronized void stop() {
		running = false;
		if (thread != null && thread.isAlive()) {
			// Interrupting wakes the thread from its sleep, so join() returns without waiting out
			// the interval.
			thread.interrupt();
			try {
				thread.join();
			} catch (InterruptedException e) {
				Log.e(TAG, "join failed: " + e.toString());
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public void run() {
		while (running) {
			writeLog();
			// sleep
			try {
				// An interrupt ends the sleep early and the loop re-reads running, so stop() takes
				// effect without a full-minute wait.
				Thread.sleep(INTERVAL);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
}
