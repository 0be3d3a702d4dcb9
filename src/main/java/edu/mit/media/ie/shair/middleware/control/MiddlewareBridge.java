/*
 * Exposes the local peer and the property store to a client and relays property update events from
 * the local bus to the client bus. The constructor registers the bridge on the local bus and gives
 * that bus to the PropertyManagerPlugin, so the plugin's UpdatePropertyEvents reach
 * notifyUpdateProperty. The handler forwards each one unchanged.
 */
package edu.mit.media.ie.shair.middleware.control;

import com.google.common.base.Preconditions;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import edu.mit.media.ie.shair.middleware.base.PropertyManagerPlugin;
import edu.mit.media.ie.shair.middleware.common.Control;
import edu.mit.media.ie.shair.middleware.common.Peer;
import edu.mit.media.ie.shair.middleware.event.UpdatePropertyEvent;

import java.io.IOException;
import java.io.Serializable;

@Singleton
class MiddlewareBridge  implements MiddlewareController {


	private final Peer peer;
	private final PropertyManagerPlugin propertyManager;
	private final EventBus clientBus;

	@Inject
	public MiddlewareBridge(Peer peer, PropertyManagerPlugin propertyManager, @Control EventBus clientBus, EventBus localBus) {

		super();

		this.peer = Preconditions.checkNotNull(peer);
		this.propertyManager = Preconditions.checkNotNull(propertyManager);

		// The bridge is registered on the local bus before the client bus field is assigned.
		localBus.register(this);
		this.propertyManager.addEventBus(localBus);

		this.clientBus = Preconditions.checkNotNull(clientBus);

		
	}

	@Override
	public Peer getLocalPeer() {
		return peer;
	}

	@Override
	synchronized public Serializable getProperty(String name) {
		return propertyManager.getProperty(name);
	}

	@Override
	public void setProperty(String name, Serializable value) throws IOException {
		propertyManager.setProperty(name, value);
	}

	@Subscribe
	public void notifyUpdateProperty(UpdatePropertyEvent event) {
		// Posts every property update with no filtering by name.
		clientBus.post(event);
	}



}
