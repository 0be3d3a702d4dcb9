package edu.mit.media.ie.shair.network_wifi.wifi.wifiutils_light;

import android.net.wifi.WifiConfiguration;

/**
 * Wi-Fi configuration helpers.
 */
public class Wifi {
	/**
	 * Sets WPA2-PSK security ("WPA2" is the one security handled). The password is stored as
	 * given: a hotspot configuration takes it plain, a station configuration in double quotes.
	 */
	public static void setupSecurity(WifiConfiguration config, String security, String password) {
		if ("WPA2".equals(security)) {
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
			config.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
			config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
			config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
			config.preSharedKey = password;
		}
	}
}
