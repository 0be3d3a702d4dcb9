package edu.mit.media.ie.shair.middleware.profile;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import edu.mit.media.ie.shair.middleware.base.PropertyManagerPlugin;
import edu.mit.media.ie.shair.middleware.common.AbstractEventExchanger;
import edu.mit.media.ie.shair.middleware.common.Peer;
import edu.mit.media.ie.shair.middleware.common.TypeUtil;
import edu.mit.media.ie.shair.middleware.event.UpdateProfileEvent;
import edu.mit.media.ie.shair.middleware.storage.StorageAccessor;

import java.io.IOException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This plugin allows storing and retrieving profile objects for both the local user and
 * other {@link Peer peers}.
 * 
 * Profiles are saved into the local storage, one object per peer.
 * 
 */
@Singleton
public class ProfilePlugin extends AbstractEventExchanger {
	/** list of peers with profiles */
	private static final String PROFILE_FILE = "shair-profile";
	/** prefix used for each profile file */
	private static final String PROFILE_PREFIX = ".";
	/** property name for the local public key */
	public static final String PROFILE_PUBLICKEY_PROPERTY = "shair.publickey";
	/** suffix used for each profile file */
	private static final String PROFILE_SUFFIX = ".peer";
	
	/** list of profiled peers */
	private Set<Peer> profiledPeers;
	
	/** storage to save profiles to */
	private final StorageAccessor storage;
	
	/** injected instance of the local peer */
	private final Peer localPeer;
	
	/** logger */
	private final Logger logger = LoggerFactory.getLogger(ProfilePlugin.class);
	
	/** we need to lock the internal data structures and some pending notifications
	 * to be done after the locks are freed. In order to allow a same thread to lock the
	 * service first by calling {@link #lock()} and then performing operations on the
	 * service we need to keep track of the lock holder count and decide locally if
	 * we need to send our pending notifications.
	 * 
	 * @see #lock()
	 * @see #unlock()
	 * @see #pendingNotifications
	 */
	private final ReentrantLock localLock = new ReentrantLock();
	
	/**
	 * Notifications can be performed only if the local lock has been completely
	 * freed. The notification uses this internal data structure to store pending
	 * notifications to be fired once we completely exit from the critical region.
	 */
	private List<Runnable> pendingNotifications;

	/**
	 * Default constructor, this is invoked by Guice.
	 * 
	 * 
	 * @param localPeer injected local peer
	 * @param storage
	 * @param propertyManager
	 */
	@Inject
	public ProfilePlugin(final Peer localPeer, final StorageAccessor storage, final PropertyManagerPlugin propertyManager) {
		//basic injections
		this.storage = storage;
		this.localPeer = localPeer;
		
		//load the list of peers for which we hold a profile
		loadProfiles();
		
		//we must have the local public key here, if not all else fails, it indicates a bug
		final byte[] localPublicKeyEncoded = (byte[]) propertyManager.getProperty(PROFILE_PUBLICKEY_PROPERTY);
		// Fails construction with a NullPointerException when the property is missing. The peer
		// list has already been loaded by this point.
		Preconditions.checkNotNull(localPublicKeyEncoded);
		//we lock in order to atomically setup the local user profile
		lock();
		// Held across the read and the store so the local key check and the update happen as one
		// step.
		try {
			//we need to locally store the public key in the profile
			final byte[] profilePublicKeyEncoded = (byte[]) retrieveProfileProperty(localPeer, PROFILE_PUBLICKEY_PROPERTY);
			
			//we compare the previously saved public key, if it does not match store
			//the correct key in the profile
			if ((profilePublicKeyEncoded == null) || !Arrays.equals(profilePublicKeyEncoded, localPublicKeyEncoded)) {
				//store the public key
				storeProfileProperty(localPeer, PROFILE_PUBLICKEY_PROPERTY, localPublicKeyEncoded);
			}
		}finally {
			// Drops the update event queued by storing the local key, so construction sends no
			// profile event.
			pendingNotifications.clear();  //no need to notify here
			unlock();  //we can now let other users access the profile object
		}
	}
	
	/**
	 * Returns a list of the peers which have a profile cached locally
	 * on this device.
	 * 
	 * @return copy of the set of {@link Peer}
	 */
	public Set<Peer> getProfiledPeers() {
		lock();
		try {
			// A copy, so callers never see or change the live set outside the lock.
			return new HashSet<Peer>(profiledPeers);
		}finally {
			unlock();
		}
	}
	
