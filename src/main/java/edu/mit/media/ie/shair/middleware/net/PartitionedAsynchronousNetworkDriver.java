package edu.mit.media.ie.shair.middleware.net;

import com.google.common.collect.ImmutableList;
import com.google.common.eventbus.AsyncEventBus;
import com.google.common.eventbus.DeadEvent;
import com.google.common.eventbus.Subscribe;

import edu.mit.media.ie.shair.middleware.common.AbstractEventExchanger;
import edu.mit.media.ie.shair.middleware.common.Event;
import edu.mit.media.ie.shair.middleware.common.Peer;
import edu.mit.media.ie.shair.middleware.common.RawMessage;
import edu.mit.media.ie.shair.middleware.event.LostPeerEvent;
import edu.mit.media.ie.shair.middleware.event.MessageReceivedEvent;
import edu.mit.media.ie.shair.middleware.event.MessageSentEvent;
import edu.mit.media.ie.shair.middleware.event.NetworkStartedEvent;
import edu.mit.media.ie.shair.middleware.event.NetworkStoppedEvent;
import edu.mit.media.ie.shair.middleware.event.NewPeerEvent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Decorates a multiplexing NetworkDriver, exposing only a partition of its peers as visible links.
 * It also supports the SmartNetworkCapability, forwarding the suggestions to the decorated driver when it supports them.
 *
 */
public class PartitionedAsynchronousNetworkDriver extends AbstractEventExchanger implements NetworkDriver, SmartNetworkCapability {
	private final Logger logger = LoggerFactory.getLogger(getClass());

	/**
	 * This is the default update interval for the neighbors and connections management.
	 * Zero  means "do not update the neighbors configuration".
	 * Positive values means "update the config each UpdateIntervalMilliseconds
	 * milliseconds".
	 */
	private static final int DEFAULT_UPDATE_INTERVAL_MILLISECONDS = 30*1000; // Default update interval: 30 second
	
	private AtomicBoolean started = new AtomicBoolean(false);

	private int updateIntervalMS = DEFAULT_UPDATE_INTERVAL_MILLISECONDS;

	private static final int DEFAULT_PARTITION_SIZE = 2;
	private int partitionSize = DEFAULT_PARTITION_SIZE;

	private final Peer localPeer;
	private final ScheduledExecutorService executor;
	private NetworkDriver network;
	private CopyOnWriteArrayList<Peer> peers;
	private CopyOnWriteArrayList<Peer> openingPeers;
	private CopyOnWriteArrayList<Peer> visiblePeers;
	private SmartNetworkCapability smart;
	private UpdateLinkJob updateLinkJob;
	private boolean reconfigurationsAllowed;

	/**
	 * Creates an instance of a PartitionedAsynchronousNetworkDriver, decorating an already existing multiplexing NetworkDriver.
	 * If the decorated instance supports the SmartNetworkCapability interface, reconfiguration suggestions are forwarded to it.
	 * @param networkDriver The NetworkDriver to be decorated.
	 * @param executor The ScheduledExecutorService that will be used to schedule all the scheduled tasks, such as 
	 * network structure update. The executor should be used exclusively for this module, in order to decouple the
	 * decorated network provider from everything else. Sharing the executor would make the asynchronous notifications
	 * of network events to the decorated module useless.
	 */
	public PartitionedAsynchronousNetworkDriver(NetworkDriver networkDriver, ScheduledExecutorService executor) {
		this.localPeer = networkDriver.getLocalPeer();
		this.executor = executor;
		peers = new CopyOnWriteArrayList<Peer>();
		openingPeers = new CopyOnWriteArrayList<Peer>();
		visiblePeers = new CopyOnWriteArrayList<Peer>();
		this.network = networkDriver;

		// Events from the decorated driver are delivered on this executor, not on the thread that
		// posted them.
		AsyncEventBus bus = new AsyncEventBus(executor);
		networkDriver.addEventBus(bus);

		NetworkEventHandler networkEventHandler = new NetworkEventHandler();
		bus.register(networkEventHandler);
		if (networkDriver instanceof SmartNetworkCapability) {
			this.smart = (SmartNetworkCapability)networkDriver;
		} else {
			this.smart = null;
		}


		// A driver already started before the bus was registered will not report that start again,
		// so the start handler is called directly to mark this decorator started and launch the
		// update job.
		if (networkDriver.isStarted()) {
			networkEventHandler.networkStartedEvent(new NetworkStartedEvent());
		}
	}
	
