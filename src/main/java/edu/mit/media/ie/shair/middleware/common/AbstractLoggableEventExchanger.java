/*
 * Event exchanger that joins one bus as it is constructed and offers the local peer and a logger
 * named after the concrete subclass.
 */
package edu.mit.media.ie.shair.middleware.common;

import com.google.common.eventbus.EventBus;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractLoggableEventExchanger extends
		AbstractEventExchanger {

	private final Logger logger;
	private final Peer localPeer;

	public AbstractLoggableEventExchanger(EventBus bus, Peer localPeer) {
		this.logger = LoggerFactory.getLogger(getClass());
		this.localPeer = localPeer;
		// Joins the bus during construction, so the subclass can send events from its own
		// constructor onward.
		addEventBus(bus);
	}

	public Peer getLocalPeer() {
		return localPeer;
	}

	public Logger logger() {
		return logger;
	}

	/**
	 * Logs a warning that gives the simple class names of the exception and the event, plus the
	 * exception message.
	 */
	public void reportFail(Event event, Exception exception) {
		logger().warn(
				"Exception " + exception.getClass().getSimpleName()
						+ " while processing "
						+ event.getClass().getSimpleName() + ": "
						+ exception.getMessage());
	}

}
