package edu.mit.media.ie.shair.middleware;

import com.google.inject.Module;

import edu.mit.media.ie.shair.middleware.common.Controller;
import edu.mit.media.ie.shair.middleware.common.EventExchanger;

import java.util.Set;

/**
 * <p>
 * A helper interface for conditional configuration of network/storage drivers, plugins, controllers.
 * </p>
 * 
 * <p>
 * {@link ConfigurationModule}s bound together with {@link Module}s will determine
 * which components are initialized at startup for the ShAir instance they belong to.
 * </p>
 *
 */
public interface ConfigurationModule extends Module {

	/**
	 * Returns a set with the classes of all EventExchangers which
	 * must be initialized on startup.
	 */
	Set<Class<? extends EventExchanger>> getPlugins();

	/**
	 * Returns a set with the classes of all Controllers which must be 
	 * initialized on startup.
	 */
	Set<Class<? extends Controller>> getControllers();

}
