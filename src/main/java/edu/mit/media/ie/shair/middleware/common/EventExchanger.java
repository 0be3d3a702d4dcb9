package edu.mit.media.ie.shair.middleware.common;

import com.google.common.eventbus.EventBus;

import java.util.Collection;

/**
 * Sends events to and receives events from the buses it is added to.
 */
public interface EventExchanger {

	void addEventBus(EventBus bus);

	void removeEventBus(EventBus bus);

	Collection<EventBus> getEventBuses();

	void sendEvent(Event event);
}
