package edu.mit.media.ie.shair.middleware.net.multi;

import edu.mit.media.ie.shair.middleware.common.Peer;
import edu.mit.media.ie.shair.middleware.net.NetworkDriver;

/**
 * A DelayEstimator associates to a NetworkDriver and is able to
 * estimate the delay expected between a peer of the network.
 */
public interface DelayEstimator {

	/**
	 * Retrieve the delay expected in milliseconds from a delivery of a message to a specified peer.
	 */
	public int getDelayInMilliseconds(Peer peer);
	
	/**
	 * Set the network driver used for doing estimation.
	 * @param driver
	 */
	public void setNetworkDriver(NetworkDriver driver);
	
}