	@Override
	public void start() {
		log("start()");
		// Asynchronous. isStarted() turns true only when the decorated driver reports
		// NetworkStartedEvent.
		executor.execute(new Start());
	}

	@Override
	public void stop() {
		log("stop()");
		executor.execute(new Stop());
	}	
	
	@Override
	public boolean isStarted() {
		return started.get();
	}
	
	@Override
	public void suggestStopReconfiguration() {
		// The flag changes at once, so the next update run skips reconfiguration even before the
		// suggestion is forwarded.
		reconfigurationsAllowed = false;
		if (smart != null) {
			executor.execute(new SuggetStopReconfiguration());
		}
	}

	@Override
	public void suggestStartReconfiguration() {
		reconfigurationsAllowed = true;
		if (smart != null) {
			executor.execute(new SuggetStartReconfiguration());
		}
	}

	@Override
	public Collection<Peer> getPeers() {
		// A snapshot copy. Later link changes do not show in it.
		return ImmutableList.copyOf(this.visiblePeers);
	}

	@Override
	public void sendToAll(RawMessage message) {
		log("BROADCAST  ("+message+")");
		// All known peers are passed, and SendToMany narrows them to the visible ones when it
		// runs.
		executor.execute(new SendToMany(this.peers, message));
	}

	@Override
	public void sendToOne(Peer destination, RawMessage message) {
		log("SEND to " + destination  + " (" +  message + ")");
		executor.execute(new SendToOne(destination, message));
	}

	@Override
	public void sendToMany(Collection<Peer> destinations, RawMessage message) {
		log("SEND to " + destinations  + " (" +  message + ")");
		executor.execute(new SendToMany(destinations, message));
	}

	@Override
	public Peer getLocalPeer() {
		return this.localPeer;
	}

	public void setPartitionSize(int partitionSize) {
		// A partition must hold at least one link.
		if (partitionSize < 1) {
			throw new IllegalArgumentException("partitionSize must be positive");
		} else {
			this.partitionSize = partitionSize;
		}
	}

	public int getPartitionSize() {
		return this.partitionSize;
	}


	public void setUpdateInterval(int updateIntervalMS) {
		if (updateIntervalMS < 0) {
			throw new IllegalArgumentException("updateIntervalMS must be positive");
		}
		
		// The update job stops rescheduling itself while the interval is 0, so moving from 0 to a
		// positive value while started must run a new one. A run of the old job still pending is
		// ended, so only one job reschedules itself. The field is set first so the job sees the
		// new interval.
		if (this.updateIntervalMS == 0 && updateIntervalMS > 0 && this.isStarted()) {
			this.updateIntervalMS = updateIntervalMS;
			this.updateLinkJob.terminate();
			this.updateLinkJob = new UpdateLinkJob();
			executor.execute(this.updateLinkJob);
		}
		this.updateIntervalMS = updateIntervalMS;
	}

	public int getUpdateInterval() {
		return updateIntervalMS;
	}

	////////////////////////////////////////////////////////////////////////////
	// PRIVATE METHODS
	////////////////////////////////////////////////////////////////////////////

	/**
	 * Helper method: it returns a hidden link chosen randomly from the pool of hidden links.
	 * @return A Peer object, selected randomly from the hidden peers pool, or null if all the peers are visible.
	 */
	private Peer randomHiddenLink() {
		
		// Hidden means known but neither pending nor visible. Example: peers {A,B,C,D}, opening
		// {B}, visible {A} leaves C or D.
		List<Peer> possiblePeers = new ArrayList<Peer>(peers);
		possiblePeers.removeAll(openingPeers);
		possiblePeers.removeAll(visiblePeers);
		return possiblePeers.isEmpty()? null : possiblePeers.get(  (new Random()).nextInt( possiblePeers.size()  )  );
	}

	/**
	 * Similar in behavior to randomHiddenLink (except that it operates on the visible partial overlay)
	 * @see randomHiddenLink()
	 */
	private Peer randomVisibleLink() {
		List<Peer> possiblePeers = new ArrayList<Peer>(visiblePeers);
		return possiblePeers.isEmpty()? null : possiblePeers.get(  (new Random()).nextInt( possiblePeers.size()  )  );
	}

