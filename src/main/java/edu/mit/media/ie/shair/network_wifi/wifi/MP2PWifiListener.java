/*
 * Callback for a message received over Wi-Fi, with sender ID.
 */
package edu.mit.media.ie.shair.network_wifi.wifi;

import edu.mit.media.ie.shair.network_bt.message.MP2PMessage;

public interface MP2PWifiListener {
	public void wifiNotifyReceived(String from, MP2PMessage msg);
}
