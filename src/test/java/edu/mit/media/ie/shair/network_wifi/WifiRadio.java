/*
 * Answers the Wi-Fi driver's calls on Robolectric's ShadowWifiManager. showAPs fixes what scans
 * return, and each await() round calls pump(). pump() runs queued main-looper work and, when the
 * driver has enabled a new network, reports a connection to it. Bus events are kept in events for
 * count() and the tests' conditions.
 */
package edu.mit.media.ie.shair.network_wifi;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.util.Pair;

import com.google.common.eventbus.Subscribe;

import edu.mit.media.ie.shair.middleware.common.Event;
import edu.mit.media.ie.shair.network_wifi.wifi.wifiutils_light.WifiConnector;

import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Test harness: plays the Wi-Fi radio on Robolectric's ShadowWifiManager. It shows access points
 * to scans and joins the network the driver last enabled, with this device's address in a /24.
 * Broadcasts go through the main looper, so the test thread runs it in await().
 */
public class WifiRadio {
	final List<Object> events = Collections.synchronizedList(new ArrayList<Object>());

	private final Context ctx;
	private final WifiManager wm;
	private final String ip;
	private Pair<Integer, Boolean> joined;

	public WifiRadio(Context ctx, String ip) {
		this.ctx = ctx;
		this.wm = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
		this.ip = ip;
	}

	@Subscribe
	public void onEvent(Event event) {
		events.add(event);
	}

	public int count(Class<?> type) {
		int n = 0;
		// The list's own lock is held while iterating, since the bus may add events during the
		// count.
		synchronized (events) {
			for (Object e : events) {
				n += type.isInstance(e) ? 1 : 0;
			}
		}
		return n;
	}

	public void showAPs(String... ssids) {
		List<ScanResult> results = new ArrayList<ScanResult>();
		for (String ssid : ssids) {
			// The last BSSID digit is the result's index, so the second SSID gets
			// 02:00:00:00:01:01.
			results.add(ShadowScanResult.newInstance(ssid, "02:00:00:00:01:0" + results.size(), "[WPA2-PSK-CCMP]", -50, 2412));
		}
		shadowOf(wm).setScanResults(results);
	}

	/**
	 * Returns false at the deadline instead of throwing, so callers wrap it in assertTrue. The
	 * condition is checked right after each pump, about every 100 ms.
	 */
	public boolean await(Callable<Boolean> condition, int seconds) throws Exception {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (System.currentTimeMillis() < end) {
			pump();
			if (condition.call()) {
				return true;
			}
			Thread.sleep(100);
		}
		return false;
	}

	private void pump() throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		Pair<Integer, Boolean> last = shadowOf(wm).getLastEnabledNetwork();
		// Pairs are compared by reference, so only a different object from the one already handled
		// leads to a new join.
		if (last == null || last == joined) {
			return;
		}
		joined = last;
		byte[] a = InetAddress.getByName(ip).getAddress();
		WifiInfo info = ShadowWifiInfo.newInstance();
		// The SSID comes from the configuration the driver saved under the enabled network ID,
		// passed through WifiConnector.fixSSID.
		shadowOf(info).setSSID(WifiConnector.fixSSID(shadowOf(wm).getWifiConfiguration(last.first).SSID));
		shadowOf(info).setInetAddress(InetAddress.getByAddress(a));
		shadowOf(wm).setConnectionInfo(info);
		DhcpInfo dhcp = new DhcpInfo();
		dhcp.ipAddress = (a[0] & 0xff) | (a[1] & 0xff) << 8 | (a[2] & 0xff) << 16 | (a[3] & 0xff) << 24;
		dhcp.netmask = 0x00ffffff;
		shadowOf(wm).setDhcpInfo(dhcp);
		NetworkInfo ni = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		ctx.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, ni));
		// Runs the receivers of the broadcast just sent, so the driver sees the connection before
		// await() checks its condition.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
