/*
 * Event carrying the name and new value of a middleware property; neither has a getter, so both
 * show only through toString.
 */
package edu.mit.media.ie.shair.middleware.event;

import edu.mit.media.ie.shair.middleware.common.Event;

/**
 * A middleware property was set.
 */
public class UpdatePropertyEvent extends Event {

	private static final long serialVersionUID = 157172583418485268L;
	private final String name;
	/**
	 * Any object is accepted; toString prints its string form, or "null".
	 */
	private final Object value;

	public UpdatePropertyEvent(String name, Object value) {
		this.name = name;
		this.value = value;
	}

	@Override
	public String toString() {
		return "UpdatePropertyEvent(" + name + ", " + value + ")";
	}
}
