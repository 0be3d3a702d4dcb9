package edu.mit.media.ie.shair.network_wifi.power;

import android.content.Context;
import android.os.PowerManager;

/**
 * Keeps the CPU running while the network is started. The wake lock is not reference counted, so
 * a repeated lock() or unlock() does no harm.
 */
public class MP2PPower {
	private static final String TAG = "MP2PPower";

	private PowerManager.WakeLock wakeLock;

	public MP2PPower(Context ctx) {
		PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
		wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
		wakeLock.setReferenceCounted(false);
	}

	public void lock() {
		wakeLock.acquire();
	}

	public void unlock() {
		wakeLock.release();
	}
}
