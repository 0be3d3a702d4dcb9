/*
 * Forwards ServerController calls to the remote host through ClientCommandExecutor. Each method
 * passes the controller class, the method name from ReflectionHelper.getCurrentMethodName() and
 * its arguments.
 */
package edu.mit.media.ie.shair.middleware.remote.client.control;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import edu.mit.media.ie.shair.middleware.common.Controller;
import edu.mit.media.ie.shair.middleware.control.ServerController;
import edu.mit.media.ie.shair.middleware.remote.client.ClientCommandExecutor;
import edu.mit.media.ie.shair.middleware.remote.common.ReflectionHelper;

import java.io.IOException;

@Singleton
public class RemoteServerBridge implements ServerController {

	private static final Class<? extends Controller> C = ServerController.class;
	private final ClientCommandExecutor commandExecutor;

	@Inject
	public RemoteServerBridge(ClientCommandExecutor commandExecutor) {
		this.commandExecutor = commandExecutor;
	}

	@Override
	public void bind(int port) throws IOException {
		// The int port is boxed into an Integer command parameter.
		commandExecutor.executeIO(C, ReflectionHelper.getCurrentMethodName(), port);
	}

	@Override
	public void bind() throws IOException {
		// Shares its method name with bind(int). Only the empty parameter array sets this command
		// apart.
		commandExecutor.executeIO(C, ReflectionHelper.getCurrentMethodName());

	}

	@Override
	public boolean isBound() {
		// The cast unboxes a Boolean reply; a failure arrives as RemoteException.
		return (boolean)commandExecutor.execute(C, ReflectionHelper.getCurrentMethodName());
	}

	@Override
	public void unbind() {
		commandExecutor.execute(C, ReflectionHelper.getCurrentMethodName());
	}

}
