/*
 * Event with no fields that signals the network storage driver stopped; its type alone carries the
 * meaning.
 */
package edu.mit.media.ie.shair.middleware.event;

import edu.mit.media.ie.shair.middleware.common.Event;

/**
 * The network storage driver stopped.
 */
public class NetworkStorageStoppedEvent extends Event {

	private static final long serialVersionUID = 171322089253834153L;

	public NetworkStorageStoppedEvent() {
	}
}
