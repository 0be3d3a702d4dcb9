/*
 * Records every Event posted on a Guava EventBus that of() creates, registers the recorder on and
 * hands to an exchanger, so tests can later pull out the events of one type.
 */
package edu.mit.media.ie.shair.middleware;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import edu.mit.media.ie.shair.middleware.common.Event;
import edu.mit.media.ie.shair.middleware.common.EventExchanger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Records the events posted on a bus. Used by the tests.
 */
public class EventRecorder {
	/**
	 * Copy-on-write so the bus thread can add events while a test iterates over them.
	 */
	private final List<Event> events = new CopyOnWriteArrayList<Event>();

	/** Records the events the exchanger sends. */
	public static EventRecorder of(EventExchanger exchanger) {
		EventBus bus = new EventBus();
		EventRecorder recorder = new EventRecorder();
		bus.register(recorder);
		exchanger.addEventBus(bus);
		return recorder;
	}

	@Subscribe
	public void event(Event event) {
		events.add(event);
	}

	/**
	 * Returns a new list, in arrival order, of the events that are instances of type, subclasses
	 * included.
	 */
	public <T extends Event> List<T> events(Class<T> type) {
		List<T> found = new ArrayList<T>();
		for (Event event : events) {
			if (type.isInstance(event)) {
				found.add(type.cast(event));
			}
		}
		return found;
	}
}
