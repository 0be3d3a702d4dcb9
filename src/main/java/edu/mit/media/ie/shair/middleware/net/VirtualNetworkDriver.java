/*
 * Simulates a network in memory: each driver holds one peer and a list of other drivers it can
 * reach, and sending means calling notifyReceivedToListeners on the matching drivers, which raise
 * a MessageReceivedEvent to their own listeners. start must be called before sending, querying
 * peers or changing links, or those calls throw IllegalStateException, and stop drops every link.
 * Links are one-way, because addNearbyNetwork changes only this driver's list, so two drivers must
 * each add the other to exchange messages both ways.
 */
package edu.mit.media.ie.shair.middleware.net;

import com.google.common.base.Preconditions;

import edu.mit.media.ie.shair.middleware.common.AbstractEventExchanger;
import edu.mit.media.ie.shair.middleware.common.Peer;
import edu.mit.media.ie.shair.middleware.common.RawMessage;
import edu.mit.media.ie.shair.middleware.event.LostPeerEvent;
import edu.mit.media.ie.shair.middleware.event.MessageReceivedEvent;
import edu.mit.media.ie.shair.middleware.event.MessageSentEvent;
import edu.mit.media.ie.shair.middleware.event.NetworkStartedEvent;
import edu.mit.media.ie.shair.middleware.event.NetworkStoppedEvent;
import edu.mit.media.ie.shair.middleware.event.NewPeerEvent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VirtualNetworkDriver extends AbstractEventExchanger implements NetworkDriver, SmartNetworkCapability {

	private static final String NETWORK_NOT_STARTED_ERROR = "Network not started!";

	/**
	 * Reset to false on each start and otherwise changed only by the two suggest methods.
	 */
	private volatile boolean reconfigurationSuggested;

	private volatile boolean started;

	/**
	 * Copy-on-write, so a send loop walks a snapshot while links are added or removed from other
	 * threads.
	 */
	private final List<VirtualNetworkDriver> nearbyNetworks;

	private final Peer peer;

	/**
	 * A null peer fails here with NullPointerException.
	 */
	protected VirtualNetworkDriver(Peer peer) {
		this.started = false;
		this.nearbyNetworks = new CopyOnWriteArrayList<>();
		this.peer = Preconditions.checkNotNull(peer);
	}

	@Override
	public void start() {
		// A repeated start is a no-op and raises no second NetworkStartedEvent.
		if (!this.started) {
			this.reconfigurationSuggested = false;
			this.started = true;
			this.sendEvent(new NetworkStartedEvent());
		}
	}

	@Override
	public void stop() {
		if (this.started) {
			this.started = false;
			// Links are dropped without a LostPeerEvent for each one; after a restart the driver
			// has no peers until they are added again.
			this.nearbyNetworks.clear();
			this.sendEvent(new NetworkStoppedEvent());
		}
	}

	@Override
	public boolean isStarted() {
		return this.started;
	}

	@Override
	public List<Peer> getPeers() {
		if (!this.started) {
			throw new IllegalStateException(NETWORK_NOT_STARTED_ERROR);
		}
		// A fresh list, one entry per linked driver in link order, so callers can change it
		// without touching the links.
		final List<Peer> peers = new ArrayList<Peer>();
		for (final VirtualNetworkDriver net : this.nearbyNetworks) {
			peers.add(net.getLocalPeer());
		}
		return peers;
	}

	@Override
	public void sendToAll(RawMessage message) {
		Preconditions.checkNotNull(message);
		if (!this.started) {
			throw new IllegalStateException(NETWORK_NOT_STARTED_ERROR);
		}
		// TODO prepare for TTL?
		if (!this.nearbyNetworks.isEmpty()) {
			// The sent event names every linked peer; with no links nothing is sent and no event
			// is raised.
			this.sendEvent(new MessageSentEvent(this.getPeers(), message));
			for (final VirtualNetworkDriver net : this.nearbyNetworks) {
				net.notifyReceivedToListeners(this.getLocalPeer(), message);
			}
		}
	}

	@Override
	public void sendToOne(Peer destination, RawMessage message) {
		Preconditions.checkNotNull(destination);
		Preconditions.checkNotNull(message);
		if (!this.started) {
			throw new IllegalStateException(NETWORK_NOT_STARTED_ERROR);
		}
		// TODO forward if not in nearbyNetworks list?
		if (this.getPeers().contains(destination)) {
			// A destination that is not linked is dropped with no event; the break below delivers
			// to the first matching driver only.
			this.sendEvent(new MessageSentEvent(destination, message));
			for (final VirtualNetworkDriver net : this.nearbyNetworks) {
				if (net.getLocalPeer().equals(destination)) {
					net.notifyReceivedToListeners(this.getLocalPeer(), message);
					break;
				}
			}
		}
	}

	@Override
	public void sendToMany(Collection<Peer> destinations, RawMessage message) {
		Preconditions.checkNotNull(destinations);
		Preconditions.checkNotNull(message);
		if (!this.started) {
			throw new IllegalStateException(NETWORK_NOT_STARTED_ERROR);
		}

		if (!Collections.disjoint(this.getPeers(), destinations)) {
			// The event carries destinations exactly as given, so destinations {A, X} with links
			// {A, B} name A and X, yet only A receives.
			this.sendEvent(new MessageSentEvent(destinations, message));
			for (final VirtualNetworkDriver net : this.nearbyNetworks) {
				if (destinations.contains(net.getLocalPeer())) {
					net.notifyReceivedToListeners(this.getLocalPeer(), message);
				}
			}
		}
	}

	@Override
	public Peer getLocalPeer() {
		return this.peer;
	}

	/**
	 * A receiver that is stopped drops the message without raising any event.
	 */
	public void notifyReceivedToListeners(Peer source, RawMessage message) {
		// TODO prepare for TTL?
		if (this.started) {
			this.sendEvent(new MessageReceivedEvent(source, message));
		}
	}

	public void addNearbyNetwork(VirtualNetworkDriver net) {
		if (!this.started) {
			throw new IllegalStateException(NETWORK_NOT_STARTED_ERROR);
		}

		Preconditions.checkNotNull(net);
		// Adding an already linked driver again does nothing, so NewPeerEvent fires once per link.
		if (!this.nearbyNetworks.contains(net)) {
			this.nearbyNetworks.add(net);
			this.sendEvent(new NewPeerEvent(net.getLocalPeer()));
		}
	}

	public void removeNearbyNetwork(VirtualNetworkDriver net) {
		if (!this.started) {
			throw new IllegalStateException(NETWORK_NOT_STARTED_ERROR);
		}

		Preconditions.checkNotNull(net);
		if (this.nearbyNetworks.contains(net)) {
			this.nearbyNetworks.remove(net);
			this.sendEvent(new LostPeerEvent(net.getLocalPeer()));
		}
	}

	public void setDelayMilliseconds(int delay) {
		// TODO implement
	}

	@Override
	public void suggestStopReconfiguration() {
		if (!this.started) {
			throw new IllegalStateException(NETWORK_NOT_STARTED_ERROR);
		}
		this.reconfigurationSuggested = false;
	}

	@Override
	public void suggestStartReconfiguration() {
		if (!this.started) {
			throw new IllegalStateException(NETWORK_NOT_STARTED_ERROR);
		}
		this.reconfigurationSuggested = true;
	}

	/**
	 * Throws when the driver is stopped rather than returning false.
	 */
	public boolean isReconfigurationSuggested() {
		if (!this.started) {
			throw new IllegalStateException(NETWORK_NOT_STARTED_ERROR);
		}
		return this.reconfigurationSuggested;
	}

}
