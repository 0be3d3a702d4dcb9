/*
 * Carries the text of a chat message and the peer that sent it as an event; toString shows both
 * values, but only the text has a getter.
 */
package edu.mit.media.ie.shair.middleware.event;

import edu.mit.media.ie.shair.middleware.common.Event;
import edu.mit.media.ie.shair.middleware.common.Peer;

/**
 * A chat message arrived from a peer.
 */
public class ChatMessageEvent extends Event {

	private static final long serialVersionUID = 741790928812300208L;
	private final Peer sender;
	private final String text;

	public ChatMessageEvent(Peer sender, String text) {
		this.sender = sender;
		this.text = text;
	}

	public String getText() {
		return text;
	}

	@Override
	public String toString() {
		return "ChatMessageEvent(" + sender + ", " + text + ")";
	}
}
