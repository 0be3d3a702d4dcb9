/*
 * Sends a numbered TickEvent to its bus at a fixed interval, 500 ms by default, using the shared
 * scheduled executor. A single timer object reschedules itself after each send. The gap between
 * ticks is therefore the interval plus the time taken by sendEvent, not a fixed rate.
 */
package edu.mit.media.ie.shair.middleware.base;

import com.google.common.eventbus.EventBus;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import edu.mit.media.ie.shair.middleware.common.AbstractLoggableEventExchanger;
import edu.mit.media.ie.shair.middleware.common.Peer;
import edu.mit.media.ie.shair.middleware.event.TickEvent;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

@Singleton
public class TickPlugin extends AbstractLoggableEventExchanger {

	public static final int DEFAULT_TICK_INTERVAL_IN_MILLISECONDS = 500;

	private int tickIntervalInMilliseconds;
	private final ScheduledExecutorService executor;

	@Inject
	public TickPlugin(EventBus bus, Peer localPeer,
			ScheduledExecutorService executor) {
		this(bus, localPeer, executor, DEFAULT_TICK_INTERVAL_IN_MILLISECONDS);
	}

	public TickPlugin(EventBus bus, Peer localPeer,
			ScheduledExecutorService executor, int tickIntervalInMilliseconds) {
		super(bus, localPeer);
		this.tickIntervalInMilliseconds = tickIntervalInMilliseconds;
		this.executor = executor;
		// The first tick fires one interval after construction; later ones come from TickTimer
		// rescheduling itself.
		executor.schedule(new TickTimer(), tickIntervalInMilliseconds,
				TimeUnit.MILLISECONDS);
	}

	private class TickTimer implements Runnable {
		private long number = 0;

		@Override
		public void run() {
			// Tick numbers start at 0 and rise by one each run. Each event also carries the
			// interval, for example 0, 1, 2 at roughly 500 ms spacing.
			sendEvent(new TickEvent(number++, tickIntervalInMilliseconds));
			executor.schedule(this, tickIntervalInMilliseconds,
					TimeUnit.MILLISECONDS);
		}
	}

}
