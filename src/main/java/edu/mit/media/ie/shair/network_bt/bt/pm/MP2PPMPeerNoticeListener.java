/*
 * Callbacks for when a peer's ID is first confirmed, and when it is lost.
 */
package edu.mit.media.ie.shair.network_bt.bt.pm;

import android.bluetooth.BluetoothDevice;

public interface MP2PPMPeerNoticeListener {
	public void nodeDetectNotice(String nodeID, BluetoothDevice dev);
	public void nodeLostNotice(String nodeID);
}
