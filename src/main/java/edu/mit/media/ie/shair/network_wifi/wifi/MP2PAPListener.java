/*
 * Callbacks reporting joining an access point, with its SSID, or leaving it.
 */
package edu.mit.media.ie.shair.network_wifi.wifi;

public interface MP2PAPListener {
	public void notifyConnectedToAP(String SSID);
	public void notifyDisconnectedFromAP();
}
