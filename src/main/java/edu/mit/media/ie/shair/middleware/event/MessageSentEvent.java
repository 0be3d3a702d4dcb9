package edu.mit.media.ie.shair.middleware.event;

import edu.mit.media.ie.shair.middleware.common.Event;
import edu.mit.media.ie.shair.middleware.common.Peer;
import edu.mit.media.ie.shair.middleware.common.RawMessage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

/**
 * A message was sent to one or more peers.
 */
public class MessageSentEvent extends Event {

	private static final long serialVersionUID = 512240985130470264L;
	private final ArrayList<Peer> destinations;
	private final RawMessage message;

	public MessageSentEvent(Peer destination, RawMessage message) {
		this(Collections.singletonList(destination), message);
	}

	/**
	 * The destinations are copied, as callers may change their collection afterwards.
	 */
	public MessageSentEvent(Collection<Peer> destinations, RawMessage message) {
		this.destinations = new ArrayList<Peer>(destinations);
		this.message = message;
	}

	@Override
	public String toString() {
		return "MessageSentEvent(" + destinations + ", " + message + ")";
	}
}
