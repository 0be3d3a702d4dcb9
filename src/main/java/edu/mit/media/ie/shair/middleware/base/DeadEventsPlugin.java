/*
 * Receives the DeadEvent that a Guava EventBus posts when no subscriber took an event, and logs it
 * at debug level, prefixed with the local peer. The bus and the local peer are injected and handed
 * to the base class.
 */
package edu.mit.media.ie.shair.middleware.base;

import com.google.common.eventbus.DeadEvent;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import edu.mit.media.ie.shair.middleware.common.AbstractLoggableEventExchanger;
import edu.mit.media.ie.shair.middleware.common.Peer;

/**
 * Logs the events that no subscriber took.
 */
@Singleton
public class DeadEventsPlugin extends AbstractLoggableEventExchanger {

	@Inject
	public DeadEventsPlugin(EventBus bus, Peer localPeer) {
		super(bus, localPeer);
	}

	@Subscribe
	public void notifyDeadEvent(DeadEvent deadEvent) {
		logger().debug(getLocalPeer() + ": no subscriber for " + deadEvent.getEvent());
	}
}
