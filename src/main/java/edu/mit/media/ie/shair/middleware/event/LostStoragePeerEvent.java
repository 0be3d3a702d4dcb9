/*
 * Event naming a storage peer that is no longer reachable; listeners read it through
 * getStoragePeer, and toString shows it for logs.
 */
package edu.mit.media.ie.shair.middleware.event;

import edu.mit.media.ie.shair.middleware.common.Event;
import edu.mit.media.ie.shair.middleware.common.Peer;

/**
 * A storage peer is no longer reachable.
 */
public class LostStoragePeerEvent extends Event {

	private static final long serialVersionUID = 827062179473666137L;
	/**
	 * Stored as passed, with no null check.
	 */
	private final Peer storagePeer;

	public LostStoragePeerEvent(Peer storagePeer) {
		this.storagePeer = storagePeer;
	}

	public Peer getStoragePeer() {
		return storagePeer;
	}

	@Override
	public String toString() {
		return "LostStoragePeerEvent(" + storagePeer + ")";
	}
}
