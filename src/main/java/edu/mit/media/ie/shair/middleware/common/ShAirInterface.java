/*
 * Exposes a Guice injector, registration of event listener objects, and lookup of controllers by
 * class.
 */
package edu.mit.media.ie.shair.middleware.common;

import com.google.inject.Injector;

public interface ShAirInterface {

	public Injector getInjector();

	public void addEventListener(Object eventBusListener);

	public void removeEventListener(Object eventBusListener);
	
	public <T extends Controller> T getController(Class<T> controllerName);

}
