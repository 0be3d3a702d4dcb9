package edu.mit.media.ie.shair.middleware.net;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import edu.mit.media.ie.shair.middleware.common.AbstractLoggableEventExchanger;
import edu.mit.media.ie.shair.middleware.common.Peer;
import edu.mit.media.ie.shair.middleware.event.NetworkStartedEvent;
import edu.mit.media.ie.shair.middleware.event.TickEvent;
import edu.mit.media.ie.shair.middleware.sharing.RequestedChunkRequests;

/**
 * Suggests to a {@link SmartNetworkCapability} network to keep its topology while chunks are
 * being requested from the current peers, and to change it again once sharing has been idle
 * for a while.
 */
@Singleton
public class SmartNetworkSharingPlugin extends AbstractLoggableEventExchanger {
	private static final int IDLE_TICKS = 10;

	private NetworkDriver network;

	/** the network, if it takes suggestions; null otherwise */
	private SmartNetworkCapability smart;

	private RequestedChunkRequests pendingChunkRequests;

	/** the last suggestion: true to stop reconfigurations, null if none since the network started */
	private Boolean reconfigurationStopped;

	private int idleTicks;

	@Inject
	public SmartNetworkSharingPlugin(EventBus bus, Peer localPeer, NetworkDriver network, RequestedChunkRequests pendingChunkRequests) {
		super(bus, localPeer);
		this.network = network;
		this.smart = network instanceof SmartNetworkCapability ? (SmartNetworkCapability) network : null;
		this.pendingChunkRequests = pendingChunkRequests;
	}

	@Subscribe
	public synchronized void tickEvent(TickEvent event) {
		if (smart != null && network.isStarted()) {
			if (!pendingChunkRequests.isEmpty()) {
				idleTicks = 0;
				suggest(true);
			} else if (++idleTicks >= IDLE_TICKS) {
				suggest(false);
			}
		}
	}

	@Subscribe
	public synchronized void networkStartedEvent(NetworkStartedEvent event) {
		// a started network allows reconfigurations again, so the current decision is re-applied
		reconfigurationStopped = null;
	}

	private void suggest(boolean stopReconfiguration) {
		if (!Boolean.valueOf(stopReconfiguration).equals(reconfigurationStopped)) {
			reconfigurationStopped = stopReconfiguration;
			logger().debug("[SmartNetworkSharingPlugin " + getLocalPeer() + "] Suggesting to " + (stopReconfiguration ? "stop" : "start") + " reconfigurations");
			if (stopReconfiguration) {
				smart.suggestStopReconfiguration();
			} else {
				smart.suggestStartReconfiguration();
			}
		}
	}
}