	/**
	 * Removes a profile from this instance and the local storage
	 * @param peer
	 */
	public void removeProfile(final Peer peer) {
		lock();
		try {
			logger.debug("[ProfilePlugin " + localPeer + "] Removing profile for peer " + peer);
			// The file is deleted before the set changes; if the delete throws, the peer stays
			// listed and no event is queued.
			storage.getStorage().deleteFile(profileObjectName(peer));
			profiledPeers.remove(peer);
			saveProfiles();
			// A null profile and null differences mark a removal. The event is sent only when the
			// outermost unlock() runs.
			pendingNotifications.add(new NotifyProfileChange(new UpdateProfileEvent(peer, null, null)));
		}catch (IOException e) {
			logger.warn("[ProfilePlugin " + localPeer + "] Error removing the profile for " + peer + " (" + e.getMessage() + ")");
			// Errors are only logged. Nothing is queued, so listeners hear nothing about a failed
			// change.
			return;
		}finally {
			unlock();
		}
	}

	/**
	 * Stores a profile object into the local storage. The profile object must be
	 * {@link Serializable} and should contain relatively small amount of data.
	 * 
	 * @param peer the {@link Peer} holding the profile
	 * @param profile the profile object to be serialized
	 */
	public void storeProfile(final Peer peer, final Map<String, Object> profile) {
		Preconditions.checkNotNull(peer);
		Preconditions.checkNotNull(profile);
		
		lock();
		try {
			//we compute the difference set between the new "profile" and the old existing one
			//the difference set is the set of properties which are updated
			final Set<String> differences = new HashSet<String>(profile.keySet());
			// With an unreadable old profile this is an empty map, so every new key counts as
			// changed.
			final Map<String, Object> oldProfile = retrieveProfile(peer);
			if (oldProfile != null) {
				differences.addAll(oldProfile.keySet());
				differences.removeAll(Maps.difference(oldProfile, profile).entriesInCommon().keySet());
			}
			
			logger.debug("[ProfilePlugin " + localPeer + "] Storing profile for peer " + peer + " (" + profile + ") diff: " + differences);

			// The map must be a Serializable implementation, or this cast throws
			// ClassCastException.
			storage.writeToFile(profileObjectName(peer), (Serializable) profile);
			//add this peer to the list of peers for which we hold a profile
			profiledPeers.add(peer);
			
			saveProfiles();
			// The event is queued rather than sent. Nested calls from storeProfileProperty or
			// removeProfileProperty fire it once the outer lock is fully released.
			pendingNotifications.add(new NotifyProfileChange(new UpdateProfileEvent(peer, profile, differences)));
		}catch (IOException e) {
			logger.warn("[ProfilePlugin " + localPeer + "] Error removing the profile for " + peer + " (" + e.getMessage() + ")");
			return;
		}finally {
			unlock();
		}
	}

	/**
	 * Retrieves and deserializes a profile object from the local storage. If it cannot
	 * be read an empty map is returned
	 * 
	 * @param peer peer for which a profile should be returned
	 */
	public Map<String, Object> retrieveProfile(final Peer peer) {
		lock();
		try {
			//we read from the given file the profile
			return TypeUtil.uncheckedCast(storage.readFromFile(profileObjectName(peer)), null);
		}catch (IOException e) {
			// The returned empty map is immutable, so callers must copy before changing it.
			return Collections.emptyMap();
		}finally {
			unlock();
		}
	}

	/**
	 * Updates the profile for a specific {@link Peer}. It updates only
	 * a specific profile item.
	 * @param peer The {@link Peer} to be updated
	 * @param propertyName the name of the property
	 * @param propertyValue the value of the property
	 */
	public void storeProfileProperty(final Peer peer, final String propertyName, final Object propertyValue) {
		lock();
		try {
			//retrieve the old profile for the given peer
			Map<String, Object> profile = retrieveProfile(peer);
			//check whether we need to store it for real or not
			Object oldValue = profile.get(propertyName);
			// Arrays are compared by reference here, which is why the constructor runs its own
			// Arrays.equals check on the public key. A null value replacing a missing or null one
			// is a no-op.
			if ((oldValue == propertyValue) || ((oldValue != null) && oldValue.equals(propertyValue))) {
				return;  //the new property value is the same as the old one, no need to store it.
			}
			
			//we need to clone since the map is immutable
			profile = new HashMap<String, Object>(profile);
			//update the property
			profile.put(propertyName, propertyValue);
			//store the profile again
			storeProfile(peer, profile);
		}finally {
			unlock();
		}
	}

