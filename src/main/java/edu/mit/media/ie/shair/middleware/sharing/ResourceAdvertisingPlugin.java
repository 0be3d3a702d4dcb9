/*
 * Spreads this peer's shared content ids to other peers, one message at a time. Shared-content
 * events, and update events for shared content, queue the id for every connected peer, and a new
 * peer gets every shared id queued. These pairs live in the advertising multimap, guarded by its
 * own monitor. Each tick picks a random queued pair, removes it and sends an availability message
 * for its header. Removing or unsharing content purges the id from the queue and broadcasts
 * unavailability, while lost peers and a stopped network drop queued entries.
 */
package edu.mit.media.ie.shair.middleware.sharing;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.SetMultimap;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import edu.mit.media.ie.shair.middleware.common.AbstractLoggableEventExchanger;
import edu.mit.media.ie.shair.middleware.common.ContentHeader;
import edu.mit.media.ie.shair.middleware.common.ContentId;
import edu.mit.media.ie.shair.middleware.common.Event;
import edu.mit.media.ie.shair.middleware.common.Peer;
import edu.mit.media.ie.shair.middleware.content.ContentManagerPlugin;
import edu.mit.media.ie.shair.middleware.event.LostPeerEvent;
import edu.mit.media.ie.shair.middleware.event.NetworkStoppedEvent;
import edu.mit.media.ie.shair.middleware.event.NewPeerEvent;
import edu.mit.media.ie.shair.middleware.event.RemovedContentEvent;
import edu.mit.media.ie.shair.middleware.event.SharedContentEvent;
import edu.mit.media.ie.shair.middleware.event.TickEvent;
import edu.mit.media.ie.shair.middleware.event.UnsharedContentEvent;
import edu.mit.media.ie.shair.middleware.event.UpdatedContentEvent;
import edu.mit.media.ie.shair.middleware.message.ResourceAvailableMessage;
import edu.mit.media.ie.shair.middleware.message.ResourceUnavailableMessage;
import edu.mit.media.ie.shair.middleware.net.NetworkDriver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@Singleton
public class ResourceAdvertisingPlugin extends AbstractLoggableEventExchanger {
	private NetworkDriver network;
	private ContentManagerPlugin contentManager;
	/**
	 * Pending advertisements from each peer to the content ids not yet announced to it; a
	 * HashMultimap keeps one entry per pair, so queuing an id twice for a peer leaves a single
	 * pending send.
	 */
	private final SetMultimap<Peer,ContentId> advertising;
	
	@Inject
	public ResourceAdvertisingPlugin(EventBus bus, Peer localPeer, NetworkDriver network, ContentManagerPlugin contentManager) {
		super(bus, localPeer);
		this.network = network;
		this.contentManager = contentManager;
		
		this.advertising = HashMultimap.create();
	}
	
	@Subscribe
	public void tickEvent(TickEvent event) {
		if (network.isStarted() && !advertising.isEmpty()) {
			logger().debug("[ResourceAdvertisingPlugin " + getLocalPeer() + "] TickEvent. (size: " + advertising.size() +")");
			
			Peer randomPeer;
			ContentHeader header = null;
			synchronized (advertising) {
				// Clone the as-of-then state of advertising to avoid synchronization issues
				SetMultimap<Peer, ContentId> myAdvertising = HashMultimap.create(advertising);

				randomPeer = getRandomElement(myAdvertising.keySet());
				ContentId randomId = getRandomElement(myAdvertising.get(randomPeer));
				
				try {
					header = contentManager.retrieveContentHeader(randomId);
				} catch (IOException e) {
					// No header... maybe it was removed... we just carry on
				}
				
				// Peer disconnected... clean up
				if (!network.getPeers().contains(randomPeer)) {
					// Clean up this peer
					advertising.removeAll(randomPeer);
					return;
				}
				
				// Remove this content id from the to-send list
				advertising.remove(randomPeer, randomId);
			
				if (header == null) {
					return;				
				} 
			}

			logger().warn("[ResourceAdvertisingPlugin " + getLocalPeer() + "] SENDING to " + randomPeer + " availability for " + header.getContentId());

			network.sendToOne(randomPeer, new ResourceAvailableMessage(header));
		}
	}
	
	@Subscribe
	public void stoppedNetworkEvent(NetworkStoppedEvent event) {
		synchronized (advertising) {
			advertising.clear();
		}
	}
	
	@Subscribe
	public void lostPeerEvent(LostPeerEvent event) {
		synchronized(advertising) {
			advertising.removeAll(event.getPeer());
		}
	}
	
