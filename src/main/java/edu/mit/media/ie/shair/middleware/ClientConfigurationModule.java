/*
 * Guice configuration for a ShAir client that reaches the middleware remotely. configure() opens
 * the TCP client plugin to the given host and port and binds every controller interface to a
 * bridge class, while getPlugins and getControllers name the classes ShAir instantiates at
 * startup. ShAir registers client listeners on the same control-annotated EventBus that the plugin
 * is attached to here.
 */
package edu.mit.media.ie.shair.middleware;

import com.google.common.eventbus.EventBus;
import com.google.inject.AbstractModule;

import edu.mit.media.ie.shair.middleware.common.Control;
import edu.mit.media.ie.shair.middleware.common.Controller;
import edu.mit.media.ie.shair.middleware.common.EventExchanger;
import edu.mit.media.ie.shair.middleware.control.ClientBridge;
import edu.mit.media.ie.shair.middleware.control.ClientController;
import edu.mit.media.ie.shair.middleware.control.ContentController;
import edu.mit.media.ie.shair.middleware.control.MiddlewareController;
import edu.mit.media.ie.shair.middleware.control.NetworkController;
import edu.mit.media.ie.shair.middleware.control.ServerController;
import edu.mit.media.ie.shair.middleware.control.SocialController;
import edu.mit.media.ie.shair.middleware.remote.ShAirExporter;
import edu.mit.media.ie.shair.middleware.remote.client.ClientPlugin;
import edu.mit.media.ie.shair.middleware.remote.client.control.RemoteContentBridge;
import edu.mit.media.ie.shair.middleware.remote.client.control.RemoteMiddlewareBridge;
import edu.mit.media.ie.shair.middleware.remote.client.control.RemoteNetworkBridge;
import edu.mit.media.ie.shair.middleware.remote.client.control.RemoteServerBridge;
import edu.mit.media.ie.shair.middleware.remote.client.control.RemoteSocialBridge;
import edu.mit.media.ie.shair.middleware.remote.common.RemoteException;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

/**
 * <p>
 * {@link ConfigurationModule} for ShAir applications that interact with the
 * Middleware over the network.
 * </p>
 * 
 * <p>
 * A typical example is a ShAir GUI application (e.g., Android) that
 * interacts with the Middleware over LAN.
 * </p>
 *
 */
public class ClientConfigurationModule extends AbstractModule implements ConfigurationModule {
	static {
		// Runs once, when the class loads, so console logging is set up before any module is
		// built; LoggerConfigurer ignores repeat calls.
		LoggerConfigurer.configure();
	}

	private final String host;
	private final int port;

	public ClientConfigurationModule() {
		// Defaults to the local host on the exporter's default port.
		this("localhost", ShAirExporter.DEFAULT_PORT);
	}

	public ClientConfigurationModule(String host, int port) {
		this.host = host;
		this.port = port;
	}

	@Override
	public void configure() {
		final EventBus clientBus = new EventBus();
		bind(EventBus.class).annotatedWith(Control.class).toInstance(clientBus);

		ClientPlugin tcpClient = new ClientPlugin();
		try {
			// The connection is opened while the injector is being built. An IOException becomes
			// an unchecked RemoteException so that configure() can throw it, and the bus is
			// attached only after the plugin has started.
			tcpClient.start(host, port);
			tcpClient.addEventBus(clientBus);
		} catch (IOException e) {
			throw new RemoteException(e);
		}

		// Bound to this already-started instance, so ShAir's getInstance for ClientPlugin gets it
		// rather than a new, unconnected plugin.
		bind(ClientPlugin.class).toInstance(tcpClient);

		// ClientBridge is the only controller binding that does not go to a Remote bridge class.
		bind(ClientController.class).to(ClientBridge.class);
		bind(ContentController.class).to(RemoteContentBridge.class);
		bind(NetworkController.class).to(RemoteNetworkBridge.class);
		bind(MiddlewareController.class).to(RemoteMiddlewareBridge.class);
		bind(SocialController.class).to(RemoteSocialBridge.class);
		bind(ServerController.class).to(RemoteServerBridge.class);
	}

	@Override
	public Set<Class<? extends EventExchanger>> getPlugins() {
		final Set<Class<? extends EventExchanger>> plugins = new HashSet<Class<? extends EventExchanger>>();
		plugins.add(ClientPlugin.class);
		return plugins;
	}

	@Override
	public Set<Class<? extends Controller>> getControllers() {
		// ShAir fetches each of these six classes from the injector at startup, so each binding in
		// configure() must resolve.
		final Set<Class<? extends Controller>> controllers = new HashSet<Class<? extends Controller>>();
		controllers.add(ContentController.class);
		controllers.add(NetworkController.class);
		controllers.add(MiddlewareController.class);
		controllers.add(SocialController.class);
		controllers.add(ServerController.class);
		controllers.add(ClientController.class);
		return controllers;
	}

}
