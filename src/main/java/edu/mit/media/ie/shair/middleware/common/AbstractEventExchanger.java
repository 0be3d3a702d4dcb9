/*
 * Base for components that both send and receive events on a set of Guava EventBuses. Adding a bus
 * registers this object as a subscriber; removing it unregisters. sendEvent posts to every bus
 * held, and all access to the set is synchronized on this object.
 */
package edu.mit.media.ie.shair.middleware.common;

import com.google.common.collect.ImmutableList;
import com.google.common.eventbus.EventBus;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AbstractEventExchanger implements EventExchanger {

	private final Logger logger = LoggerFactory.getLogger(this.getClass());
	
	private Set<EventBus> buses = new HashSet<EventBus>();

	@Override
	public synchronized void addEventBus(EventBus bus) {
		// Adding is guarded by Set.add, so registering the same bus twice is a no-op rather than a
		// double subscription.
		if (buses.add(bus)) {
			bus.register(this);
		}
	}

	@Override
	public synchronized void removeEventBus(EventBus bus) {
		if (buses.remove(bus)) {
			bus.unregister(this);
		}
	}

	@Override
	public synchronized Collection<EventBus> getEventBuses() {
		// Returns a snapshot; later adds or removes do not change it.
		return ImmutableList.copyOf(buses);
	}

	@Override
	public synchronized void sendEvent(Event event) {
		for (EventBus bus : buses) {
			bus.post(event);
		}

	}

}
