/*
 * Forwards NetworkController calls to a remote host through the shared ClientCommandExecutor. Each
 * method sends its controller class, the name ReflectionHelper.getCurrentMethodName() returns
 * inside it, and its arguments. None of these methods declares a checked exception, so each uses
 * execute, and any remote failure arrives as RemoteException.
 */
package edu.mit.media.ie.shair.middleware.remote.client.control;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import edu.mit.media.ie.shair.middleware.common.Controller;
import edu.mit.media.ie.shair.middleware.common.Peer;
import edu.mit.media.ie.shair.middleware.common.RawMessage;
import edu.mit.media.ie.shair.middleware.control.NetworkController;
import edu.mit.media.ie.shair.middleware.remote.client.ClientCommandExecutor;
import edu.mit.media.ie.shair.middleware.remote.common.ReflectionHelper;

import java.util.Collection;

@Singleton
public class RemoteNetworkBridge implements NetworkController {
	private static final Class<? extends Controller> C = NetworkController.class;
	private final ClientCommandExecutor commandExecutor;

	@Inject
	public RemoteNetworkBridge(ClientCommandExecutor commandExecutor) {
		this.commandExecutor = commandExecutor; 
	}

	@Override
	public void start() {
		// Acts on the remote host's network controller; the null result is ignored.
		commandExecutor.execute(C, ReflectionHelper.getCurrentMethodName());
	}

	@Override
	public void stop() {
		commandExecutor.execute(C, ReflectionHelper.getCurrentMethodName());
	}

	@Override
	public boolean isStarted() {
		// The cast unboxes a Boolean reply.
		return (boolean)commandExecutor.execute(C, ReflectionHelper.getCurrentMethodName());
	}

	@Override
	public Collection<Peer> getPeers() {
		return (Collection<Peer>)commandExecutor.execute(C, ReflectionHelper.getCurrentMethodName());
	}

	@Override
	public void sendToAll(RawMessage message) {
		commandExecutor.execute(C, ReflectionHelper.getCurrentMethodName(), message);
	}

	@Override
	public void sendToOne(Peer destination, RawMessage message) {
		commandExecutor.execute(C, ReflectionHelper.getCurrentMethodName(), destination, message);
	}

	@Override
	public void sendToMany(Collection<Peer> destinations, RawMessage message) {
		// destinations is sent as one parameter, the collection itself, rather than as separate
		// peers.
		commandExecutor.execute(C, ReflectionHelper.getCurrentMethodName(), destinations, message);
	}
}
