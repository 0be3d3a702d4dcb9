package edu.mit.media.ie.shair.network_wifi.wifi.power;

import android.content.Context;
import android.net.wifi.WifiManager;

/**
 * Keeps the Wi-Fi radio awake and lets the peer announcements (UDP broadcasts) through while the
 * Wi-Fi manager runs. The locks are not reference counted.
 */
public class MP2PWifiPower {
	private static final String TAG = "MP2PWifiPower";

	private WifiManager.WifiLock wifiLock;
	private WifiManager.MulticastLock multicastLock;

	public MP2PWifiPower(Context ctx) {
		WifiManager wm = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
		wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, TAG);
		wifiLock.setReferenceCounted(false);
		multicastLock = wm.createMulticastLock(TAG);
		multicastLock.setReferenceCounted(false);
	}

	public void lock() {
		wifiLock.acquire();
		multicastLock.acquire();
	}

	public void unlock() {
		multicastLock.release();
		wifiLock.release();
	}
}
