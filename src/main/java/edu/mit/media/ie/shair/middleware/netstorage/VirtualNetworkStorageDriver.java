/*
 * Serves peer file operations entirely in memory by routing each request to the
 * VirtualStorageDriver registered for that peer, with no network traffic beyond the events it
 * raises. A single active flag gates the driver: every public method other than start and
 * isStarted throws IllegalStateException while inactive, so start must be called first. Peers are
 * registered and removed through addStoragePeer and removeStoragePeer, and each fires a peer event
 * only when the map actually changes. Every public method is synchronized on the instance, so the
 * flag and the peer map are read and changed together.
 */
package edu.mit.media.ie.shair.middleware.netstorage;

import edu.mit.media.ie.shair.middleware.common.AbstractEventExchanger;
import edu.mit.media.ie.shair.middleware.common.Peer;
import edu.mit.media.ie.shair.middleware.event.LostStoragePeerEvent;
import edu.mit.media.ie.shair.middleware.event.NetworkStorageStartedEvent;
import edu.mit.media.ie.shair.middleware.event.NetworkStorageStoppedEvent;
import edu.mit.media.ie.shair.middleware.event.NewStoragePeerEvent;
import edu.mit.media.ie.shair.middleware.storage.VirtualStorageDriver;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Virtual implementation of {@link NetworkStorageDriver}. This driver keeps a mapping of
 * the peers available and their corresponding {@link VirtualStorageDriver} as local
 * storage drivers to comply with requests for file operations.
 * 
 * <p>
 * This driver does not perform any communication except for raising new events.
 */
public class VirtualNetworkStorageDriver extends AbstractEventExchanger implements NetworkStorageDriver {
	private static final String NETWORK_STORAGE_NOT_STARTED_ERROR = "Network storage not started!";
	private static final String RESOURCE_NOT_FOUND_ERROR = "Resource not found!";
	
	private final Logger logger = LoggerFactory.getLogger(VirtualNetworkStorageDriver.class);
	
	private boolean active;
	/**
	 * Keys are the peers known to this driver. A file operation on an unregistered peer is
	 * reported as an IOException, not an IllegalStateException.
	 */
	private Map<Peer, VirtualStorageDriver> storagePeerMap;
	
	protected VirtualNetworkStorageDriver() {
		active = false;
		storagePeerMap = new HashMap<Peer, VirtualStorageDriver>();
	}
	
	@Override
	public synchronized void start() {		
		// Repeated start calls do nothing, so the started event fires once per inactive-to-active
		// transition.
		if(!active) {
			active = true;
			notifyNetworkStorageIsStarted();
		}
	}

	@Override
	public synchronized void stop() {
		// Unlike start, stop is not idempotent: a second stop without a start in between throws.
		if(!active)
			throw new IllegalStateException(NETWORK_STORAGE_NOT_STARTED_ERROR);
		
		active = false;
		// Registered peers are dropped without a LostStoragePeerEvent for each one; only the
		// stopped event is sent. After a restart, peers must be added again.
		storagePeerMap.clear();
		
		notifyNetworkStorageIsStopped();
	}
	
	@Override
	public synchronized boolean isStarted() {
		return active;
	}

	@Override
	public synchronized Collection<Peer> getStoragePeers() {
		if(!active)
			throw new IllegalStateException(NETWORK_STORAGE_NOT_STARTED_ERROR);
		
		// Returns a copy, so callers can iterate without holding the lock and do not see later
		// registrations or removals.
		return new ArrayList<Peer>(storagePeerMap.keySet());
	}

	@Override
	public synchronized Collection<String> listFiles(Peer peer) throws IOException {		
		if(!active)
			throw new IllegalStateException(NETWORK_STORAGE_NOT_STARTED_ERROR);
		
		if(!storagePeerMap.containsKey(peer))
			throw new IOException(RESOURCE_NOT_FOUND_ERROR);
		
		return storagePeerMap.get(peer).getFiles();
	}

	@Override
	public synchronized InputStream getFile(Peer peer, String name) throws IOException {
		if(!active)
			throw new IllegalStateException(NETWORK_STORAGE_NOT_STARTED_ERROR);
		// The short-circuit calls haveFile only when the peer is mapped, so a missing peer and a
		// missing file both end in the same not-found IOException.
		if(!storagePeerMap.containsKey(peer) || !storagePeerMap.get(peer).haveFile(name))
			throw new IOException(RESOURCE_NOT_FOUND_ERROR);
		
		return storagePeerMap.get(peer).getInputStreamFromFile(name);
	}

	@Override
	public synchronized void putFile(Peer peer, String name, InputStream stream) throws IOException {
		if(!active)
			throw new IllegalStateException(NETWORK_STORAGE_NOT_STARTED_ERROR);
		if (!storagePeerMap.containsKey(peer))
			throw new IOException(RESOURCE_NOT_FOUND_ERROR);
		
		logger.debug("[Storage peer " + peer + "] Adding file " + name);
		storagePeerMap.get(peer).writeNewRawFileFromStream(name, stream);		 
	}

	@Override
	public synchronized void deleteFile(Peer peer, String name) throws IOException {
		if(!active)
			throw new IllegalStateException(NETWORK_STORAGE_NOT_STARTED_ERROR);
		if (!storagePeerMap.containsKey(peer))
			throw new IOException(RESOURCE_NOT_FOUND_ERROR);
		
		logger.debug("[Storage peer " + peer + "] Removing file " + name);
		storagePeerMap.get(peer).deleteFile(name);
	}
	
	public synchronized void addStoragePeer(Peer peer, VirtualStorageDriver storage) {
		if(!active)
			throw new IllegalStateException(NETWORK_STORAGE_NOT_STARTED_ERROR);

		// Registering a peer that is already known keeps the first storage and sends no event. For
		// example, adding peer P with S1 and then with S2 leaves P mapped to S1.
		if (!storagePeerMap.containsKey(peer)) {
			storagePeerMap.put(peer, storage);
			notifyNewStoragePeer(peer);
		}
	}
	
	public synchronized void removeStoragePeer(Peer peer) {
		if(!active)
			throw new IllegalStateException(NETWORK_STORAGE_NOT_STARTED_ERROR);
		
		// Removing an unknown peer does nothing, so only real removals produce a
		// LostStoragePeerEvent.
		if (storagePeerMap.containsKey(peer)) {
			storagePeerMap.remove(peer);
			notifyLostStoragePeer(peer);
		}
	}
	
	private void notifyNewStoragePeer(Peer peer) {
		sendEvent(new NewStoragePeerEvent(peer));
	}
	
	private void notifyLostStoragePeer(Peer peer) {
		sendEvent(new LostStoragePeerEvent(peer));
	}
	
	private void notifyNetworkStorageIsStarted() {
		sendEvent(new NetworkStorageStartedEvent());
	}
	
	private void notifyNetworkStorageIsStopped() {
		sendEvent(new NetworkStorageStoppedEvent());
	}
}