	/**
	 * Makes an outgoing link to a peer visible---if that peer is in the pool of hidden peers.
	 * Once an outgoing link is visible, the peer can be used like if we had a 1-to-1 link.
	 * @param peer The peer we wish to open a visible link to. The peer is moved from the hidden links pool to the visible links pool only if the peer is accepting a
	 * connection!
	 */
	private void openVisibleLink(Peer peer) {
		if (peer!=null && peers.contains(peer) && ! visiblePeers.contains(peer) ) {
			log("openVisibleLink(): Trying to open a link to " + peer);
			// Marked pending before sending, so randomHiddenLink will not pick this peer again and
			// addMissingLinks counts it.
			openingPeers.add(peer);
			network.sendToOne(peer, new OpenLinkMessage());
		}
	}	

	private void closeVisibleLink(Peer peer) {
		if (peer!=null) {
			log("closeVisibleLink(): Closing a link to " + peer);
			openingPeers.remove(peer);
			// Sent even when the link was only pending, so the remote side drops it too.
			// LostPeerEvent is raised only if the peer was visible, since listeners never saw the
			// others.
			network.sendToOne(peer, new CloseLinkMessage());
			if (visiblePeers.remove(peer)) {
				executor.execute(new SendEvent(new LostPeerEvent(peer)));
			}
		}
	}

	private void handleOpenLink(Peer peer) {
		log("handleOpenLink(): RECEIVED OPEN link request from " + peer + ". Sending confirmation.");
		// Incoming requests are accepted without checking partitionSize. Visible links may exceed
		// it until the update job removes the excess.
		openingPeers.remove(peer);
		if (visiblePeers.addIfAbsent(peer)) {
			executor.execute(new SendEvent(new NewPeerEvent(peer)));				
		}
		// Confirmation is sent even if the peer was already visible, so a repeated request still
		// gets an answer.
		network.sendToOne(peer, new OpenLinkConfirmMessage());
	}

	private void handleOpenLinkConfirm(Peer peer) {
		log("handleOpenLinkConfirm(): CONFIRMED open link from " + peer);
		openingPeers.remove(peer);
		if (visiblePeers.addIfAbsent(peer)) {
			executor.execute(new SendEvent(new NewPeerEvent(peer)));				
		}
	}

	private void handleCloseLink(Peer peer) {
		log("handleCloseLink: RECEIVED CLOSE link request from " + peer);
		openingPeers.remove(peer);
		if (visiblePeers.remove(peer)) {
			executor.execute(new SendEvent(new LostPeerEvent(peer)));
		}
		
	}	
	
	private void removeExcessLinks() {
		log("removeExcessLinks(): Trying to REMOVE " + (visiblePeers.size()-partitionSize) + " excess links.");

		// Each close removes one visible peer, and the list is non-empty while larger than
		// partitionSize (at least 1), so the loop ends.
		while (visiblePeers.size() > partitionSize) {
			closeVisibleLink(randomVisibleLink());
		}
	}

	private void addMissingLinks() {
		// Pending links count against the partition, so no more than partitionSize links are
		// requested while confirmations are outstanding. Example: partitionSize 2, one visible,
		// one opening and five peers gives nothing to add.
		int visibleOpeningPeers = this.visiblePeers.size() + this.openingPeers.size(); // Count pending links
		log("addMissingLinks(): Trying to ADD " + Math.min(this.partitionSize-visibleOpeningPeers,this.peers.size()-visibleOpeningPeers) + " missing links.");
		// Bounded by peers.size() so it stops once every known peer is visible or pending. Each
		// pass moves one hidden peer into openingPeers, so the count rises.
		while (visibleOpeningPeers < this.peers.size() && visibleOpeningPeers < this.partitionSize) {
			openVisibleLink(randomHiddenLink());
			visibleOpeningPeers = this.visiblePeers.size() + this.openingPeers.size(); // Recount pending links
		}
	}

	private void swapRandomLink() {
		Peer oldPeer = randomVisibleLink();
		Peer newPeer = randomHiddenLink();
		if (oldPeer != null && newPeer != null) {
			log("SwapRandomLink(): Trying to SWAP peer " + oldPeer + " with " + newPeer);
			// Closing first keeps the visible count from rising. newPeer was picked while oldPeer
			// was still visible, so it is never the peer just closed.
			closeVisibleLink(oldPeer);
			openVisibleLink(newPeer);
		}
	}

	private void log(String message) {
		logger.debug("[PartitionedNetworkDriver " + localPeer + "] " + message);
	}
	
	
	////////////////////////////////////////////////////////////////////////////
	// PRIVATE CLASS FOR THE PROTOCOL
	////////////////////////////////////////////////////////////////////////////

