/*
 * The constructor registers a broadcast receiver for scan results, network state and supplicant
 * state, and unregisterReceiver detaches it. Four volatile flags drive the callbacks.
 * scanRequested is set by scan() and cleared by the first results broadcast. connecting is set by
 * connect() once addNetwork succeeds and cleared by the first connected broadcast (which sets
 * established) or by an authentication error. established is cleared, and networkLost raised, by
 * the first broadcast that is not connected. Listeners must be set before scan() or connect(),
 * because onReceive calls them without a null check.
 */
package edu.mit.media.ie.shair.network_wifi.wifi.wifiutils_light;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.util.List;

/**
 * Scans for access points and joins or leaves one as a station. Scan results and connection
 * changes arrive as system broadcasts and are passed to the listeners: scan results only for a
 * requested scan, connectionEstablished once the joined network is connected (DHCP done),
 * networkLost when that connection drops.
 */
public class WifiConnector {
	private final static String TAG = "Wifiutils:WifiConnector";

	/**
	 * With the one-second sleep, a state change is awaited for about 10 seconds.
	 */
	private static final int WIFI_STATE_TRYMAX = 10;	// polls (1 sec each) for Wi-Fi on/off

	private Context ctx;
	private WifiManager wifiManager;
	private OnScanResultsListener scanListener;
	private OnConnectionListener connectionListener;

	private String pwd;
	private String ssid;
	/**
	 * -1 means no network was added by this connector, matching addNetwork's failure value.
	 */
	private int netId = -1;

	/**
	 * These flags are written by onReceive on the broadcast thread and read by callers on other
	 * threads, hence volatile.
	 */
	private volatile boolean scanRequested = false;
	private volatile boolean connecting = false;
	private volatile boolean established = false;
	private volatile boolean connected = false;

