/*
 * Event with no fields that signals the network storage driver started; its type alone carries the
 * meaning.
 */
package edu.mit.media.ie.shair.middleware.event;

import edu.mit.media.ie.shair.middleware.common.Event;

/**
 * The network storage driver started.
 */
public class NetworkStorageStartedEvent extends Event {

	private static final long serialVersionUID = 772149667120641717L;

	public NetworkStorageStartedEvent() {
	}
}
