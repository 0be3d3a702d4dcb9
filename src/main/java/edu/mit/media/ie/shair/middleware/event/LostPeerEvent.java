/*
 * Event naming a peer that is no longer reachable; listeners read the peer through getPeer, and
 * toString shows it for logs.
 */
package edu.mit.media.ie.shair.middleware.event;

import edu.mit.media.ie.shair.middleware.common.Event;
import edu.mit.media.ie.shair.middleware.common.Peer;

/**
 * A peer is no longer reachable.
 */
public class LostPeerEvent extends Event {

	private static final long serialVersionUID = 582119671500466010L;
	private final Peer peer;

	public LostPeerEvent(Peer peer) {
		this.peer = peer;
	}

	public Peer getPeer() {
		return peer;
	}

	@Override
	public String toString() {
		return "LostPeerEvent(" + peer + ")";
	}
}
