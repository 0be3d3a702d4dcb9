/*
 * Notifications that the Bluetooth network has started or stopped.
 */
package edu.mit.media.ie.shair.network_bt.bt;

public interface MP2PBTNetworkListener {
    public void notifyBTNetworkStarted();

    public void notifyBTNetworkStopped();
}
