/*
 * Event with no fields that signals the network driver stopped; its type alone carries the
 * meaning.
 */
package edu.mit.media.ie.shair.middleware.event;

import edu.mit.media.ie.shair.middleware.common.Event;

/**
 * The network driver stopped.
 */
public class NetworkStoppedEvent extends Event {

	private static final long serialVersionUID = 168149772622318118L;

	public NetworkStoppedEvent() {
	}
}
