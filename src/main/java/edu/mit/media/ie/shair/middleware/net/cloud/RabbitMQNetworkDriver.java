/*
 * Uses a RabbitMQ broker as a peer network for the local peer. Each peer owns an auto-delete queue
 * bound on a direct exchange, named from the network tag, under its own peer id and under a shared
 * broadcast key. start() launches two self-rescheduling jobs on the executor: one reconnects while
 * disconnected, the other pings quiet peers and drops silent ones. Peers find each other by
 * exchanging AdvertiseMessage request/reply pairs, which bind the sender's queue to a Peer and
 * raise NewPeerEvent. Payloads travel wrapped in MetaMessage and are accepted only from a peer
 * bound to the queue named inside them.
 */
package edu.mit.media.ie.shair.middleware.net.cloud;

import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.Consumer;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Envelope;

import edu.mit.media.ie.shair.middleware.common.AbstractEventExchanger;
import edu.mit.media.ie.shair.middleware.common.Peer;
import edu.mit.media.ie.shair.middleware.common.RawMessage;
import edu.mit.media.ie.shair.middleware.common.SerializationUtils;
import edu.mit.media.ie.shair.middleware.event.LostPeerEvent;
import edu.mit.media.ie.shair.middleware.event.MessageReceivedEvent;
import edu.mit.media.ie.shair.middleware.event.MessageSentEvent;
import edu.mit.media.ie.shair.middleware.event.NetworkStartedEvent;
import edu.mit.media.ie.shair.middleware.event.NetworkStoppedEvent;
import edu.mit.media.ie.shair.middleware.event.NewPeerEvent;
import edu.mit.media.ie.shair.middleware.net.NetworkDriver;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RabbitMQNetworkDriver extends AbstractEventExchanger implements
		NetworkDriver {

	/**
	 * Routing key for broadcasts; connect() binds every local queue under it as well as under the
	 * peer id, so one publish reaches every queue on the exchange, the sender's own included.
	 */
	private static final String BROADCAST = "broadcast";

	/**
	 * A peer silent longer than this gets a ping advertise, and one silent longer than twice this
	 * (60000 ms) is unbound.
	 */
	public static final int DEFAULT_PEER_TIMEOUT_INTERVAL_MILLISECONDS = 30000;

	/**
	 * Delay between ConnectionJob runs; 0 means no automatic reconnection.
	 */
	public static final int DEFAULT_RECONNECTION_INTERVAL_MILLISECONDS = 5000;

	private final Logger logger = LoggerFactory.getLogger(this.getClass());

	// Communication

	private AtomicBoolean started;
	/**
	 * Both jobs reschedule themselves on this executor until terminated.
	 */
	private final ScheduledExecutorService executor;
	/**
	 * Null until start() and again after stop(); also null while the reconnection interval is 0.
	 */
	private ConnectionJob connectionJob;
	private PeerTimeoutJob peerTimeoutJob;

	/**
	 * Both intervals are read by the jobs on every reschedule, so changes apply from the next run.
	 */
	private int reconnectionIntervalMS = DEFAULT_RECONNECTION_INTERVAL_MILLISECONDS;
	private int peerTimeoutIntervalMS = DEFAULT_PEER_TIMEOUT_INTERVAL_MILLISECONDS;

	// ShAir Network

	private final Peer localPeer;

	// Peer Sharing

	private final BiMap<String, Peer> queueNamesToPeers;
	/**
	 * Paired with the bidirectional map above (queue name to peer). Holds the time in ms of the
	 * last advertise or accepted meta message per peer; PeerTimeoutJob reads it outside the driver
	 * lock, hence the synchronized map.
	 */
	private final Map<Peer, Long> lastActivity;

	/**
	 * Rebuilt on every connect as peer id plus current millis, e.g. peer "a" at 1234 gives
	 * "a_1234", so each connection announces a new queue.
	 */
	private String localQueue;

	// Cloud connection

	private Channel channel;
	/**
	 * Created per connection, bound to that connection's channel.
	 */
	private Consumer consumer;
	private Connection connection;

	private String host;
	private int port;
	private String networkTag;
	/**
	 * Set in connect() as tag plus "-ShAir", e.g. "lab" gives "lab-ShAir"; only peers using the
	 * same tag share an exchange.
	 */
	private String dataExchangeName;

	/**
	 * Only stores settings; nothing touches the broker until start() runs the ConnectionJob or
	 * connect() is called.
	 */
	public RabbitMQNetworkDriver(final Peer localPeer, final String host,
			final int port, final String networkTag,
			final ScheduledExecutorService executor) {

		this.localPeer = localPeer;
		this.port = port;
		this.host = host;
		started = new AtomicBoolean(false);
		this.executor = executor;
		this.networkTag = networkTag;
		queueNamesToPeers = HashBiMap.create();
		lastActivity = Collections.synchronizedMap(new HashMap<Peer, Long>());

		// Logged at debug level through log().
		log("INIT " + host + ":" + port + " using network tag: " + networkTag);

	}

	@Override
	public synchronized Collection<Peer> getPeers() {
		// Returns a copy, so callers (and PeerTimeoutJob) may iterate while bindings change.
		checkIsStarted();
		return new HashSet<Peer>(queueNamesToPeers.values());
	}

	@Override
	public Peer getLocalPeer() {
		return localPeer;
	}

	@Override
	public void start() {

		// The atomic flip makes a second start() fail instead of launching duplicate jobs.
		if (!started.compareAndSet(false, true)) {
			throw new IllegalStateException("Network driver already started");
		}

		sendEvent(new NetworkStartedEvent());

		peerTimeoutJob = new PeerTimeoutJob();

		// With an interval of 0 no ConnectionJob exists, so the caller must call connect() itself.
		if (reconnectionIntervalMS > 0) {
			connectionJob = new ConnectionJob();
			executor.submit(connectionJob);
		}

		// The timeout job always runs; it does nothing while disconnected.
		executor.submit(peerTimeoutJob);
	}

	@Override
	public synchronized void stop() {

		// Runs before the started flag is cleared because disconnect() throws when the driver is
		// not started.
		if (isConnected()) {
			disconnect();
		} else if (connection != null) {
			// a connection left open by a failed set-up or a closed channel
			connection.abort();
		}

		// A stop() on a stopped driver throws here, after any leftover connection has been
		// aborted.
		if (!started.compareAndSet(true, false)) {
			throw new IllegalStateException("Network driver already stopped");
		}

		// terminate() only sets a flag; the already scheduled run still fires once, sees it and
		// does not reschedule.
		if (connectionJob != null) {
			connectionJob.terminate();
		}
		peerTimeoutJob.terminate();

		connectionJob = null;
		peerTimeoutJob = null;

		sendEvent(new NetworkStoppedEvent());
	}

	@Override
	public boolean isStarted() {
		return started.get();
	}

	/*
	 * Cloud connection
	 */

	public synchronized void connect() throws IOException {

		// Throws IllegalStateException when not started.
		checkIsStarted();

		log("Trying CONNECT to " + host + ":" + port);

		// A live connection is closed first, which also reports its peers lost.
		if (isConnected()) {
			log("CONNECT WARNING. Client already connected. Disconnecting...");
			disconnect();
		}

		// peers of an earlier connection are reported lost before it is replaced
		for (String queue : new HashSet<String>(queueNamesToPeers.keySet())) {
			unbind(queue);
		}
		// Entries unbound above are already gone; clearing covers anything left in either map.
		queueNamesToPeers.clear();
		lastActivity.clear();

		dataExchangeName = networkTag + "-ShAir";
		// A fresh queue name means peers still bound to the old one are replaced once they see the
		// new advertise.
		localQueue = localPeer.getPeerId() + "_" + System.currentTimeMillis();

		log("LOCAL QUEUE is: " + localQueue);

		ConnectionFactory factory = new ConnectionFactory();
		factory.setHost(host);
		factory.setPort(port);

		if (connection != null) {
			// a connection left open by a failed set-up or a closed channel is closed first
			connection.abort();
		}
		connection = factory.newConnection();
		channel = connection.createChannel();
		// A direct exchange routes by exact key, so a publish keyed by a peer id reaches only that
		// peer's queue.
		channel.exchangeDeclare(dataExchangeName, "direct");
		// Non-durable, non-exclusive and auto-delete, so the broker drops the queue once its
		// consumer goes away.
		channel.queueDeclare(localQueue, false, false, true, null);
		channel.basicQos(0, 1, false);

		channel.queueBind(localQueue, dataExchangeName, localPeer.getPeerId());
		channel.queueBind(localQueue, dataExchangeName, BROADCAST);

		consumer = new LocalConsumer(channel);
		// Auto-acknowledge: deliveries count as handled as soon as they reach LocalConsumer.
		channel.basicConsume(localQueue, true, consumer);

		log("CONNECTION almost completed. Sending an advertise message to all the peers.");

		// Broadcast request; every peer receiving it binds this queue and answers with a direct
		// reply.
		rawSendToAll(new AdvertiseMessage(localPeer.getPeerId(), localQueue,
				false));

		if (isConnected()) {
			log("CONNECT successful");
		} else {
			log("CONNECT fail");
		}
	}

	public synchronized boolean isConnected() {
		// Requires started as well as open channel and connection, so it is false after stop()
		// even if the socket is still open.
		return started.get() && channel != null && connection != null
				&& channel.isOpen() && connection.isOpen();
	}

	public synchronized void disconnect() {
		// Close failures are ignored so bindings are still cleared and each bound peer gets a
		// LostPeerEvent.
		checkIsStarted();

		log("Trying DISCONNECT");

		if (isConnected()) {
			logger.warn("DISCONNECTING");
			try {
				channel.close();
			} catch (IOException e) {
				// DO NOTHING
			}
			try {
				connection.close();
			} catch (IOException e) {
				// DO NOTHING
			}

			for (String queue : new HashSet<String>(queueNamesToPeers.keySet())) {
				unbind(queue);
			}
			queueNamesToPeers.clear();
			lastActivity.clear();

			if (isConnected()) {
				log("DISCONNECT fail");
			} else {
				log("DISCONNECT success");
			}

		} else {
			log("Client already disconnected");
		}

	}

	/*
	 * Send commands
	 */

	@Override
	public synchronized void sendToOne(Peer destination, RawMessage message) {
		// Destinations not in the peer map are dropped silently with no event; for known peers the
		// event follows the send attempt even if the publish failed, since rawSendToOne only logs
		// the IOException.
		checkIsStarted();

		if (!isConnected()) {
			log("NOT Sending a message to "
					+ destination
					+ " (Message: "
					+ message
					+ "): Network not connected!");
		} else {
			if (queueNamesToPeers.values().contains(destination)) {
				rawSendToOne(destination, message);
				sendEvent(new MessageSentEvent(destination, message));
			}
		}
	}

	/**
	 * Publishes with the destination's peer id as routing key. Objects that are not protocol
	 * messages are wrapped in a MetaMessage with the local id and queue, which the receiver checks
	 * against its bindings.
	 */
	private synchronized void rawSendToOne(Peer destination, Object message) {
		if (!isConnected()) {
			log("NOT Sending a message to "
					+ destination
					+ " (Message: "
					+ message
					+ "): Network not connected!");
		} else {

			log("Sending a message to " + destination + " (Message: " + message
					+ ")");

			if (destination.equals(localPeer)) {

				log("Cannot send a message to self");

			} else {

				byte[] data;
				// Protocol messages are already self-describing and go out unwrapped.
				if (message instanceof MetaMessage
						|| message instanceof AdvertiseMessage) {
					data = SerializationUtils.objectToByteArray(message);
				} else {
					data = SerializationUtils.objectToByteArray(new MetaMessage(
							localPeer.getPeerId(), message, localQueue));
				}

				try {

					channel.basicPublish(dataExchangeName,
							destination.getPeerId(), null, data);

					log("Message to " + destination + " (Message: " + message
							+ ") has been sent.");

				} catch (IOException e) {
					log("Message to "
							+ destination
							+ " (Message: "
							+ message
							+ ") has NOT been sent: "
							+ e.getMessage());
				}

			}
		}
	}

	@Override
	public synchronized void sendToMany(Collection<Peer> destinations,
			RawMessage message) {
		checkIsStarted();

		if (!isConnected()) {
			log("NOT Sending a message to " + destinations + " (Message: "
					+ message + "): Network not connected!");
		} else {

			// Works on a copy so the caller's collection is left untouched; unknown peers are
			// removed from it.
			final Set<Peer> existingDestinations = new HashSet<>(destinations);
			Iterator<Peer> i = existingDestinations.iterator();
			while (i.hasNext()) {
				Peer peer = i.next();
				if (!queueNamesToPeers.values().contains(peer)) {
					i.remove();
				}
			}
			if (!existingDestinations.isEmpty()) {
				// Unlike sendToOne, the event is raised before publishing, with only the peers
				// that were kept.
				sendEvent(new MessageSentEvent(existingDestinations, message));
				for (Peer peer : existingDestinations) {
					rawSendToOne(peer, message);
				}
			}
		}
	}

	@Override
	public void sendToAll(RawMessage message) {
		checkIsStarted();

		// Not synchronized itself; the helpers it calls take the driver lock.
		if (!isConnected()) {

			log("NOT Sending a broadcast message (Message: " + message
					+ "): Network not connected!");

		} else if (!queueNamesToPeers.isEmpty()) {
			// One publish on the broadcast key reaches every bound peer; with no peers nothing is
			// sent and no event is raised.
			rawSendToAll(message);
			sendEvent(new MessageSentEvent(getPeers(), message));
		}
	}

	private synchronized void rawSendToAll(Object message) {

		if (!isConnected()) {

			log("NOT Sending a broadcast message (Message: " + message
					+ "): Network not connected!");

		} else {

			log("Sending a broadcast message (Message: " + message + ")");

			byte[] data;
			if (message instanceof MetaMessage
					|| message instanceof AdvertiseMessage) {
				data = SerializationUtils.objectToByteArray(message);
			} else {
				data = SerializationUtils.objectToByteArray(new MetaMessage(
						localPeer.getPeerId(), message, localQueue));
			}

			try {
				channel.basicPublish(dataExchangeName, BROADCAST, null, data);
				log("Broadcast Message (Message: " + message
						+ ") has been sent.");
			} catch (IOException e) {
				log("Broadcast Message (Message: " + message
						+ ") has NOT been sent: " + e.getMessage());
			}

		}
	}

	/*
	 * =========== Private Utility Methods ============
	 */

	private void checkIsStarted() {
		// Guards public operations that rely on the executor jobs and connection state.
		if (!isStarted()) {
			throw new IllegalStateException("Network not started!");
		}
	}

	/**
	 * Tells if the given peer is already associated to the given queue, using
	 * the bidirectional map.
	 * 
	 * @param peerBound
	 * @param queueBound
	 * @return true if the peer is not the local peer and is bound to the queue
	 */
	private synchronized boolean isBound(Peer peerBound, String queueBound) {

		// Both directions must agree: a peer bound to q1 sending a message that names q2 is not
		// bound.
		String existingQueueForThePeer = queueNamesToPeers.inverse()
				.get(peerBound);
		Peer existingPeerForTheQueue = queueNamesToPeers
				.get(queueBound);

		return !peerBound.equals(localPeer)
				&& queueBound.equals(existingQueueForThePeer)
				&& peerBound.equals(existingPeerForTheQueue);

	}

	/**
	 * Binds the specified queue to the specified Peer.<br>
	 * An existing queue of the peer is unbound first; a different peer already
	 * bound to the queue is replaced and reported in the log.<br>
	 * Binding the local peer is refused and logged.
	 * 
	 * @param peerToBind
	 * @param queueToBind
	 */
	private synchronized void bind(Peer peerToBind, String queueToBind) {

		// Example: peer B bound to q1 advertises q2; q1 is unbound (LostPeerEvent), then q2 is put
		// and NewPeerEvent sent. If q2 already belonged to peer C, forcePut returns C, which is
		// only logged, and no NewPeerEvent is raised for B.
		String existingQueueForThePeerToUnbind = queueNamesToPeers.inverse()
				.get(peerToBind);
		Peer existingPeerForTheQueueToUnbind = queueNamesToPeers
				.get(queueToBind);

		if (queueToBind.equals(existingQueueForThePeerToUnbind)
				&& peerToBind.equals(existingPeerForTheQueueToUnbind)) {
			// queue and peer already bound
		} else if (peerToBind.equals(localPeer)) {
			log("Fatal: cannot bind myself!");
		} else {

			if (existingQueueForThePeerToUnbind != null
					&& !existingQueueForThePeerToUnbind.equals(queueToBind)) {
				log("Receive BIND for the peer " + peerToBind + " on queue "
						+ queueToBind + " but it already exists on queue "
						+ existingQueueForThePeerToUnbind
						+ ". Removing existing queue.");
				unbind(existingQueueForThePeerToUnbind);
			}

			log("Received BIND message for peer " + peerToBind + " on queue "
					+ queueToBind);
			Peer oldPeer = queueNamesToPeers.forcePut(queueToBind, peerToBind);

			if (oldPeer != null) {
				log("Fatal: existing peer " + oldPeer
						+ " was already bound on queue " + queueToBind + " !");
			} else {
				log("BIND completed. Reporting NewPeerEvent " + peerToBind
						+ " to the middleware.");
				sendEvent(new NewPeerEvent(peerToBind));
			}
		}
	}

	/**
	 * Unbinds all the binds associated to the specified queue.
	 * 
	 * @param queueToUnbind
	 */
	private synchronized void unbind(String queueToUnbind) {
		log("Received UNBIND message for queue " + queueToUnbind);

		// For an unknown queue the peer is null and removing a null key from the HashMap-backed
		// map changes nothing.
		Peer peerToUnbind = queueNamesToPeers.remove(queueToUnbind);
		lastActivity.remove(peerToUnbind);

		if (peerToUnbind == null) {
			log("Unable to unbind " + queueToUnbind + ": unknown queue");
		} else {
			log("UNBIND completed. " + peerToUnbind
					+ " successfully unbound from queue " + queueToUnbind
					+ ". Reporting disconnection to the middleware.");
			sendEvent(new LostPeerEvent(peerToUnbind));
		}
	}

	/**
	 * Private handle for the advertise message
	 * 
	 * @param sender
	 * @param senderQueue
	 * @param isReply
	 */
	private synchronized void handleAdvertiseMessage(Peer sender,
			String senderQueue, boolean isReply) {

		// Own advertises come back through the broadcast binding and are ignored here.
		if (!sender.equals(localPeer)) {

			if (isReply) {
				log("ADVERTISING REPLY from " + sender + " queue: "
						+ senderQueue);
			} else {
				log("ADVERTISING REQUEST from " + sender + " queue: "
						+ senderQueue);
			}

			bind(sender, senderQueue);

			// Counts as activity, so a reply to a ping resets the timeout.
			lastActivity.put(sender, System.currentTimeMillis());

			// Only requests are answered, so two peers exchange one request and one reply instead
			// of looping.
			if (!isReply) {

				log("SENDING ADVERTISING to peer " + sender
						+ " regarding local queue: " + localQueue);
				rawSendToOne(sender, new AdvertiseMessage(
						localPeer.getPeerId(), localQueue, true));
			}
		}
	}

	private synchronized void handleMetaMessage(
			final Peer sender,
			final String senderQueue,
			final RawMessage message) {

		// Own broadcasts arrive on the local queue too and are skipped.
		if (!sender.equals(localPeer)) {
			if (!isBound(sender, senderQueue)) {

				log("METAMESSAGE " + message + " from unknown binding: "
						+ sender + " on queue " + senderQueue
						+ ". Message ignored.");

			} else {

				log("METAMESSAGE " + message + " from: " + sender
						+ " on queue " + senderQueue
						+ " accepted. Reporting to middleware.");

				// Only accepted messages refresh activity; messages from unknown bindings do not
				// keep a peer alive.
				lastActivity.put(sender, System.currentTimeMillis());
				sendEvent(new MessageReceivedEvent(sender, message));

			}
		}
	}

	private void log(String message) {
		logger.debug("[RabbitMQ " + localPeer.getPeerId() + "] " + message);
	}

	/*
	 * =========== Setters and getters ============
	 */

	public int getReconnectionIntervalMS() {
		return reconnectionIntervalMS;
	}

	/**
	 * Sets the interval at which the RabbitMQ network driver will try to
	 * connect when disconnected (after a call to {@link #start()}).<br>
	 * If 0 is passed, the reconnection job is disabled.
	 * 
	 * @param reconnectionIntervalMS
	 */
	public synchronized void setReconnectionIntervalMS(
			int reconnectionIntervalMS) {
		// Any negative value is rejected; 0 disables reconnection.
		if (reconnectionIntervalMS < 0) {
			throw new IllegalArgumentException(
					"reconnectionIntervalMS must be non-negative");
		}

		// The old job is stopped before the value changes; a change between positive values keeps
		// the running job, which reads the new interval when it next reschedules.
		if (isStarted() && reconnectionIntervalMS == 0
				&& connectionJob != null) {
			connectionJob.terminate();
			connectionJob = null;
		}

		this.reconnectionIntervalMS = reconnectionIntervalMS;

		if (isStarted() && reconnectionIntervalMS > 0 && connectionJob == null) {
			connectionJob = new ConnectionJob();
			executor.submit(connectionJob);
		}
	}

	public int getPeerTimeoutIntervalMS() {
		return peerTimeoutIntervalMS;
	}

	/**
	 * Sets the timeout between pings of connected peers. When this timeout is
	 * reached, a ping is sent to the peer, which will reply with an advertise.<br>
	 * When 2 times this timeout occurs without contacting a peer, it is
	 * presumed disconnected.
	 * 
	 * @param peerTimeoutIntervalMS
	 */
	public void setPeerTimeoutIntervalMS(int peerTimeoutIntervalMS) {
		// Values below 1 are rejected.
		if (peerTimeoutIntervalMS < 1) {
			throw new IllegalArgumentException(
					"peerTimeoutIntervalMS must be positive");
		}
		this.peerTimeoutIntervalMS = peerTimeoutIntervalMS;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		// Used only by the next connect().
		this.host = host;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		// Rejects anything outside 1 to 65535; takes effect on the next connect().
		if (port < 1 || port > 65535) {
			throw new IllegalArgumentException("Port must be between 1 and 65535");
		}
		this.port = port;
	}

	public String getNetworkTag() {
		return networkTag;
	}

	public void setNetworkTag(String networkTag) {
		// Read only in connect(), so a new tag applies after the next reconnection.
		this.networkTag = networkTag;
	}

	/*
	 * =========== Inner Classes ============
	 */

	private class PeerTimeoutJob implements Runnable {

		private boolean terminated = false;

		@Override
		public void run() {
			if (!terminated) {
				// Rescheduled before doing any work, so the loop continues even if the check below
				// throws.
				executor.schedule(this, peerTimeoutIntervalMS,
						TimeUnit.MILLISECONDS);

				if (started.get()) {
					if (isConnected()) {
						// getPeers() returns a copy, so unbinding inside the loop does not disturb
						// iteration.
						Collection<Peer> peers = getPeers();
						for (Peer peer : peers) {
							Long lastTime = lastActivity.get(peer);
							String queue = queueNamesToPeers.inverse().get(
									peer);
							// Skips peers removed between taking the copy and this lookup.
							if (lastTime != null && queue != null) {
								// With the 30000 ms default: last heard 70 s ago exceeds 60 s and
								// is unbound; 45 s ago exceeds only 30 s and gets a ping; 20 s ago
								// gets nothing.
								if (lastTime < (System.currentTimeMillis() - peerTimeoutIntervalMS * 2)) {
									log("PING Timeout for peer " + peer
											+ ". Unbinding it because "
											+ "it is probably disconnected.");
									unbind(queue);
								} else if (lastTime < (System
										.currentTimeMillis() - peerTimeoutIntervalMS)) {
									log("Sending Ping Advertisting for peer "
											+ peer + ". Because it is inactive.");
									// A non-reply advertise, so the peer answers with a reply that
									// refreshes its activity time.
									rawSendToOne(
											peer,
											new AdvertiseMessage(localPeer
													.getPeerId(), localQueue,
													false));
								}
							}
						}
					}
				}
			}
		}

		void terminate() {
			terminated = true;
		}
	}

	private class ConnectionJob implements Runnable {

		private boolean terminated = false;

		@Override
		public void run() {
			if (!terminated) {
				// The first run happens right at submit, then every interval while the job is not
				// terminated.
				executor.schedule(this, reconnectionIntervalMS,
						TimeUnit.MILLISECONDS);

				if (started.get()) {
					if (!isConnected()) {
						try {
							// Connection failures are only logged; the next scheduled run tries
							// again.
							connect();
						} catch (IOException e) {
							log("Connect exception (" + e.getMessage() + ")");
						}
					}
				}
			}
		}

		void terminate() {
			terminated = true;
		}
	}

	/**
	 * Local Consumer.
	 * We suppose the metamessage and advertise message to be not too big.<br>
	 * It's ok to make them arrive in whole and load them into memory.<br>
	 * We can consider them short and not divisible messages.
	 */
	private class LocalConsumer extends DefaultConsumer {

		LocalConsumer(Channel channel) {
			super(channel);
			log("Consumer initialized.");
		}

		@Override
		public synchronized void handleDelivery(String consumerTag,
				Envelope envelope, AMQP.BasicProperties properties, byte[] body)
				throws IOException {
			// Deliveries arriving after disconnect or stop are dropped.
			if (isConnected()) {

				// Objects of any other type are silently ignored.
				Object message = SerializationUtils.byteArrayToObject(body);

				if (message instanceof AdvertiseMessage) {

					final AdvertiseMessage advertiseMessage = (AdvertiseMessage) message;
					// The sender's id is turned into a Peer before binding; the queue name comes
					// from the message itself.
					handleAdvertiseMessage(new Peer(advertiseMessage.getSender()),
							advertiseMessage.getQueueName(),
							advertiseMessage.isReply());

				} else if (message instanceof MetaMessage) {

					final MetaMessage metaMessage = (MetaMessage) message;
					// The cast assumes that every payload wrapped by a sending driver is a
					// RawMessage.
					handleMetaMessage(new Peer(metaMessage.getSender()),
							metaMessage.getQueueName(),
							(RawMessage) metaMessage.getEncapsulatedMessage());
				}
			}

		}

	}

}
