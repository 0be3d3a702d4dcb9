/*
 * Event naming a storage peer that became reachable; listeners read it through getStoragePeer, and
 * toString shows it for logs.
 */
package edu.mit.media.ie.shair.middleware.event;

import edu.mit.media.ie.shair.middleware.common.Event;
import edu.mit.media.ie.shair.middleware.common.Peer;

/**
 * A storage peer became reachable.
 */
public class NewStoragePeerEvent extends Event {

	private static final long serialVersionUID = 751923726382437551L;
	/**
	 * Stored as passed, with no null check.
	 */
	private final Peer storagePeer;

	public NewStoragePeerEvent(Peer storagePeer) {
		this.storagePeer = storagePeer;
	}

	public Peer getStoragePeer() {
		return storagePeer;
	}

	@Override
	public String toString() {
		return "NewStoragePeerEvent(" + storagePeer + ")";
	}
}
