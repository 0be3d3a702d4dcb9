package edu.mit.media.ie.shair.network_bt.bt;

public interface MP2PBTManagerDebugListener {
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
     * Update the Peers display.
     */
    public void updatePeer(final String peers);

    /*
     * Update the lifetime display.
     */
    public void updateLifeTime(int hours, int minutes, int seconds);
}
