/*
 * Chat text travels out as a ChatMessage handed to the injected network driver for a single peer.
 * On the way in, the receiver base class delivers each ChatMessage to messageReceived. That method
 * unwraps the text and posts it, with the sender, as a ChatMessageEvent through the inherited
 * sendEvent.
 */
package edu.mit.media.ie.shair.middleware.social;

import com.google.common.eventbus.EventBus;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import edu.mit.media.ie.shair.middleware.common.Peer;
import edu.mit.media.ie.shair.middleware.common.RawMessage;
import edu.mit.media.ie.shair.middleware.event.ChatMessageEvent;
import edu.mit.media.ie.shair.middleware.net.AbstractMessageReceiverPlugin;
import edu.mit.media.ie.shair.middleware.net.NetworkDriver;

/**
 * This plugin sends chat messages to peers and reports the ones received as
 * {@link ChatMessageEvent}.
 */
@Singleton
public class ChatPlugin extends AbstractMessageReceiverPlugin<ChatPlugin.ChatMessage> {
	private NetworkDriver network;

	@Inject
	public ChatPlugin(EventBus bus, Peer localPeer, NetworkDriver network) {
		super(bus, localPeer);
		this.network = network;
	}

	public void sendChatMessage(Peer peer, String message) {
		logger().debug("[ChatPlugin " + getLocalPeer() + "] Sending chat message to " + peer);
		// The text is wrapped in ChatMessage so the receiving peer's messageReceived gets the same
		// type back and reads it with getText.
		network.sendToOne(peer, new ChatMessage(message));
	}

	@Override
	public void messageReceived(Peer from, ChatMessage message) {
		sendEvent(new ChatMessageEvent(from, message.getText()));
	}

	static class ChatMessage extends RawMessage {
		/**
		 * A fixed serialVersionUID keeps the serialized form readable between peers that run this
		 * class.
		 */
		private static final long serialVersionUID = 6170143381925872563L;

		private final String text;

		ChatMessage(String text) {
			this.text = text;
		}

		String getText() {
			return text;
		}
	}
}
