package edu.mit.media.ie.shair.middleware.net.multi;

import edu.mit.media.ie.shair.middleware.common.Peer;
import edu.mit.media.ie.shair.middleware.net.NetworkDriver;

import java.util.Comparator;

/**
 * A NetworkQualityEstimator is an observer of different NetworkDriver.
 * Based on events received by driver and measurement done, the NetworkQualityEstimator
 * can decide which driver should be used to send messages to a specified destination.
 */
public interface NetworkQualityEstimator {

	/**
	 * Each estimator observes exactly one driver. MultiNetworkDriver builds one per driver through
	 * the no-arg constructor and calls this once.
	 */
	public void setNetwork(NetworkDriver driver);
	
	public NetworkDriver getNetwork();
	
	/**
	 * Return the delay estimator associated to this quality estimator.
	 */
	public DelayEstimator getDelayEstimator();
	
	/**
	 * Return a Comparator that can be used to compare the quality of network drivers sending a message to a specified
	 * peer. 
	 *
	 * @param peer
	 */
	public Comparator<NetworkQualityEstimator> getNetworkQualityComparator(Peer peer);
}
