package edu.mit.media.ie.shair.middleware.net.multi;

import edu.mit.media.ie.shair.middleware.common.Peer;
import edu.mit.media.ie.shair.middleware.net.NetworkDriver;

import java.util.Comparator;

/**
 * A network estimator based on delay.
 */
public class DelayNetworkQualityEstimator implements NetworkQualityEstimator {

	private NetworkDriver network;
	
	private final DelayEstimator delayEstimator;
	
	public DelayNetworkQualityEstimator() {
		// The default estimator measures delay with pings, and its ping schedule starts as soon as
		// a network is set.
		this(new PingDelayEstimator());
	}
	
	/**
	 * Create a network quality estimator using a specified delay estimator.
	 * @param estimator
	 */
	protected DelayNetworkQualityEstimator(DelayEstimator estimator) {
		this.delayEstimator = estimator;
	}
	
	public DelayEstimator getDelayEstimator() {
		return delayEstimator;
	}
	
	@Override
	public void setNetwork(NetworkDriver network) {
		// The delay estimator is bound first. PingDelayEstimator accepts only one driver, so a
		// second call throws before the field changes.
		this.delayEstimator.setNetworkDriver(network);
		this.network = network;
	}

	@Override
	public NetworkDriver getNetwork() {
		return network;
	}
	
	/**
	 * Return the comparator for comparing the quality of two different driver when sending messages to a
	 * specified peer.
	 */
	public Comparator<NetworkQualityEstimator> getNetworkQualityComparator(final Peer destination) {
		
		return new Comparator<NetworkQualityEstimator>() {

			@Override
			public int compare(NetworkQualityEstimator first,
					NetworkQualityEstimator second) {
				int res = 0;
				// Estimators of any other class compare as equal (0). A stable sort then keeps
				// them in their original order.
				if (first instanceof DelayNetworkQualityEstimator && second instanceof DelayNetworkQualityEstimator) {
					DelayNetworkQualityEstimator firstEstimator = (DelayNetworkQualityEstimator) first;
					// A lower delay sorts first. For example, 40 ms against 120 ms gives -80, so
					// the first driver is preferred. A peer with no ping answer reports
					// Integer.MAX_VALUE.
					DelayNetworkQualityEstimator secondEstimator = (DelayNetworkQualityEstimator) second;
					
					/*
					 * Simply subtracts the two measure of delay
					 */
					res = firstEstimator.delayEstimator.getDelayInMilliseconds(destination) - secondEstimator.delayEstimator.getDelayInMilliseconds(destination);					
				}
				
				/*
				 * if they are of other class, return 0
				 */
				return res;
			}
			
		};
		
	}

}