	/**
	 * Retrieves the value of a specific single item from the profile
	 * @param peer the {@link Peer} from which to retrieve the property
	 * @param propertyName the name of the property
	 */
	public Object retrieveProfileProperty(final Peer peer, final String propertyName) {
		lock();
		try {
			//retrieve the old profile for the given peer
			Map<String, Object> profile = retrieveProfile(peer);
			return profile.get(propertyName);
		}finally {
			unlock();
		}
	}
	
	/**
	 * Removes a property from the given peer.
	 * 
	 * @param peer
	 * @param propertyName
	 */
	public void removeProfileProperty(final Peer peer, final String propertyName) {
		lock();
		try {
			//retrieve the old profile
			Map<String, Object> profile = retrieveProfile(peer);
			if (!profile.containsKey(propertyName)) {
				return;
			}
			
			//clone
			profile = new HashMap<String, Object>(profile);
			profile.remove(propertyName);
			
			if (profile.isEmpty()) {
				// Removing the last property deletes the whole profile and sends a removal event
				// instead of storing an empty map.
				removeProfile(peer);
			}else {
				storeProfile(peer, profile);
			}
		}finally {
			unlock();
		}		
	}
	
	/**
	 * Returns the filename (object name) of the file where the profile
	 * for the given peer is stored.
	 * 
	 * @param peer
	 * @return
	 */
	private static String profileObjectName(final Peer peer) {
		// For a peer id "abc" this gives ".abc.peer".
		return PROFILE_PREFIX + peer.getPeerId() + PROFILE_SUFFIX;
	}
	
	private void loadProfiles() {
		try {
			this.profiledPeers = TypeUtil.uncheckedCast(storage.readObject(PROFILE_FILE), null);
		}catch (IOException e) {
			// If the list cannot be read, the plugin starts with no profiled peers. Profile files
			// already on disk are not rediscovered.
			this.profiledPeers = new HashSet<Peer>();
		}
	}
	
	private void saveProfiles() throws IOException {
		// Requires the loaded or created set to be Serializable.
		storage.writeObject(PROFILE_FILE, (Serializable) profiledPeers);
	}
	
	/**
	 * Locks this plugin for operations which alter the internal data structures.
	 * This method must be called before performing such an operation.
	 * 
	 * <p>
	 * Locking and unlocking happen multiple times, meaning that other users of
	 * this plugin might lock/unlock the service without worrying about affecting
	 * the data structure locking itself thanks to the {@link ReentrantLock}
	 * which is one of the underlying data structures.
	 * 
	 */
	public void lock() {
		{
			localLock.lock();
			// The queue exists only while the lock is held. It is created on the outermost
			// acquisition and set back to null by the matching unlock().
			if (pendingNotifications == null)
				pendingNotifications = new CopyOnWriteArrayList<Runnable>();
		}
	}
	
	/**
	 * Unlocks this plugin after alteration of the internal data structure has completed.
	 * This plugin should be called after a call to {@link #lock()} has been completely
	 * matched.
	 * 
	 * <p>
	 * The lock is released only when the hold count reaches 0, allowing for other 
	 * operations on the plugin to be performed by the same thread.
	 * 
	 */
	public void unlock() {
		{
			List<Runnable> notifications = null;
			//if we locked only by one level we also need to make sure that notifications
			//for the parent service lock are done
			if (localLock.getHoldCount() == 1) {
				notifications = pendingNotifications;
				pendingNotifications = null;
			}
			// The lock is released before events are sent. Handlers on this thread that call back
			// into the plugin therefore take a fresh outermost lock and fire their own events.
			localLock.unlock();
			
			//notify pending notifications if we have completely freed the lock
			if (notifications != null) {
				for (final Runnable r : notifications) {
					r.run();  //runnable is exec in the context of the same thread which
							  //acquired and now frees the internal local lock
				}
			}
		}
	}
	
	/**
	 * Defers sending an UpdateProfileEvent until the lock is fully released.
	 */
	private final class NotifyProfileChange implements Runnable {
		private final UpdateProfileEvent event;
		
		private NotifyProfileChange(final UpdateProfileEvent event) {
			this.event = event;
		}
		
		@Override
		public void run() {
			logger.debug("[ProfilePlugin " + localPeer + "] Firing PROFILE update event for peer " + event.getPeer() +
						 " properties: " + event.getUpdatedProperties() + " (" + event.getProfile() + ")");
			sendEvent(event);
		}
	}
}
