/*
 * Wraps a synchronous NetworkDriver so calls return at once: start, stop, sends and
 * reconfiguration suggestions are queued as Runnables on one executor thread that calls the
 * wrapped driver. The wrapped driver's events come back through an AsyncEventBus on that same
 * executor. A handler keeps a local started flag and peer list up to date from them, and re-posts
 * through sendEvent only the events that change that state, plus message events. Repeated start,
 * stop, new-peer or lost-peer reports are thus dropped. isStarted and getPeers read the local
 * copies, so they can lag behind commands still in the queue.
 */
package edu.mit.media.ie.shair.middleware.net;

import com.google.common.collect.ImmutableList;
import com.google.common.eventbus.AsyncEventBus;
import com.google.common.eventbus.DeadEvent;
import com.google.common.eventbus.Subscribe;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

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

import java.util.Collection;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;

/**
 * This class provides an asynchronous access to a synchronous NetworkDriver
 * in a purely PASSIVE way, that is, not affecting Events. If such implementation
 * is provided, it is at the discretion of the original NetworkDriver.
 *
 */
public class AsynchronousNetworkDriver extends AbstractEventExchanger implements NetworkDriver, SmartNetworkCapability{
	private final Peer localPeer;
	/**
	 * Set from the wrapped driver at construction, then changed only by its started and stopped
	 * events.
	 */
	private AtomicBoolean started;
	private ExecutorService executor;
	/**
	 * Peers reported new and not since lost. Copy-on-write lets getPeers snapshot it from any
	 * thread while the executor thread changes it.
	 */
	private CopyOnWriteArrayList<Peer> peers;
	private NetworkDriver network;
	/**
	 * Same object as network when it also offers reconfiguration suggestions, otherwise null,
	 * which makes the suggest methods do nothing.
	 */
	private SmartNetworkCapability smart;
	
	public AsynchronousNetworkDriver(NetworkDriver netcap){
		this.localPeer = netcap.getLocalPeer();
		this.started = new AtomicBoolean(netcap.isStarted());
		// One thread runs every command and every forwarded event, so they reach the wrapped
		// driver and listeners in submission order. It is a daemon thread, as nothing shuts it
		// down: it does not keep the JVM alive.
		this.executor = Executors.newSingleThreadExecutor(new ThreadFactoryBuilder().setDaemon(true).build());
		this.peers = new CopyOnWriteArrayList<Peer>();
		this.network = netcap;
		// The driver's events are dispatched on the single executor, so handling them is
		// interleaved in order with queued commands.
		AsyncEventBus asyncEventBus = new AsyncEventBus(this.executor);
		netcap.addEventBus(asyncEventBus);
		NetworkEventHandler netHandler = new NetworkEventHandler();
		asyncEventBus.register(netHandler);
		if (netcap instanceof SmartNetworkCapability)
			this.smart = (SmartNetworkCapability) netcap;
		else
			this.smart = null; // redundant, but expresses the intention
	}
	
	/* (non-Javadoc)
	 * @see edu.mit.media.ie.shair.middleware.net.NetworkDriver#start()
	 */
	@Override
	public void start() {
		// Returns before the driver starts; isStarted becomes true only once the resulting
		// NetworkStartedEvent is handled.
		this.executor.execute(new Start());
	}

	/* (non-Javadoc)
	 * @see edu.mit.media.ie.shair.middleware.net.NetworkDriver#stop()
	 */
	@Override
	public void stop() {
		this.executor.execute(new Stop());
	}

	/* (non-Javadoc)
	 * @see edu.mit.media.ie.shair.middleware.net.NetworkDriver#isStarted()
	 */
	@Override
	public boolean isStarted() {
		return this.started.get();
	}
	
	/* (non-Javadoc)
	 * @see edu.mit.media.ie.shair.middleware.net.SmartNetworkCapability#suggestStopReconfiguration()
	 */
	@Override
	public void suggestStopReconfiguration() {
		// Without the smart capability the call is dropped rather than queued.
		if (this.smart != null)
			this.executor.execute(new SuggetStopReconfiguration());
	}

	/* (non-Javadoc)
	 * @see edu.mit.media.ie.shair.middleware.net.SmartNetworkCapability#suggestStartReconfiguration()
	 */
	@Override
	public void suggestStartReconfiguration() {
		if (this.smart != null)
			this.executor.execute(new SuggetStartReconfiguration());
	}

	/* (non-Javadoc)
	 * @see edu.mit.media.ie.shair.middleware.net.NetworkDriver#getPeers()
	 */
	@Override
	public Collection<Peer> getPeers() {
		// A copy, so later peer changes do not alter what the caller holds.
		return ImmutableList.copyOf(this.peers);
	}

	/* (non-Javadoc)
	 * @see edu.mit.media.ie.shair.middleware.net.NetworkDriver#sendToAll(edu.mit.media.ie.shair.middleware.common.RawMessage)
	 */
	@Override
	public void sendToAll(RawMessage message) {
		this.executor.execute(new SendToAll(message));
	}

