/*
 * Event naming a peer that became reachable; listeners read the peer through getPeer, and toString
 * shows it for logs.
 */
package edu.mit.media.ie.shair.middleware.event;

import edu.mit.media.ie.shair.middleware.common.Event;
import edu.mit.media.ie.shair.middleware.common.Peer;

/**
 * A peer became reachable.
 */
public class NewPeerEvent extends Event {

	private static final long serialVersionUID = 199090414712738008L;
	private final Peer peer;

	public NewPeerEvent(Peer peer) {
		this.peer = peer;
	}

	public Peer getPeer() {
		return peer;
	}

	@Override
	public String toString() {
		return "NewPeerEvent(" + peer + ")";
	}
}
