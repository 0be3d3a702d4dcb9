package edu.mit.media.ie.shair.network_wifi.wifi.wifiutils_light;

import android.net.wifi.WifiInfo;

/**
 * The Wi-Fi connection just established.
 */
public class ConnectionInfo {
	public WifiInfo winf;

	public ConnectionInfo(WifiInfo winf) {
		this.winf = winf;
	}
}
