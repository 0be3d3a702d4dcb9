package edu.mit.media.ie.shair.network_wifi.wifi.pm;

public interface MP2PPeerManagerListener {
	/**
	 * Reports the number of peers currently heard on the Wi-Fi network.
	 */
	public void pmNotifyLinkNum(int linkNum);
}
