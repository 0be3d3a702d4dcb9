/*
 * Client-side AndroidController that runs each call remotely. Every method hands the
 * AndroidController class and the method name from ReflectionHelper.getCurrentMethodName to the
 * injected ClientCommandExecutor. Only isEnabledAP uses the returned value.
 */
package edu.mit.media.ie.shair.android.control;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import edu.mit.media.ie.shair.middleware.common.Controller;
import edu.mit.media.ie.shair.middleware.remote.client.ClientCommandExecutor;
import edu.mit.media.ie.shair.middleware.remote.common.ReflectionHelper;

@Singleton
public class RemoteAndroidBridge implements AndroidController {

	private final ClientCommandExecutor commandExecutor;

	/**
	 * The key passed with every call, so the executor targets AndroidController rather than this
	 * class.
	 */
	private static final Class<? extends Controller> C = AndroidController.class;

	@Inject
	public RemoteAndroidBridge(ClientCommandExecutor commandExecutor) {
		this.commandExecutor = commandExecutor;
	}

	@Override
	public void enableAP() {
		commandExecutor.execute(C, ReflectionHelper.getCurrentMethodName());
	}

	@Override
	public void disableAP() {
		commandExecutor.execute(C, ReflectionHelper.getCurrentMethodName());
	}

	@Override
	public boolean isEnabledAP() {
		// The executor result is cast to Boolean and unboxed, so it must be a non-null Boolean, or
		// a ClassCastException or NullPointerException results.
		return (Boolean) commandExecutor.execute(C, ReflectionHelper.getCurrentMethodName());
	}
}
