package edu.mit.media.ie.shair.middleware.net;

import edu.mit.media.ie.shair.middleware.common.EventExchanger;
import edu.mit.media.ie.shair.middleware.common.Peer;
import edu.mit.media.ie.shair.middleware.common.RawMessage;

import java.util.Collection;

/**
 * A network reaching the peers around the local one. It posts NetworkStartedEvent,
 * NetworkStoppedEvent, NewPeerEvent, LostPeerEvent, MessageReceivedEvent and MessageSentEvent on
 * the buses it is added to. Start and stop may complete later, when the matching event is posted.
 */
public interface NetworkDriver extends EventExchanger {
	void start();
	void stop();
	boolean isStarted();
	Collection<Peer> getPeers();
	void sendToAll(RawMessage message);
	void sendToOne(Peer destination, RawMessage message);
	void sendToMany(Collection<Peer> destinations, RawMessage message);
	Peer getLocalPeer();
}