	@Subscribe
	public void newPeerEvent(NewPeerEvent event) {
		logReceivedEvent(event);
		if (network.isStarted()) {
			advertiseToPeer(event, event.getPeer());
		}
	}
	
	/**
	 * Queues every shared id for the peer; any failure, including one while reading the content
	 * list, goes to reportFail with the triggering event.
	 */
	private void advertiseToPeer(Event event, Peer peer) {
		try {
			Collection<ContentId> contents = getSharedContent();
			if (contents.size() > 0) {
				synchronized(advertising) {
					for(ContentId id : contents) {
						logger().warn("[ResourceAdvertisingPlugin " + getLocalPeer() + "] ENQUEUING to " + peer + " availability for " + id);
						advertising.put(peer, id);
					}
				}
			}
		} catch (Exception e) {
			reportFail(event, e);
		}
	}	
	
	@Subscribe
	public void sharedContentEvent(SharedContentEvent event) {
		logReceivedEvent(event);
		if (network.isStarted()) {
			try {
				notifyAvailableContentToOtherPeers(event.getContentHeader());
			} catch (Exception e) {
				reportFail(event, e);
			}
		}
	}
	
	@Subscribe
	public void updatedContentEvent(UpdatedContentEvent event) {
		logReceivedEvent(event);
		if (network.isStarted()) {
			try {
				// Only send if the content is shared
				if (contentManager.isShared(event.getContentHeader().getContentId())) {
					notifyAvailableContentToOtherPeers(event.getContentHeader());
				}
			} catch (Exception e) {
				reportFail(event, e);
			}
		}
	}
	
	@Subscribe
	public void removedContentEvent(RemovedContentEvent event) {
		logReceivedEvent(event);
		if (network.isStarted()) {
			// Removes the id from every peer's queue so that a later tick cannot announce it; the
			// key set is copied because removing a peer's last id also removes that peer from the
			// live key set.
			synchronized(advertising) {
				Set<Peer> peers = new HashSet<Peer>(advertising.keySet());
				for(Peer peer : peers) {
					advertising.remove(peer, event.getContentHeader().getContentId());
				}
			}
			try {
				network.sendToAll(new ResourceUnavailableMessage(event.getContentHeader()));
			} catch (Exception e) {
				reportFail(event, e);
			}
		}
	}
	
	@Subscribe
	public void unsharedContentEvent(UnsharedContentEvent event) {
		logReceivedEvent(event);
		if (network.isStarted()) {
			// Same purge and broadcast as for removed content.
			synchronized(advertising) {
				Set<Peer> peers = new HashSet<Peer>(advertising.keySet());
				for(Peer peer : peers) {
					advertising.remove(peer, event.getContentHeader().getContentId());
				}
			}
			try {
				network.sendToAll(new ResourceUnavailableMessage(event.getContentHeader()));
			} catch (Exception e) {
				reportFail(event, e);
			}			
		}
	}

	/**
	 * The peer list is copied before taking the advertising lock, and only peers connected at that
	 * moment get the id queued; later peers receive it through newPeerEvent.
	 */
	private void notifyAvailableContentToOtherPeers(ContentHeader header) {
		List<Peer> peers = new ArrayList<Peer>(network.getPeers());
		logger().warn("[ResourceAdvertisingPlugin " + getLocalPeer() + "] ENQUEUING to ALL availability for " + header.getContentId());
		
		synchronized(advertising) {
			for(Peer p : peers) {
				advertising.put(p, header.getContentId());	
			}
		}
	}

	/**
	 * Filters content ids by isShared under the content manager lock; an IOException propagates to
	 * the caller after the finally block unlocks.
	 */
	private Set<ContentId> getSharedContent() throws IOException {
		Set<ContentId> sharedContent = new HashSet<ContentId>();
		contentManager.lock();
		try {
			for(ContentId id : contentManager.getContentIds()) {
				if (contentManager.isShared(id)) {
					sharedContent.add(id);
				}
			}
		} finally {
			contentManager.unlock();
		}
		return sharedContent;
	}
	
	private void logReceivedEvent(Event event) {
		logger().info("Received event: " + event);
	}
	
	/**
	 * Returns null for a null or empty collection; otherwise it shuffles a copy, leaving the
	 * caller's collection untouched.
	 */
	private static <T> T getRandomElement(Collection<T> collection) {
		T element;
		if (collection == null || collection.isEmpty()) {
			element = null;
		} else {
			List<T> myCollection = new ArrayList<T>(collection);
			Collections.shuffle(myCollection); // Don't rely on the ordering from collection.iterator() as a "random" ordering
			element = myCollection.get(0);
		}
		
		return element;
	}
}
