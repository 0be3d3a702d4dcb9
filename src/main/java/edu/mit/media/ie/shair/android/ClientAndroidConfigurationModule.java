/*
 * Guice module for a client that talks to a ShAir server, built on ClientConfigurationModule. It
 * is created either with that module's defaults or with an explicit host and port. On top of it,
 * AndroidController is bound to RemoteAndroidBridge, so Android calls are forwarded to the server.
 * The controller set is reported with AndroidController added, and the plugin set is passed
 * through.
 */
package edu.mit.media.ie.shair.android;

import com.google.inject.AbstractModule;

import edu.mit.media.ie.shair.android.control.AndroidController;
import edu.mit.media.ie.shair.android.control.RemoteAndroidBridge;
import edu.mit.media.ie.shair.middleware.ClientConfigurationModule;
import edu.mit.media.ie.shair.middleware.ConfigurationModule;
import edu.mit.media.ie.shair.middleware.common.Controller;
import edu.mit.media.ie.shair.middleware.common.EventExchanger;

import java.util.HashSet;
import java.util.Set;

public class ClientAndroidConfigurationModule extends AbstractModule implements ConfigurationModule {

	static {
		AndroidConfigurer.configure();
	}

	private final ClientConfigurationModule configurationModule;
	
	public ClientAndroidConfigurationModule() {
		this.configurationModule = new ClientConfigurationModule();
	}
	
	public ClientAndroidConfigurationModule(String host, int port) {
		this.configurationModule = new ClientConfigurationModule(host, port);
	}
	
	@Override
	@SuppressWarnings("ucd")
	public void configure() {
		install(configurationModule);
		
		// This explicit binding overrides the @ImplementedBy(AndroidBridge) default on
		// AndroidController, so clients get the remote version.
		bind(AndroidController.class)
			.to(RemoteAndroidBridge.class);
	}
	
	@Override
	public Set<Class<? extends Controller>> getControllers() {
		// Copies the wrapped module's set into a new HashSet, so adding AndroidController leaves
		// the wrapped set unchanged. Adding it when it is already present has no effect.
		Set<Class<? extends Controller>> controllers = new HashSet<Class<? extends Controller>>(configurationModule.getControllers());
		
		controllers.add(AndroidController.class);
		
		return controllers;
	}
	
	@Override
	public Set<Class<? extends EventExchanger>> getPlugins() {
		return configurationModule.getPlugins();
	}
}
