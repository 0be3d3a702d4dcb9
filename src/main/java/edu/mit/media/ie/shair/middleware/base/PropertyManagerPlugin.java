/*
 * Keeps a map of named Serializable properties in storage under one fixed name, and announces each
 * change as an UpdatePropertyEvent. When the map cannot be read, a fresh map holding a newly
 * generated key pair is created and saved. Reads and writes go through a reentrant fair lock.
 * Update events are queued while the lock is held and sent only when the outermost unlock releases
 * it, so a caller holding lock() across several setProperty calls gets all their events
 * afterwards.
 */
package edu.mit.media.ie.shair.middleware.base;

import com.google.common.base.Preconditions;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import edu.mit.media.ie.shair.middleware.common.AbstractEventExchanger;
import edu.mit.media.ie.shair.middleware.common.TypeUtil;
import edu.mit.media.ie.shair.middleware.crypto.CryptoManager;
import edu.mit.media.ie.shair.middleware.event.UpdatePropertyEvent;
import edu.mit.media.ie.shair.middleware.storage.StorageAccessor;

import java.io.IOException;
import java.io.Serializable;
import java.security.KeyPair;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class PropertyManagerPlugin extends AbstractEventExchanger {
	private final Logger logger = LoggerFactory.getLogger(PropertyManagerPlugin.class);
	
	/**
	 * Fair, so waiting threads acquire it in arrival order; reentrant, so one thread may nest
	 * lock() calls, which unlock() tracks by hold count.
	 */
	private ReentrantLock localLock = new ReentrantLock(true);
	/**
	 * Runnables queued by setProperty while the lock is held, waiting for the outermost unlock.
	 */
	private CopyOnWriteArrayList<Runnable> pendingNotifications = new CopyOnWriteArrayList<Runnable>();
	
	private final static String PROPERTY_FILE = "shair-properties";
	
	public final static String PUBLICKEY_PROPERTY = "shair.publickey";
	public final static String PRIVATEKEY_PROPERTY = "shair.privatekey";
	
	private StorageAccessor storage;
	private CryptoManager cryptoManager;
	private Map<String, Serializable> properties;

	@Inject
	public PropertyManagerPlugin(StorageAccessor storage, CryptoManager cryptoManager) {
		// cryptoManager is used only when loading fails and a new key pair has to be made.
		this.storage = Preconditions.checkNotNull(storage);
		this.cryptoManager = cryptoManager;
		properties = new HashMap<String, Serializable>();
		// Loading happens inside the constructor, so the map is filled (or freshly created) before
		// any get or set.
		loadProperties();
		for(Map.Entry<String, Serializable> entry: properties.entrySet()) {
			logger.debug("Found property: " + entry.getKey() + "=" + entry.getValue());
		}
	}

	private void loadProperties() {
		try {
			// Any IOException, including a missing file, starts a new map with a fresh key pair.
			// That pair is written to storage at once, so it is kept across restarts.
			properties = TypeUtil.uncheckedCast(storage.readObject(PROPERTY_FILE), null);
		} catch (IOException e) {
			// Both key halves are kept as their encoded byte arrays.
			properties = new HashMap<String, Serializable>();
			KeyPair keyPair = cryptoManager.createKeyPair();
			properties.put(PUBLICKEY_PROPERTY, keyPair.getPublic().getEncoded());
			properties.put(PRIVATEKEY_PROPERTY, keyPair.getPrivate().getEncoded());
			try {
				saveProperties();
			} catch (IOException e1) {
				// If this save fails, the new pair lives only in memory for this run.
				logger.warn("Could not save the new key pair: " + e1.getMessage());
			}
		}
	}

	private void saveProperties() throws IOException {
		// The whole map is rewritten on every save.
		storage.writeObject(PROPERTY_FILE, (HashMap<String, Serializable>)properties);
	}
	
	public void setProperty(String name, Serializable value) throws IOException {
		lock();
		try {
			// A null name or value throws NullPointerException before the map is touched.
			properties.put(Preconditions.checkNotNull(name), Preconditions.checkNotNull(value));
			saveProperties();
			// If saveProperties throws, the map already holds the new value but no notification is
			// queued for it.
			pendingNotifications.add(new NotifyUpdatedProperty(name, value));
		} finally {
			unlock();
		}
	}
	
	public Serializable getProperty(String name) {
		lock();
		try {
			return properties.get(Preconditions.checkNotNull(name));
		} finally {
			unlock();
		}
	}
	
	/**
	 * Public so callers can group several reads and writes into one locked section.
	 */
	public void lock() {
		localLock.lock();
	}
	
	public void unlock() {
		List<Runnable> notifications = null;
		// Only the outermost unlock takes the queue. For example, with a hold count of 2 the inner
		// unlock leaves events queued, and the next unlock, at count 1, collects them.
		if (localLock.getHoldCount() == 1) {
			notifications = pendingNotifications;
			pendingNotifications = new CopyOnWriteArrayList<Runnable>();
		}
		localLock.unlock();
		// Notifications run on the unlocking thread after the lock is released, in the order
		// setProperty queued them.
		if (notifications != null) {
			for (Runnable r: notifications) {
				r.run();
			}
		}
	}
	
	/**
	 * Carries one property change, which run() sends as an UpdatePropertyEvent through this
	 * plugin's buses.
	 */
	private final class NotifyUpdatedProperty implements Runnable {
		private final String property;
		private final Object value;
		
		private NotifyUpdatedProperty(String property, Object value) {
			this.property = property;
			this.value = value;
		}
		
		@Override
		public void run() {
			PropertyManagerPlugin.this.sendEvent(new UpdatePropertyEvent(property, value));
		}
	}
}
