package edu.mit.media.ie.shair.middleware.net.multi;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.eventbus.DeadEvent;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import edu.mit.media.ie.shair.middleware.common.AbstractEventExchanger;
import edu.mit.media.ie.shair.middleware.common.Peer;
import edu.mit.media.ie.shair.middleware.common.RawMessage;
import edu.mit.media.ie.shair.middleware.event.LostPeerEvent;
import edu.mit.media.ie.shair.middleware.event.MessageReceivedEvent;
import edu.mit.media.ie.shair.middleware.event.MessageSentEvent;
import edu.mit.media.ie.shair.middleware.event.NetworkStartedEvent;
import edu.mit.media.ie.shair.middleware.event.NetworkStoppedEvent;
import edu.mit.media.ie.shair.middleware.event.NewPeerEvent;
import edu.mit.media.ie.shair.middleware.net.NetworkDriver;
import edu.mit.media.ie.shair.middleware.net.SmartNetworkCapability;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A NetworkDriver capable of merging the service from different NetworkDriver and
 * making them behave like a single interface.
 */
public class MultiNetworkDriver extends AbstractEventExchanger implements
		NetworkDriver, SmartNetworkCapability {

	private final Logger logger = LoggerFactory.getLogger(getClass());
	
	/**
	 * Status of the network; true if started, false if stopped.
	 */
	private boolean started;

	/**
	 * Local Peer
	 */
	private final Peer localPeer;
	
	private final EventBus bus;
	
	private final List<NetworkQualityEstimator> drivers;
		
	private Set<Peer> peers;
	
	/**
	 * Peers that are visible from the network but not from the driver.
	 */
	private Set<Peer> hiddenPeers;
	
	/**
	 * Create a MultiNetworkDriver using a list of preconfigured Network Drivers
	 * and a quality estimator class.
	 * @param drivers
	 * @param estimatorClass
	 */
	protected MultiNetworkDriver(List<? extends NetworkDriver> drivers, Class<? extends NetworkQualityEstimator> estimatorClass) {
		Preconditions.checkNotNull(drivers);
		Preconditions.checkNotNull(estimatorClass);
		
		this.started = false;		
		if (drivers.isEmpty()) {
			throw new IllegalArgumentException("Driver list is empty");
		}
		
		/*
		 * Get the local peer of the network driver.
		 * All the network drivers need to firmly agree on the same local peer.
		 */
		this.localPeer = drivers.get(0).getLocalPeer();
		
		/*
		 * Register to the buses
		 */
		this.bus = new EventBus();
		// The listener is registered before any driver is attached, so every event a driver posts
		// to this bus reaches it.
		bus.register(new NetworkListener());
		for (NetworkDriver driver : drivers) {
			log("Adding network driver: " + driver.getClass().getName() + " (localpeer: " + driver.getLocalPeer() + ", started: " + driver.isStarted() + ").");
			if (!driver.getLocalPeer().equals(localPeer)) {
				throw new IllegalArgumentException("All network drivers should have the same local peer");
			}
			// All drivers post to one private bus. NetworkListener re-posts to outside listeners
			// only when the merged state changes.
			driver.addEventBus(bus);
		}
		
		/*
		 * Create the network quality estimators
		 */
		this.drivers = new ArrayList<NetworkQualityEstimator>();
		for(NetworkDriver driver : drivers) {
			NetworkQualityEstimator estimator;
			try {
				// estimatorClass needs an accessible no-arg constructor; otherwise the failure is
				// wrapped in IllegalArgumentException. One estimator is made per driver, in the
				// order given.
				estimator = estimatorClass.newInstance();
			} catch (InstantiationException e) {
				throw new IllegalArgumentException(e);
			} catch (IllegalAccessException e) {
				throw new IllegalArgumentException(e);
			}
			estimator.setNetwork(driver);
			this.drivers.add(estimator);
		}
		
		// Single calls such as add, contains and clear are synchronized. Iterating over these sets
		// still needs external locking.
		peers = Collections.synchronizedSet(new HashSet<Peer>());	
		hiddenPeers = Collections.synchronizedSet(new HashSet<Peer>());	
	}	
	
	@Override
	public void start() {
		// started is not set here. It becomes true only when the first internal
		// NetworkStartedEvent arrives.
		if (isStarted()) {
			throw new IllegalStateException("Network already started!");
		}
		
		/*
		 * Erase first the list of peers
		 */
		peers.clear();
		
		hiddenPeers.clear();
		
		/*
		 * Start all the drivers if needed
		 */
		for (NetworkQualityEstimator driver : drivers) {
			log("Trying to start driver " + driver.getNetwork().getClass().getName() + " (previous status: " + driver.getNetwork().isStarted() + ")");
			driver.getNetwork().start();
			log("Finished starting driver " + driver.getNetwork().getClass().getName() + " (new status: " + driver.getNetwork().isStarted() + ")");
		}
	}

	
	@Override
	public void stop() {
		if (!isStarted()) {
			throw new IllegalStateException("Network not started!");
		}
		
		// started turns false only when NetworkListener sees that no driver is still started.
		for (NetworkQualityEstimator driver : drivers) {
			driver.getNetwork().stop();
		}
	}

	@Override
	public boolean isStarted() {
		return started;
	}

	@Override
	public Collection<Peer> getPeers() {
		if (!isStarted()) {
			throw new IllegalStateException("Network not started!");
		}
		// The result is a snapshot, so later peer changes do not show in it.
		synchronized (peers) {
			return ImmutableSet.copyOf(peers);
		}
	}

	@Override
	public Peer getLocalPeer() {
		return localPeer;
	}

	@Override
	public void suggestStopReconfiguration() {
		// Unlike the send methods, the reconfiguration suggestions do nothing when stopped instead
		// of throwing.
		if (!isStarted()) {
			return;
		}

		/**
		 * TODO: We should add here properties to decide
		 * whether or not you can partly turn off the network.
		 */
		for (NetworkQualityEstimator networkDriver : drivers) {
			// Only started drivers that implement SmartNetworkCapability receive the suggestion.
			if (networkDriver.getNetwork().isStarted()) {
				if (networkDriver.getNetwork() instanceof SmartNetworkCapability) {
					((SmartNetworkCapability) networkDriver.getNetwork()).suggestStopReconfiguration();
				}
			}
		}
	}
	
	@Override
	public void suggestStartReconfiguration() {
		if (!isStarted()) {
			return;
		}
		/**
		 * TODO: We should add here properties to decide
		 * whether or not you can partly turn on the network.
		 */
		for (NetworkQualityEstimator networkDriver : drivers) {
			if (networkDriver.getNetwork().isStarted()) {
				if (networkDriver.getNetwork() instanceof SmartNetworkCapability) {
					((SmartNetworkCapability) networkDriver.getNetwork()).suggestStartReconfiguration();
				}
			}
		}
	}

	@Override
	public void sendToMany(Collection<Peer> destinations, RawMessage message) {
		if (!isStarted()) {
			throw new IllegalStateException("Network not started!");
		}
		
		/*
		 * Exclude unknown peers.
		 */
		Set<Peer> existingDestinations = new HashSet<Peer>(destinations);
		// Destinations that are not in the merged peer set are dropped silently, and duplicates
		// collapse. If none remain, no event is posted and nothing is sent.
		Iterator<Peer> iterator = existingDestinations.iterator();
		while (iterator.hasNext()) {
			Peer peer = iterator.next();
			if (!peers.contains(peer)) {
				iterator.remove();
			}
		}
		
		if (!existingDestinations.isEmpty()) {
			// One MessageSentEvent covers the whole set and is posted before the sends. A peer
			// with no suitable driver still appears in it.
			sendEvent(new MessageSentEvent(existingDestinations, message));
			
			for (Peer peer : existingDestinations) {
				sendToOneNoCallback(peer, message);
			}
		}
	}

	@Override
	public void sendToAll(RawMessage message) {
		if (!isStarted()) {
			throw new IllegalStateException("Network not started!");
		}

		// A snapshot, as drivers may report peers while the message is sent
		Set<Peer> destinations;
		synchronized (peers) {
			destinations = new HashSet<Peer>(peers);
		}
		if (!destinations.isEmpty()) {
			sendEvent(new MessageSentEvent(destinations, message));
			
			for (Peer peer : destinations) {
				sendToOneNoCallback(peer, message);
			}
		}
	}

	@Override
	public void sendToOne(Peer destination, RawMessage message) {
		if (!isStarted()) {
			throw new IllegalStateException("Network not started!");
		}
		
		// An unknown destination is ignored without error or event.
		if (peers.contains(destination)) {
			sendEvent(new MessageSentEvent(destination, message));
			
			sendToOneNoCallback(destination, message);
		}
	}
	
	/**
	 * The caller posts MessageSentEvent, so none is posted here. If no driver qualifies, the
	 * message is dropped.
	 */
	private void sendToOneNoCallback(Peer destination, RawMessage message) {
		NetworkDriver destinationDriver = chooseNetworkDriver(destination);
		if (destinationDriver != null) {
			destinationDriver.sendToOne(destination, message);			
		}
	}
	
	/**
	 * Based on the status of all the drivers, decide which driver to use
	 * when sending to a specify peer
	 * @param destination
	 * @return the chosen driver, or null if no started driver knows the destination
	 */
	private NetworkDriver chooseNetworkDriver(final Peer destination) {
		List<NetworkQualityEstimator> sortedDrivers;
		NetworkDriver driver;
		
		/*
		 * Exclude drivers that do not know the destination
		 */
		sortedDrivers = new ArrayList<NetworkQualityEstimator>();
		for (NetworkQualityEstimator estimator : drivers) {
			// A driver qualifies only if it is started and lists the destination among its own
			// peers.
			if (estimator.getNetwork().isStarted() && estimator.getNetwork().getPeers().contains(destination)) {
				sortedDrivers.add(estimator);
			}
		}
		
		/*
		 * Nothing to send, return null
		 */
		if (sortedDrivers.isEmpty()) {
			driver = null;
		} 
		
		/*
		 * Sort the drivers
		 */
		else {
			// Every estimator comes from the same estimatorClass, so the first one's comparator
			// ranks them all. Index 0 after sorting is the best.
			Collections.sort(sortedDrivers, sortedDrivers.get(0).getNetworkQualityComparator(destination));
			driver = sortedDrivers.get(0).getNetwork();
		}
		return driver;
	}
	
	private void updateListOfPeers() {
		// This copy is taken before peers is updated, so the difference is computed against the
		// previous state.
		Set<Peer> oldPeers;
		synchronized (peers) {
			oldPeers = new HashSet<Peer>(peers);
		}
		Set<Peer> newPeers = new HashSet<Peer>();
		
		/*
		 * Collect the peers from all the drivers
		 */
		for (NetworkQualityEstimator networkDriver : drivers) {
			if (networkDriver.getNetwork().isStarted()) {
				newPeers.addAll(networkDriver.getNetwork().getPeers());
			}
		}
		
		/*
		 * Keep only visible peers
		 */
		newPeers.removeAll(hiddenPeers);
		
		log("Updating list of peers. (old peers: " + oldPeers.size() + " new peers: " + newPeers.size() + ").");
		
		// Example: old {A,B} and new {B,C} give added {C} and lost {A}.
		Set<Peer> addedPeers = new HashSet<Peer>(newPeers);
		Set<Peer> lostPeers = new HashSet<Peer>(oldPeers);
		addedPeers.removeAll(oldPeers);
		lostPeers.removeAll(newPeers);
		// peers is updated before the events are posted, so listeners calling getPeers see the
		// new set. It stays the same synchronized set.
		synchronized (peers) {
			peers.clear();
			peers.addAll(newPeers);
		}
			
		/*
		 * Notify lost peers
		 */
		for (Peer peer : lostPeers) {
			// Lost peers are notified before added peers.
			sendEvent(new LostPeerEvent(peer));
		}
	
		/*
		 * Notify added peers
		 */
		for (Peer peer : addedPeers) {
			sendEvent(new NewPeerEvent(peer));			
		}	
		
		log("Finished updating list of peers. (added peers: " + addedPeers.size() + " lost peers: " + lostPeers.size() + " total: " + peers.size() + ").");
	}

	private void log(String message) {
		logger.debug("[MultiNetworkDriver " + localPeer.getPeerId() + "] " + message);
	}
	
	private void logNetworkStatus() {
		StringBuilder builder = new StringBuilder();
		builder.append("Status: ");
		for(NetworkQualityEstimator driver : drivers) {
			builder.append(driver.getNetwork().getClass().getName() + "=" + driver.getNetwork().getPeers().size() + "peers," + (driver.getNetwork().isStarted() ? "started" : "stopped") + " ");
		}
		log(builder.toString());
	}
	
	/**
	 * Listener for network events.
	 * The usual semantics is that events are throw only when the network actually
	 * changes in state. So, if two drivers are started and a new peer is reported,
	 * the event is thrown only once.
	 */	
	private class NetworkListener {
		@Subscribe
		public void notifyNetworkStarted(NetworkStartedEvent event) {
			log("Started an internal network.");
			logNetworkStatus();
			
			// Only the first internal start posts NetworkStartedEvent. Later starts only refresh
			// the peer list.
			if (!started) {
				started = true;
				sendEvent(new NetworkStartedEvent());
				
				updateListOfPeers();
			}
			updateListOfPeers();
		}

		@Subscribe
		public void notifyNetworkStopped(NetworkStoppedEvent event) {
			log("Stopped an internal network.");
			logNetworkStatus();
			boolean atLeastOneNetworkStarted = false;
			for (NetworkQualityEstimator driver : drivers) {
				if (driver.getNetwork().isStarted()) {
					atLeastOneNetworkStarted = true;
				}
			}
			
			// The merged network stops only when its last driver stops. peers is cleared first, so
			// the following update finds no old peers and posts no LostPeerEvent.
			if (started && !atLeastOneNetworkStarted) {
				started = false;
				peers.clear();
				sendEvent(new NetworkStoppedEvent());
			}
			
			updateListOfPeers();			
		}
		
		@Subscribe
		public void notifyNewPeer(NewPeerEvent event) {	
			log("NewPeerEvent from internal network: " + event.getPeer());
			logNetworkStatus();
			
			// A peer reported by several drivers is announced once. Hidden peers are never
			// announced.
			if (!peers.contains(event.getPeer()) && !hiddenPeers.contains(event.getPeer())) {
				peers.add(event.getPeer());
				sendEvent(event);
			}
		}
		
		@Subscribe
		public void notifyLostPeer(LostPeerEvent event) {	
			log("LostPeerEvent from internal network: " + event.getPeer());
			logNetworkStatus();
			
			// A peer lost by one driver may still be reachable through another. Recomputing the
			// list posts LostPeerEvent only when no started driver lists the peer.
			updateListOfPeers();
		}		
		
		@Subscribe
		public void notifyMessageReceived(MessageReceivedEvent event) {				
			sendEvent(event);
		}
		
		@Subscribe
		public void deadEvent(DeadEvent event) {			
		}		
	}

}
