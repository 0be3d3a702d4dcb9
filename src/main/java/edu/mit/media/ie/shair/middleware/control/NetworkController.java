/*
 * Declares what clients can do with the network: start it, stop it, list peers, and send a raw
 * message to all peers, one peer or a chosen set of peers. Guice uses NetworkBridge unless another
 * binding is given.
 */
package edu.mit.media.ie.shair.middleware.control;

import com.google.inject.ImplementedBy;

import edu.mit.media.ie.shair.middleware.common.Controller;
import edu.mit.media.ie.shair.middleware.common.Peer;
import edu.mit.media.ie.shair.middleware.common.RawMessage;

import java.util.Collection;

@ImplementedBy(NetworkBridge.class)
public interface NetworkController extends Controller {
	void start();
	void stop();
	boolean isStarted();
	Collection<Peer> getPeers();
	void sendToAll(RawMessage message);
	void sendToOne(Peer destination, RawMessage message);
	void sendToMany(Collection<Peer> destinations, RawMessage message);
}
