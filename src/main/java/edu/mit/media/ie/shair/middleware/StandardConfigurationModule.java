/*
 * Assembles the middleware's dependency bindings and names which plugin and controller classes are
 * started. The constructors fix the network driver, storage driver, network storage driver,
 * scheduled executor and bus mode. configure() turns them into instance bindings, so every
 * injection point receives the same objects. The bus mode decides two things: whether the network
 * driver is wrapped in AsynchronousNetworkDriver, and whether both the plain and the
 * Control-qualified EventBus deliver on their own threads. getPlugins() and getControllers()
 * return fresh sets that subclasses can override or extend.
 */
package edu.mit.media.ie.shair.middleware;

import com.google.common.base.Preconditions;
import com.google.common.eventbus.AsyncEventBus;
import com.google.common.eventbus.EventBus;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.inject.AbstractModule;

import edu.mit.media.ie.shair.middleware.base.DeadEventsPlugin;
import edu.mit.media.ie.shair.middleware.base.PropertyManagerPlugin;
import edu.mit.media.ie.shair.middleware.base.TickPlugin;
import edu.mit.media.ie.shair.middleware.common.Control;
import edu.mit.media.ie.shair.middleware.common.Controller;
import edu.mit.media.ie.shair.middleware.common.EventExchanger;
import edu.mit.media.ie.shair.middleware.common.Peer;
import edu.mit.media.ie.shair.middleware.content.ContentManagerPlugin;
import edu.mit.media.ie.shair.middleware.control.ContentController;
import edu.mit.media.ie.shair.middleware.control.MiddlewareController;
import edu.mit.media.ie.shair.middleware.control.NetworkController;
import edu.mit.media.ie.shair.middleware.control.ServerController;
import edu.mit.media.ie.shair.middleware.control.SocialController;
import edu.mit.media.ie.shair.middleware.net.AsynchronousNetworkDriver;
import edu.mit.media.ie.shair.middleware.net.NetworkDriver;
import edu.mit.media.ie.shair.middleware.net.PartitionedAsynchronousNetworkDriver;
import edu.mit.media.ie.shair.middleware.net.SmartNetworkSharingPlugin;
import edu.mit.media.ie.shair.middleware.netstorage.NetworkStorageDriver;
import edu.mit.media.ie.shair.middleware.profile.ProfilePlugin;
import edu.mit.media.ie.shair.middleware.profile.ProfilePropagationPlugin;
import edu.mit.media.ie.shair.middleware.sharing.ChunkRequestsReplierPlugin;
import edu.mit.media.ie.shair.middleware.sharing.ChunkRequestsSenderPlugin;
import edu.mit.media.ie.shair.middleware.sharing.ChunkRequestsUpdaterPlugin;
import edu.mit.media.ie.shair.middleware.sharing.ReceiveChunkPlugin;
import edu.mit.media.ie.shair.middleware.sharing.RemoteResourceAvailabilityPlugin;
import edu.mit.media.ie.shair.middleware.sharing.ResourceAdvertisingPlugin;
import edu.mit.media.ie.shair.middleware.sharing.StoragePeerSynchronizerPlugin;
import edu.mit.media.ie.shair.middleware.social.ChatPlugin;
import edu.mit.media.ie.shair.middleware.storage.StorageDriver;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * This is the basic Configuration Module for most functionalities. Override this class and modify
 * <code>getPlugins()</code> to customize your middleware.
 * 
 */

public class StandardConfigurationModule extends AbstractModule implements ConfigurationModule {

	static {
		// Runs once, when the class is first loaded, so logging is set up before any module is
		// built.
		LoggerConfigurer.configure();
	}

	private NetworkDriver network;
	private StorageDriver storage;
	private ScheduledExecutorService executor;
	private NetworkStorageDriver networkStorage;
	/**
	 * When true, configure() binds asynchronous buses and an asynchronous network driver; when
	 * false, everything is delivered on the posting thread.
	 */
	private boolean asynchronousControllerBus;

	public StandardConfigurationModule(NetworkDriver network, StorageDriver storage,
									   NetworkStorageDriver networkStorage,
			ScheduledExecutorService executor, boolean asynchronousControllerBus) {
		// Each driver and the executor are checked here, so a null argument fails at construction
		// with NullPointerException rather than later inside configure().
		this.network = Preconditions.checkNotNull(network);
		this.storage = Preconditions.checkNotNull(storage);
		this.executor = Preconditions.checkNotNull(executor);
		this.networkStorage = Preconditions.checkNotNull(networkStorage);
		this.asynchronousControllerBus = asynchronousControllerBus;
	}

