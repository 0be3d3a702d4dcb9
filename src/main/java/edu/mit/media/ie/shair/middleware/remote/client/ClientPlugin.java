package edu.mit.media.ie.shair.middleware.remote.client;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import edu.mit.media.ie.shair.middleware.common.AbstractEventExchanger;
import edu.mit.media.ie.shair.middleware.common.Event;
import edu.mit.media.ie.shair.middleware.common.SizedInputStream;
import edu.mit.media.ie.shair.middleware.remote.common.Command;
import edu.mit.media.ie.shair.middleware.remote.common.CommandId;
import edu.mit.media.ie.shair.middleware.remote.common.ConnectionExceptionEvent;
import edu.mit.media.ie.shair.middleware.remote.common.ControllerId;
import edu.mit.media.ie.shair.middleware.remote.common.ReaderWriterConnectionDecorator;
import edu.mit.media.ie.shair.middleware.remote.common.ReceivedDataEvent;
import edu.mit.media.ie.shair.middleware.remote.common.Reply;
import edu.mit.media.ie.shair.middleware.remote.common.StreamHandler;
import edu.mit.media.ie.shair.middleware.remote.common.StreamId;
import edu.mit.media.ie.shair.middleware.remote.tcp.TCPAddress;
import edu.mit.media.ie.shair.middleware.remote.tcp.TCPConnection;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The client of the remote protocol.
 */
public class ClientPlugin extends AbstractEventExchanger {

	/** The logger. */
	private final Logger logger = LoggerFactory.getLogger(getClass());

	/** The address of the remote server. */
	private String address;

	/** The port of the remote server. */
	private int port;

	/** The executor. */
	private ExecutorService executor = Executors.newCachedThreadPool();

	/** The list of stored received replies. */
	private Map<CommandId, Object> replies = Collections.synchronizedMap(new HashMap<CommandId, Object>());

	/** The bus used to receive notifications from the connection. */
	private EventBus socketBus = new EventBus();

	/**
	 * The lock used to serialize sent commands, also used as monitor to signal
	 * received replies.
	 */
	private ReentrantLock sendLock = new ReentrantLock();

	/** Received streams, by stream id. */
	private Map<StreamId, SizedInputStream> streams = Collections.synchronizedMap(new HashMap<StreamId, SizedInputStream>());

	/** The connection (uses the decorator pattern). */
	private ReaderWriterConnectionDecorator connection;

	/** Instantiates a new client plugin. */
	public ClientPlugin() {
		super();
		// Registered before the connection is built, so data and errors posted by the decorator
		// reach the subscriber methods below.
		socketBus.register(this);
		connection = new ReaderWriterConnectionDecorator(new TCPConnection(), socketBus);
	}

	/**
	 * Starts the client plugin.
	 *
	 * @param address
	 *            the address of the server to connect
	 * @param port
	 *            the port of the server to connect
	 * @throws IOException
	 *             if failure to connect
	 */
	public void start(String address, int port) throws IOException {
		// Calling start on a running plugin reconnects. stop() wakes waiting senders, which then
		// fail.
		if (isConnected()) {
			stop();
		}

		// Replies from an earlier session are dropped, so a stale CommandId cannot be matched.
		replies.clear();
		this.address = address;
		this.port = port;
		connection.connect(new TCPAddress(address, port));
		// ControllerId is the first message on a new connection, sent before the read loop starts.
		connection.send(new ControllerId());
		// The connection's read loop runs on a pool thread and delivers incoming data through
		// socketBus.
		executor.submit(connection);
	}

	/**
	 * Restarts the client plugin using the previously used parameters. See
	 * {@link ClientPlugin#start(String, int)}
	 * 
	 * @throws IOException
	 *             if failure to connect
	 */
	public void restart() throws IOException {
		logger.debug("[*** restart() ]");
		// Reuses the last address and port. Before any start() they are null and 0.
		start(address, port);
	}

	/**
	 * Checks if is the remote server is connected.
	 *
	 * @return true, if client is connected
	 */
	public boolean isConnected() {
		return connection.isConnected();
	}

	/** Stops the client plugin, closing the connection and pending streams. */
	public void stop() {
		logger.debug("[*** stop() ]");
		if (isConnected()) {
			connection.disconnect();
			// Uses the object monitor of sendLock, not its ReentrantLock state. This wakes
			// sendCommand waits so they see the disconnect at once.
			synchronized (sendLock) {
				sendLock.notifyAll();
			}
		}
		replies.clear();
		// Streams never claimed by a reply are closed. Close failures are ignored so the remaining
		// streams still get closed.
		synchronized (streams) {
			for (Map.Entry<StreamId, SizedInputStream> entry : streams.entrySet()) {
				try {
					entry.getValue().close();
				} catch (IOException ioe) {
				}
			}
			streams.clear();
		}
	}

