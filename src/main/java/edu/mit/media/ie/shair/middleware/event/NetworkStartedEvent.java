/*
 * Event with no fields that signals the network driver started; its type alone carries the
 * meaning.
 */
package edu.mit.media.ie.shair.middleware.event;

import edu.mit.media.ie.shair.middleware.common.Event;

/**
 * The network driver started.
 */
public class NetworkStartedEvent extends Event {

	private static final long serialVersionUID = 735314225693652953L;

	public NetworkStartedEvent() {
	}
}
