/*
 * Event carrying a tick number and an interval value; neither has a getter, so both show only
 * through toString, for example TickEvent(3, 1000).
 */
package edu.mit.media.ie.shair.middleware.event;

import edu.mit.media.ie.shair.middleware.common.Event;

/**
 * Posted at a fixed interval by the TickPlugin.
 */
public class TickEvent extends Event {

	private static final long serialVersionUID = 775083301366334671L;
	private final long number;
	private final int intervalMs;

	public TickEvent(long number, int intervalMs) {
		this.number = number;
		this.intervalMs = intervalMs;
	}

	@Override
	public String toString() {
		return "TickEvent(" + number + ", " + intervalMs + ")";
	}
}
