package edu.mit.media.ie.shair.middleware;

import com.google.common.base.Preconditions;
import com.google.common.eventbus.EventBus;
import com.google.inject.AbstractModule;
import com.google.inject.ConfigurationException;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.ProvisionException;

import edu.mit.media.ie.shair.middleware.common.Control;
import edu.mit.media.ie.shair.middleware.common.Controller;
import edu.mit.media.ie.shair.middleware.common.EventExchanger;
import edu.mit.media.ie.shair.middleware.common.ShAirInterface;

/**
 * <p>
 * Default implementation of {@link ShAirInterface}. Its constructor initializes
 * the requested network, storage drivers, plugins and controllers as well as the
 * Event Buses for event notification, as specified by the given
 * {@link ConfigurationModule}.
 * </p>
 *
 */
public final class ShAir implements ShAirInterface {

	private final Injector injector;
	private final EventBus clientBus;

	private ShAir(ConfigurationModule confMod) {
		final Injector sharedInjector = Preconditions.checkNotNull(Guice.createInjector(confMod));

		// The child injector adds a ShAirInterface binding to this instance. Components resolved
		// through it can obtain the ShAir itself, which the shared injector cannot provide.
		this.injector = sharedInjector.createChildInjector(new ShAirInterfaceModule());

		// The module must bind a Control-annotated EventBus, otherwise Guice throws here.
		this.clientBus = injector.getInstance(Key.get(EventBus.class, Control.class));

		// The plain EventBus binding. Every plugin listed by the module is attached to this same
		// instance.
		final EventBus localBus = injector.getInstance(EventBus.class);

		for (Class<? extends EventExchanger> plugin : confMod.getPlugins()) {
			EventExchanger item = injector.getInstance(plugin);
			item.addEventBus(localBus);
		}

		// Controllers are instantiated only for their construction side effects. The instances are
		// not kept here.
		for (Class<? extends Controller> ctrl : confMod.getControllers()) {
			injector.getInstance(ctrl);
		}

	}

	@Override
	public <T extends Controller> T getController(Class<T> controllerClass) {
		T controller;

		try {
			// An unbound or unconstructible controller yields null instead of an exception.
			controller = injector.getInstance(controllerClass);
		} catch (ConfigurationException | ProvisionException e) {
			controller = null;
		}

		return controller;
	}

	@Override
	public void addEventListener(Object listener) {
		// Listeners go on the client bus, not on the bus the plugins were given.
		this.clientBus.register(listener);
	}

	@Override
	public void removeEventListener(Object listener) {
		this.clientBus.unregister(listener);
	}

	@Override
	public Injector getInjector() {
		return injector;
	}

	/**
	 * <p>
	 * Builds the {@link ShAirInterface} for the Mobile Middleware from the
	 * given {@link ConfigurationModule}.
	 * </p>
	 * 
	 * <p>
	 * Network and storage drivers, plugins and controllers will be properly
	 * initialized, according to the given {@link ConfigurationModule}.
	 * </p>
	 * 
	 * @param confMod configuration including network/storage drivers, plugins and controllers
	 * @return the ShAir interface
	 */
	public static ShAirInterface create(ConfigurationModule confMod) {
		return new ShAir(confMod);
	}

	private class ShAirInterfaceModule extends AbstractModule {

		@Override
		protected void configure() {
			bind(ShAirInterface.class).toInstance(ShAir.this);
		}
	}

}
