/*
 * Event pairing a peer with its new nickname; getters expose both values, and toString prints them
 * together for logs.
 */
package edu.mit.media.ie.shair.middleware.event;

import edu.mit.media.ie.shair.middleware.common.Event;
import edu.mit.media.ie.shair.middleware.common.Peer;

/**
 * A peer's nickname changed.
 */
public class UpdateNickNameEvent extends Event {

	private static final long serialVersionUID = 354889996629826252L;
	private final Peer peer;
	/**
	 * Stored as passed; a null nickname prints as "null" in toString.
	 */
	private final String nickName;

	public UpdateNickNameEvent(Peer peer, String nickName) {
		this.peer = peer;
		this.nickName = nickName;
	}

	public Peer getPeer() {
		return peer;
	}

	public String getNickName() {
		return nickName;
	}

	@Override
	public String toString() {
		return "UpdateNickNameEvent(" + peer + ", " + nickName + ")";
	}
}
