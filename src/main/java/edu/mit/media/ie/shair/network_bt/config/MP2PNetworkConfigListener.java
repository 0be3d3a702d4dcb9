/*
 * Receives the key of a preference that MP2PNetworkConfig saw committed.
 */
package edu.mit.media.ie.shair.network_bt.config;

public interface MP2PNetworkConfigListener {
    public void preferenceChanged(String key);
}