	/**
	 * Set by disconnect to 1 or 0.
	 */
	public int disconnectRequestResult = 0;

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(action)) {
				if (scanRequested) {
					scanRequested = false;
					// Cleared before the callback so scans the system starts on its own are not
					// reported.
					scanListener.notifyScanResult(wifiManager.getScanResults());
				}
			} else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
				NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
				// Reflects any Wi-Fi network, not only the one joined here; isValidConnection adds
				// the SSID check.
				connected = (info != null) && info.isConnected();
				if (connected && connecting) {
					connecting = false;
					established = true;
					connectionListener.connectionEstablished(new ConnectionInfo(wifiManager.getConnectionInfo()));
				} else if (!connected && established) {
					established = false;
					connectionListener.networkLost();
				}
			} else if (WifiManager.SUPPLICANT_STATE_CHANGED_ACTION.equals(action)) {
				int error = intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, 0);
				// Only an authentication error ends a connect attempt. Other supplicant errors
				// leave connecting set until a connected broadcast arrives.
				if (connecting && error == WifiManager.ERROR_AUTHENTICATING) {
					connecting = false;
					connectionListener.connectionFailed();
				}
			}
		}
	};

	public WifiConnector(Context ctx) {
		this.ctx = ctx;
		this.wifiManager = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
		IntentFilter filter = new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
		filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		filter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
		ctx.registerReceiver(receiver, filter);
	}

	public void setOnScanResultsListener(OnScanResultsListener listener) {
		this.scanListener = listener;
	}

	public void setOnConnectionListener(OnConnectionListener listener) {
		this.connectionListener = listener;
	}

	public void unregisterReceiver() {
		ctx.unregisterReceiver(receiver);
	}

	public boolean scan() {
		scanRequested = true;
		return wifiManager.startScan();
	}

	public void setPwd(String pwd) {
		this.pwd = pwd;
	}

	/**
	 * Starts joining the WPA2 network of the scan result with the password set by setPwd.
	 */
	public boolean connect(ScanResult result) {
		WifiConfiguration config = new WifiConfiguration();
		// A station configuration needs the SSID in double quotes, and the password is quoted for
		// the same reason.
		config.SSID = "\"" + result.SSID + "\"";
		Wifi.setupSecurity(config, "WPA2", "\"" + pwd + "\"");
		// Kept unquoted so it compares directly with fixSSID output in isValidConnection and
		// checkForgot callers.
		ssid = result.SSID;
		// Cleared so a drop of an earlier connection during this attempt does not raise
		// networkLost.
		established = false;
		netId = wifiManager.addNetwork(config);
		if (netId == -1) {
			ERROR("addNetwork failed: " + ssid);
			return false;
		}
		// Set only after addNetwork succeeds, so a failed add arms no callbacks.
		connecting = true;
		// Passing true makes the system try this network and disable the other configured ones.
		return wifiManager.enableNetwork(netId, true);
	}

	/**
	 * Strips the double quotes WifiInfo.getSSID() and WifiConfiguration.SSID put around a name.
	 */
	public static String fixSSID(String ssid) {
		// Example: the quoted form of abc, length 5, becomes abc. A single quote character, length
		// 1, is returned unchanged.
		if (ssid != null && ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
			return ssid.substring(1, ssid.length() - 1);
		}
		return ssid;
	}

	public DhcpInfo getDhcpInfo() {
		return wifiManager.getDhcpInfo();
	}

	public boolean isConnected() {
		return connected;
	}

	/**
	 * True while connected to the network last joined by connect().
	 */
	public boolean isValidConnection() {
		// getSSID returns the name quoted, so it is stripped before comparing. Before any
		// connect() call, ssid is null and this is false.
		return connected && fixSSID(wifiManager.getConnectionInfo().getSSID()).equals(ssid);
	}

	public String getSsid() {
		return ssid;
	}

	public boolean forget() {
		boolean rc = wifiManager.removeNetwork(netId);
		// netId is reset even when removal fails, so the next forget targets no network.
		netId = -1;
		return rc;
	}

	/**
	 * Returns true when no configured network has this SSID, meaning it was forgotten. A null list
	 * from getConfiguredNetworks also counts as forgotten.
	 */
	public boolean checkForgot(String ssid) {
		List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();
		if (configs != null) {
			for (WifiConfiguration config : configs) {
				if (fixSSID(config.SSID).equals(ssid)) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * disconnectRequestResult becomes 1 when a connection is being taken down, so the caller
	 * waits while isConnected().
	 */
	public boolean disconnect() {
		// Flags are cleared first so the drop broadcast this disconnect causes raises neither
		// connectionEstablished nor networkLost.
		established = false;
		connecting = false;
		boolean rc = wifiManager.disconnect();
		// connected is read before the disconnect broadcast arrives, so it gives the state at
		// request time.
		disconnectRequestResult = (rc && connected) ? 1 : 0;
		return rc;
	}

	public boolean forceEnableWifi() {
		return setWifiEnabledBlocking(true, WifiManager.WIFI_STATE_ENABLED);
	}

	public boolean forceDisableWifi() {
		return setWifiEnabledBlocking(false, WifiManager.WIFI_STATE_DISABLED);
	}

	private boolean setWifiEnabledBlocking(boolean enabled, int state) {
		// setWifiEnabled is skipped when the radio is already in the target state, and the first
		// poll below then returns true at once.
		if (wifiManager.getWifiState() != state && !wifiManager.setWifiEnabled(enabled)) {
			ERROR("setWifiEnabled(" + enabled + ") refused");
			return false;
		}
		for (int i = 0; i < WIFI_STATE_TRYMAX; i++) {
			if (wifiManager.getWifiState() == state) {
				return true;
			}
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				ERROR("interrupted while waiting Wi-Fi state " + state);
				return false;
			}
		}
		// Reached when the state never settled, for example a radio still ENABLING after all 10
		// polls.
		return false;
	}

	private void ERROR(String msg) {
		Log.e(TAG, msg);
	}
}
