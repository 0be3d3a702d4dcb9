package edu.mit.media.ie.shair.network_wifi.wifi;

public interface MP2PWifiManagerDebugListener {
	public void showStateProgress(final boolean on);

	public void updateAPEnabled(final boolean on);

	/*
	 * Update the SSID display.
	 */
	public void updateSSID(final String ssid);

	/*
	 * Update the WIFI mode display.
	 */
	public void updateMode(final String mode);

	/*
	 * Update the WIFI state display.
	 */
	public void updateState(final String state);

	/*
	 * Update the WIFI IP Address display.
	 */
	public void updateIPAddress(final String ip_address);

	/*
	 * Update the lifetime display (elapsed seconds, life seconds, no-device timeout seconds).
	 */
	public void updateLifeTime(int cur, int max, int second);
}
