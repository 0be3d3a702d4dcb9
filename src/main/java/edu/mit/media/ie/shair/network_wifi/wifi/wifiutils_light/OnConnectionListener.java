/*
 * Callbacks for WifiConnector joins succeeding, failing, or later dropping.
 */
package edu.mit.media.ie.shair.network_wifi.wifi.wifiutils_light;

public interface OnConnectionListener {
	public void connectionEstablished(ConnectionInfo info);

	public void connectionFailed();

	public void networkLost();
}