	/**
	 * Sends a command to the remote server and waits for the reply.
	 *
	 * @param command
	 *            the command to send to the server
	 * @return the command execution result
	 * @throws IOException
	 *             in case of communication failure
	 */
	public Object sendCommand(Command command) throws IOException {
		// Only one command is outstanding per plugin. The reader thread stores replies using the
		// monitor only, so it is not blocked while a sender holds this lock.
		sendLock.lock();
		if (!isConnected()) {
			sendLock.unlock();
			throw new IOException("Client not connected");
		}
		try {
			connection.send(command);
			do {
				// A reply that holds a StreamId is exchanged for the stream received under that
				// id. That stream must arrive before its reply, otherwise result is null and the
				// call fails.
				if (replies.containsKey(command.getCommandId())) {
					Object result = replies.remove(command.getCommandId());
					if (result instanceof StreamId)
						result = streams.remove(result);
					if (result == null)
						throw new IOException("Client has received incorrect reply data");
					return result;
				}
				try {
					synchronized (sendLock) {
						// The 250 ms timeout bounds the wait if a notify lands between the check
						// and the wait. Interrupts are ignored, so only a reply or a disconnect
						// ends the loop.
						sendLock.wait(250);
					}
				} catch (InterruptedException e) {
				}
			} while (isConnected());
			throw new IOException("Client connection lost while waiting for a reply");
		} catch (IOException ioe) {
			// Any I/O failure, including bad reply data, closes the connection and discards all
			// pending replies and streams.
			logger.info(
					"Forcing closing client connection: " + ioe.getClass().getSimpleName() + ":" + ioe.getMessage());
			stop();
			throw new IOException(ioe);
		} finally {
			// The not-connected path unlocks and throws before this try, so the lock is released
			// exactly once on every path.
			sendLock.unlock();
		}
	}

	/**
	 * The remote server address.
	 *
	 * @return the address
	 */
	public String getAddress() {
		return address;
	}

	/**
	 * The remote server port.
	 *
	 * @return the port
	 */
	public int getPort() {
		return port;
	}

	/**
	 * Event sent when there is a protocol error.
	 * 
	 * @param connectionErrorEvent
	 *            a ConnectionExceptionEvent exception notifying a client error.
	 */
	@Subscribe
	public void notifyProtocolError(ConnectionExceptionEvent connectionErrorEvent) {
		logger.info("Forcing closing client connection: " + connectionErrorEvent.getException().getClass().getSimpleName()
				+ ":" + connectionErrorEvent.getException().getMessage());
		stop();
	}

	/**
	 * Event sent when data is received.
	 *
	 * @param receivedDataEvent
	 *            the received data event
	 */
	@Subscribe
	public void notifyReceivedData(ReceivedDataEvent receivedDataEvent) {
		// Events are handed to the pool so listeners do not hold up the reader thread.
		if (receivedDataEvent.getData() instanceof Event) {
			executor.submit(new NotifyEvent((Event) receivedDataEvent.getData()));
		} else {
			// Data arriving after a disconnect is ignored.
			if (isConnected() && receivedDataEvent.getData() instanceof Reply) {
				Reply reply = (Reply) receivedDataEvent.getData();
				replies.put(reply.getCommandId(), reply.getData());
				synchronized (sendLock) {
					sendLock.notifyAll();
				}
			}
			if (isConnected() && receivedDataEvent.getData() instanceof StreamHandler) {
				StreamHandler streamHandler = (StreamHandler) receivedDataEvent.getData();
				// Kept until a reply carrying this StreamId claims it in sendCommand, or until
				// stop() closes it.
				streams.put(streamHandler.getStreamId(), streamHandler.getSizedInputStream());
			}
		}
	}

	public ReaderWriterConnectionDecorator getConnectionReaderWriter() {
		return connection;
	}

	/**
	 * Runnable responsible for notify a new event.
	 */
	private class NotifyEvent implements Runnable {

		/** The event to notify. */
		private final Event event;

		/**
		 * Instantiates a new execute event.
		 *
		 * @param event
		 *            the event object containing the event to notify
		 */
		NotifyEvent(Event event) {
			this.event = event;
		}

		/** Notifies the event. */
		public void run() {
			// An event whose turn comes after a disconnect is dropped.
			if (isConnected())
				sendEvent(event);
		}
	}

}
