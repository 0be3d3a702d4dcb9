package edu.mit.media.ie.shair.network_wifi.wifi.wifiutils_light;

import java.util.HashMap;

public interface MobileApListener {
	public void mobileApEnabled();

	public void mobileApDisabled();

	/**
	 * @param devices MAC address to IP address of the devices connected to the AP
	 */
	public void devicesConnected(HashMap<String, String> devices);
}