	/* (non-Javadoc)
	 * @see edu.mit.media.ie.shair.middleware.net.NetworkDriver#sendToOne(edu.mit.media.ie.shair.middleware.common.Peer, edu.mit.media.ie.shair.middleware.common.RawMessage)
	 */
	@Override
	public void sendToOne(Peer destination, RawMessage message) {
		this.executor.execute(new SendToOne(destination, message));
	}

	@Override
	public void sendToMany(Collection<Peer> destinations, RawMessage message) {
		// The destinations collection is stored as given, so changes made to it before the task
		// runs reach the wrapped driver.
		this.executor.execute(new SendToMany(destinations, message));
		
	}

	/* (non-Javadoc)
	 * @see edu.mit.media.ie.shair.middleware.net.NetworkDriver#getLocalPeer()
	 */
	@Override
	public Peer getLocalPeer() {
		return this.localPeer;
	}

	private class Start implements Runnable{
		@Override
		public void run() {
			AsynchronousNetworkDriver.this.network.start();
		}
	}
	
	private class Stop implements Runnable{
		@Override
		public void run() {
			AsynchronousNetworkDriver.this.network.stop();
		}	
	}
	
	private class SuggetStopReconfiguration implements Runnable{
		@Override
		public void run() {
			// Checked when the task runs, not when it was queued, since a queued stop may have run
			// in between; a stopped driver gets no suggestion.
			if (AsynchronousNetworkDriver.this.network.isStarted())
				AsynchronousNetworkDriver.this.smart.suggestStopReconfiguration();
		}
	}
	
	private class SuggetStartReconfiguration implements Runnable{
		@Override
		public void run() {
			// Same run-time check as for the stop suggestion.
			if (AsynchronousNetworkDriver.this.network.isStarted())
				AsynchronousNetworkDriver.this.smart.suggestStartReconfiguration();
		}
	}
	
	private class SendEvent implements Runnable{
		private Event event;
		SendEvent(Event event){
			this.event = event;
		}
		@Override
		public void run() {
			// Runs on the executor, so listeners of this exchanger get events on that one thread
			// in the order the handler queued them.
			AsynchronousNetworkDriver.this.sendEvent(event);
		}
	}
	
	private class SendToAll implements Runnable{
		private final RawMessage message;
		SendToAll(RawMessage message){
			this.message = message;
		}
		@Override
		public void run() {
			AsynchronousNetworkDriver.this.network.sendToAll(message);
		}
	}
	
	private class SendToOne implements Runnable{
		private final Peer destination;
		private final RawMessage message;
		SendToOne(Peer destination, RawMessage message){
			this.destination = destination;
			this.message = message;
		}
		@Override
		public void run() {
			AsynchronousNetworkDriver.this.network.sendToOne(destination, message);
		}
	}
	
	private class SendToMany implements Runnable{
		private final Collection<Peer> destinations;
		private final RawMessage message;
		SendToMany(Collection<Peer> destinations, RawMessage message){
			this.destinations = destinations;
			this.message = message;
		}
		@Override
		public void run() {
			AsynchronousNetworkDriver.this.network.sendToMany(destinations, message);
		}
	}
	
	private class NetworkEventHandler{
		
		@Subscribe
		public void networkStartedEvent(NetworkStartedEvent event){
			// compareAndSet forwards only a real change: two NetworkStartedEvents in a row forward
			// only the first.
			if (AsynchronousNetworkDriver.this.started.compareAndSet(false, true))
				AsynchronousNetworkDriver.this.executor.execute(new SendEvent(event));		
		}
		
		@Subscribe
		public void networkStoppedEvent(NetworkStoppedEvent event){
			// Peers are cleared before the stop event is queued, so a listener reacting to it
			// already finds getPeers empty.
			if (AsynchronousNetworkDriver.this.started.compareAndSet(true, false)){
				AsynchronousNetworkDriver.this.peers.clear();
				AsynchronousNetworkDriver.this.executor.execute(new SendEvent(event));		
			}
		}
		
		@Subscribe
		public void newPeerEvent(NewPeerEvent event){
			// addIfAbsent returns false for a peer already listed, so a repeated NewPeerEvent is
			// not forwarded.
			if (AsynchronousNetworkDriver.this.peers.addIfAbsent(event.getPeer()))
				AsynchronousNetworkDriver.this.executor.execute(new SendEvent(event));		
		}
		
		@Subscribe
		public void lostPeerEvent(LostPeerEvent event){
			// Only a listed peer yields a forwarded LostPeerEvent; loss reports arriving after a
			// stop cleared the list are dropped.
			if (AsynchronousNetworkDriver.this.peers.remove(event.getPeer()))
				AsynchronousNetworkDriver.this.executor.execute(new SendEvent(event));		
		}
		
		@Subscribe
		public void otherEvents(DeadEvent event){
			// Event types with no handler above arrive wrapped in DeadEvent; message received and
			// sent events are unwrapped and forwarded, anything else is only logged.
			if (event.getEvent() instanceof MessageReceivedEvent || event.getEvent() instanceof MessageSentEvent)
				AsynchronousNetworkDriver.this.executor.execute(new SendEvent((Event) event.getEvent()));
			else
				Logger.getLogger(AsynchronousNetworkDriver.class).warn("Unexpected event from the network: "+event.getEvent());
		}
	}
	
}
