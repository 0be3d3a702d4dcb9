package edu.mit.media.ie.shair.middleware.content;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.SetMultimap;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import edu.mit.media.ie.shair.middleware.common.ContentFilter;
import edu.mit.media.ie.shair.middleware.common.DataAccessException;
import edu.mit.media.ie.shair.middleware.common.Peer;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Keeps, for each peer, the filters of the contents whose events it wants to receive.
 */
@Singleton
public class SubscriptionManager {

	private final SetMultimap<Peer, ContentFilter> subscriptions = HashMultimap.create();

	@Inject
	public SubscriptionManager() {
	}

	public synchronized void subscribe(ContentFilter filter, Peer peer) {
		subscriptions.put(peer, filter);
	}

	public synchronized void unsubscribe(ContentFilter filter, Peer peer) throws DataAccessException {
		if (!subscriptions.remove(peer, filter)) {
			throw new DataAccessException(peer + " is not subscribed to " + filter);
		}
	}

	/**
	 * @return a copy, which can be sent to remote clients
	 */
	public synchronized Collection<ContentFilter> getSubscriptions(Peer peer) {
		return new ArrayList<ContentFilter>(subscriptions.get(peer));
	}
}
