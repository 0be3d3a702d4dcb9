/*
 * Forwards MiddlewareController calls to the remote host through ClientCommandExecutor. Each
 * method sends the controller class, the name ReflectionHelper.getCurrentMethodName() gives inside
 * it and its arguments, then casts the reply to its return type.
 */
package edu.mit.media.ie.shair.middleware.remote.client.control;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import edu.mit.media.ie.shair.middleware.common.Controller;
import edu.mit.media.ie.shair.middleware.common.Peer;
import edu.mit.media.ie.shair.middleware.control.MiddlewareController;
import edu.mit.media.ie.shair.middleware.remote.client.ClientCommandExecutor;
import edu.mit.media.ie.shair.middleware.remote.common.ReflectionHelper;

import java.io.IOException;
import java.io.Serializable;

@Singleton
public class RemoteMiddlewareBridge implements MiddlewareController {

	private static final Class<? extends Controller> C = MiddlewareController.class;
	private final ClientCommandExecutor commandExecutor;

	@Inject
	public RemoteMiddlewareBridge(ClientCommandExecutor commandExecutor) {
		this.commandExecutor = commandExecutor;
	}
	

	@Override
	public Serializable getProperty(String name) {
		return (Serializable)commandExecutor.execute(C, ReflectionHelper.getCurrentMethodName(), name);
	}

	@Override
	public void setProperty(String name, Serializable value) throws IOException {
		// This is the only method here that declares IOException, so it uses executeIO. The other
		// two get every remote failure as RemoteException.
		commandExecutor.executeIO(C, ReflectionHelper.getCurrentMethodName(), name, value);
	}

	@Override
	public Peer getLocalPeer() {
		// Takes no arguments, so the command carries an empty parameter array.
		return (Peer)commandExecutor.execute(C, ReflectionHelper.getCurrentMethodName());
	}

}