	private static class OpenLinkMessage extends RawMessage {
		private static final long serialVersionUID = -3057470936648920870L;
	}
	private static class OpenLinkConfirmMessage extends RawMessage {
		private static final long serialVersionUID = 3514233651558884134L;
	}
	private static class CloseLinkMessage extends RawMessage {
		private static final long serialVersionUID = -6823219457897065745L;
	}	

	
	////////////////////////////////////////////////////////////////////////////
	// PRIVATE TASKS RUN ON THE SCHEDULED/ASYNC EXECUTOR
	////////////////////////////////////////////////////////////////////////////
	
	private class SuggetStartReconfiguration implements Runnable {
		@Override
		public void run() {
			if (network.isStarted()) {
				smart.suggestStartReconfiguration();
			}
		}
	}

	private class SuggetStopReconfiguration implements Runnable {
		@Override
		public void run() {
			if (network.isStarted()) {
				smart.suggestStopReconfiguration();
			}
		}
	}

	
	private class Start implements Runnable {
		@Override
		public void run() {
			network.start();
		}
	}

	private class Stop implements Runnable {
		@Override
		public void run() {
			network.stop();
		}
	}

	/**
	 * Handle events from the decorated network.
	 */
	private class NetworkEventHandler {

		/**
		 * This function, once triggered by the underlying network module, marks the network module
		 * as started, updates the status, distributes the NetworkStartedEvent
		 * event to the listeners and starts the periodic link update job.
		 */
		@Subscribe
		public void networkStartedEvent(NetworkStartedEvent event) {
			// compareAndSet makes repeated start events, including the constructor's direct call,
			// create only one UpdateLinkJob per start.
			if (started.compareAndSet(false,  true)) {
				log("networkStartedEvent(): started status change from false to true");
				reconfigurationsAllowed = true;
				executor.execute(new SendEvent(event));
				updateLinkJob = new UpdateLinkJob(); 
				executor.execute(updateLinkJob);
			} else {
				log("networkStartedEvent(): WARNING started status is already true");
			}
		}

		@Subscribe
		public void networkStoppedEvent(NetworkStoppedEvent event) {
			if (started.compareAndSet(true,  false)) {
				log("networkStoppedEvent(): WARNING started status from true to false");
				// Ends the rescheduling chain. A run already scheduled still fires but does
				// nothing.
				updateLinkJob.terminate();
				updateLinkJob = null;
				// All link state is dropped. After a restart, peers are learned again through
				// NewPeerEvent.
				peers.clear();
				visiblePeers.clear();
				openingPeers.clear();
				executor.execute(new SendEvent(event));
			} else {
				log("networkStoppedEvent(): WARNING started status is already false");
			}
		}

		/**
		 * The underlying network module has just made a new peer available (which is NOT OTHERWISE VISIBLE to us. It is possible, but not necessary, that we begin an incoming connection.
		 */
		@Subscribe
		public void newPeerEvent(NewPeerEvent event) {
			// The peer is recorded even while stopped. Links are opened only once started.
			peers.addIfAbsent(event.getPeer());
			if (started.get()) {
				if (visiblePeers.size()+openingPeers.size() < peers.size() && visiblePeers.size()+openingPeers.size() < partitionSize ) {
					addMissingLinks();
				}
			}
		}

		/**
		 * The underlying network module has informed us that it would not keep the peers in the pool anymore.
		 * If the peer was not HIDDEN, then we must remove the link to the previously visible peer.
		 */
		@Subscribe
		public void lostPeerEvent(LostPeerEvent event) {
			// Unknown peers are ignored. The loss is forwarded only for visible peers, the only
			// ones listeners were told about.
			if (peers.remove(event.getPeer())) { // If we actually had this peer as a peer, otherwise ignore
				openingPeers.remove(event.getPeer());
				if ( visiblePeers.remove(event.getPeer()) ) { // If the peer was actually visible (not hidden), we need to propagate the event
					executor.execute(new SendEvent(event));
					if (started.get() && (visiblePeers.size()+openingPeers.size()) < peers.size() && (visiblePeers.size()+openingPeers.size()) < partitionSize ) {
						addMissingLinks();
					}
				}
			}
		}
		
