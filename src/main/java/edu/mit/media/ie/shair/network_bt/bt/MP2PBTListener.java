/*
 * Callback through which the Bluetooth manager passes each received message upward, with the
 * sender's ID.
 */
package edu.mit.media.ie.shair.network_bt.bt;

import edu.mit.media.ie.shair.network_bt.message.MP2PMessage;

public interface MP2PBTListener {
    public void btNotifyReceived(String from, MP2PMessage msg);
}
