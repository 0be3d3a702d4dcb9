/*
 * Event that pairs a received message with the peer that sent it; both are exposed through getters
 * and printed by toString.
 */
package edu.mit.media.ie.shair.middleware.event;

import edu.mit.media.ie.shair.middleware.common.Event;
import edu.mit.media.ie.shair.middleware.common.Peer;
import edu.mit.media.ie.shair.middleware.common.RawMessage;

/**
 * A message arrived from a peer.
 */
public class MessageReceivedEvent extends Event {

	private static final long serialVersionUID = 377465547730455439L;
	private final Peer sender;
	/**
	 * Held as the RawMessage base type, so toString prints the message's own text, for example
	 * ChunkRequestMessage(...) when a chunk request arrives.
	 */
	private final RawMessage message;

	public MessageReceivedEvent(Peer sender, RawMessage message) {
		this.sender = sender;
		this.message = message;
	}

	public Peer getSender() {
		return sender;
	}

	public RawMessage getMessage() {
		return message;
	}

	@Override
	public String toString() {
		return "MessageReceivedEvent(" + sender + ", " + message + ")";
	}
}