		@Subscribe
		public void messageReceivedEvent(MessageReceivedEvent event) {
			PartitionedAsynchronousNetworkDriver.this.log("Received message event: " + event);

			// Handle signaling and handshake messages
			if (event.getMessage() instanceof OpenLinkMessage) {
				handleOpenLink(event.getSender());
			} else if (event.getMessage() instanceof OpenLinkConfirmMessage) {
				handleOpenLinkConfirm(event.getSender());
			} else if (event.getMessage() instanceof CloseLinkMessage) {
				handleCloseLink(event.getSender());
			} else {
				// A message from a peer being opened makes it visible; messages from hidden peers are ignored
				if (openingPeers.contains(event.getSender())) {
					openingPeers.remove(event.getSender());						
					if (visiblePeers.addIfAbsent(event.getSender())) {
						executor.execute(new SendEvent(new NewPeerEvent(event.getSender())));
					}
				}
				// Messages from hidden peers are dropped.
				if (visiblePeers.contains(event.getSender())) {
					executor.execute(new SendEvent(event));
				}
			}
		}
		
		/**
		 * Catches all the other events from the network interface: MessageSentEvents are forwarded
		 * to the listeners, all the others are dropped.
		 */
		@Subscribe
		public void otherEvents(DeadEvent event) {
			// DeadEvent wraps events with no subscriber here. Only MessageSentEvent is passed on.
			if (event.getEvent() instanceof MessageSentEvent) {
				executor.execute(new SendEvent((Event) event.getEvent()));
			} else {
				// Deleting other events from the network
				log("Unexpected event from the network: " + event.getEvent());
			}			
		}

	}
	


	/**
	 * Schedulable and executable class that periodically updates the visible links:
	 * it adds missing links, drops excess links or swaps a random link.
	 */
	private class UpdateLinkJob implements Runnable {

		private boolean terminated = false;

		@Override
		public void run() {
			if ( !terminated && started.get() && updateIntervalMS != 0 ) {
				// Schedule a new job after the update interval
				executor.schedule(this, updateIntervalMS, TimeUnit.MILLISECONDS); 
				if (!reconfigurationsAllowed) {
					logger.debug("UpdateLinkJob: Reconfigurations not allowed right now.");
				} else {

					logger.debug("UpdateLinkJob: STATUS visiblePeers="+visiblePeers.size()+" openingPeers="+openingPeers.size()+" totalPeers="+peers.size());
					// If necessary, add missing links.
					int numberOfVisibleOpeningPeers = visiblePeers.size() + openingPeers.size();
					// At most one action per run, in priority order: fill missing links, then trim
					// excess, then swap one link.
					if (  numberOfVisibleOpeningPeers < peers.size() && numberOfVisibleOpeningPeers < partitionSize) {
						addMissingLinks();
					} else if (visiblePeers.size() > partitionSize) { // If necessary, drop excessive links.
						removeExcessLinks();
					} else if (numberOfVisibleOpeningPeers < peers.size() && visiblePeers.size() > 0 && numberOfVisibleOpeningPeers<peers.size()) { // If necessary, rearrange the overlay.
						swapRandomLink();
					}
				}
			}
		}

		private void terminate() {
			this.terminated = true;
		}
	}

	/**
	 * Executable class that sends a message to those of the destinations that are currently visible.
	 */
	private class SendToMany implements Runnable {

		private final Collection<Peer> destinations;
		private final RawMessage message;

		SendToMany(Collection<Peer> destinations, RawMessage message) {
			this.destinations = destinations;
			this.message = message;
		}

		@Override
		public void run() {
			// Filtering happens when the task runs, not when the send was requested. The HashSet
			// also merges duplicate destinations.
			Set<Peer> filteredDestinations = new HashSet<Peer> (destinations);
			for(Peer peer: destinations) {
				if (!visiblePeers.contains(peer)) {
					filteredDestinations.remove(peer);
				}
			}
			network.sendToMany(filteredDestinations, message);				
		}
	}

	private class SendToOne implements Runnable {

		private final Peer destination;
		private final RawMessage message;

		SendToOne(Peer destination, RawMessage message) {
			this.destination = destination;
			this.message = message;
		}

		@Override
		public void run() {
			// A destination that is not visible when the task runs is dropped silently.
			if (visiblePeers.contains(destination)) {
				network.sendToOne(destination, message);
			}
		}
	}

	private class SendEvent implements Runnable {

		private Event event;

		SendEvent(Event event) {
			this.event = event;
		}

		@Override
		public void run() {
			sendEvent(event);
		}
	}

}
