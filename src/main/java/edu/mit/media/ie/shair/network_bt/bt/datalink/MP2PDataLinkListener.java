/*
 * Callback the data-link layer uses to hand over each received data message and its sender ID.
 */
package edu.mit.media.ie.shair.network_bt.bt.datalink;

import edu.mit.media.ie.shair.network_bt.message.MP2PMessage;

public interface MP2PDataLinkListener {
    public void datalinkNotifyReceived(String from, MP2PMessage msg);
}