	public StandardConfigurationModule(NetworkDriver network, StorageDriver storage, NetworkStorageDriver networkStorage) {
		// Defaults to a new single-thread scheduled executor and asynchronous buses; that one
		// thread runs every task scheduled on the shared executor, such as TickPlugin's timer.
		this(network, storage, networkStorage, Executors.newSingleThreadScheduledExecutor(), true);
	}

	public StandardConfigurationModule(NetworkDriver network, StorageDriver storage) {
		// As the three-argument form, but network storage comes from
		// DriverFactory.newVirtualNetworkStorageDriver().
		this(network, storage, DriverFactory.newVirtualNetworkStorageDriver(),
				Executors.newSingleThreadScheduledExecutor(), true);
	}

	@Override
	protected void configure() {
		// The same executor instance is injected everywhere a ScheduledExecutorService is asked
		// for, so all scheduled work shares its thread.
		bind(ScheduledExecutorService.class).toInstance(executor);
		bind(StorageDriver.class).toInstance(storage);
		bind(NetworkStorageDriver.class).toInstance(networkStorage);
		// The local peer is read from the driver once, here, and bound as a fixed instance.
		bind(Peer.class).toInstance(network.getLocalPeer());
		if(asynchronousControllerBus == true) {
			// A driver that is already a PartitionedAsynchronousNetworkDriver is bound as given;
			// any other driver is wrapped in a new AsynchronousNetworkDriver.
			if ( network instanceof PartitionedAsynchronousNetworkDriver ) {
				bind(NetworkDriver.class).toInstance(network);
			} else {
				bind(NetworkDriver.class).toInstance(new AsynchronousNetworkDriver(network));
			}
			// Two separate buses are bound: an unqualified one and one qualified with Control.
			// Each asynchronous bus delivers on its own single thread. Handlers on a bus therefore
			// run one at a time, in posting order, off the caller's thread. Nothing holds these
			// executors to shut them down, so their threads are daemons and do not keep the JVM alive.
			bind(EventBus.class).toInstance(new AsyncEventBus(Executors.newSingleThreadExecutor(new ThreadFactoryBuilder().setDaemon(true).build())));
			bind(EventBus.class).annotatedWith(Control.class).toInstance(new AsyncEventBus(Executors.newSingleThreadExecutor(new ThreadFactoryBuilder().setDaemon(true).build())));
		} else {
			// In synchronous mode the caller's driver is bound unwrapped, and plain EventBus posts
			// run every handler on the thread that calls post.
			bind(NetworkDriver.class).toInstance(network);
			bind(EventBus.class).toInstance(new EventBus());
			bind(EventBus.class).annotatedWith(Control.class).toInstance(new EventBus());
		}
	}

	@Override
	public Set<Class<? extends EventExchanger>> getPlugins() {
		// A HashSet keeps no order, so plugins come back in no fixed sequence, and adding a class
		// twice has no effect.
		Set<Class<? extends EventExchanger>> plugins = new HashSet<Class<? extends EventExchanger>>();
		// Base
		plugins.add(DeadEventsPlugin.class);
		plugins.add(TickPlugin.class);
		plugins.add(PropertyManagerPlugin.class);
		// Profile
		plugins.add(ProfilePlugin.class);
		// Storage
		plugins.add(ContentManagerPlugin.class);
		// Net
		plugins.add(ChunkRequestsReplierPlugin.class);
		plugins.add(ReceiveChunkPlugin.class);
		plugins.add(ResourceAdvertisingPlugin.class);
		plugins.add(RemoteResourceAvailabilityPlugin.class);
		plugins.add(ChunkRequestsSenderPlugin.class);
		plugins.add(ChunkRequestsUpdaterPlugin.class);
		// Sharing
		plugins.add(StoragePeerSynchronizerPlugin.class);
		plugins.add(ProfilePropagationPlugin.class);
		// Social
		plugins.add(ChatPlugin.class);
		// Smartness
		plugins.add(SmartNetworkSharingPlugin.class);
		// Drivers
		plugins.add(NetworkDriver.class);
		// Both driver interfaces are listed here among the plugins; configure() binds each of them
		// to a single instance.
		plugins.add(NetworkStorageDriver.class);
		return plugins;
	}

	@Override
	public Set<Class<? extends Controller>> getControllers() {
		// A new set is built on each call, so callers may change it without affecting later calls.
		Set<Class<? extends Controller>> controllers = new HashSet<Class<? extends Controller>>();
		controllers.add(MiddlewareController.class);
		controllers.add(ContentController.class);
		controllers.add(NetworkController.class);
		controllers.add(SocialController.class);
		controllers.add(ServerController.class);
		return controllers;
	}
}
