/*
 * Accepts TCP clients and routes their traffic to a ServerCommandExecutor. start binds the server
 * and submits an accept loop to a thread pool. Each accepted connection is wrapped in a decorator
 * that posts what it reads to this object's private EventBus; after a ControllerId handshake it
 * joins the connection set and is submitted to the pool. Received commands and streams return
 * through the @Subscribe methods, which act only for connections in the set, while unclaimed
 * middleware Events are broadcast to every client. stop closes the server, disconnects every
 * client and resets the executor.
 */
package edu.mit.media.ie.shair.middleware.remote.server;

import com.google.common.eventbus.DeadEvent;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import edu.mit.media.ie.shair.middleware.common.Event;
import edu.mit.media.ie.shair.middleware.remote.common.Command;
import edu.mit.media.ie.shair.middleware.remote.common.Connection;
import edu.mit.media.ie.shair.middleware.remote.common.ConnectionExceptionEvent;
import edu.mit.media.ie.shair.middleware.remote.common.ControllerId;
import edu.mit.media.ie.shair.middleware.remote.common.ReaderWriterConnectionDecorator;
import edu.mit.media.ie.shair.middleware.remote.common.ReceivedDataEvent;
import edu.mit.media.ie.shair.middleware.remote.common.Server;
import edu.mit.media.ie.shair.middleware.remote.common.StreamHandler;
import edu.mit.media.ie.shair.middleware.remote.tcp.TCPAddress;
import edu.mit.media.ie.shair.middleware.remote.tcp.TCPServer;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * @section DESCRIPTION
 *
 * ServerPlugin is a RPC server on ShAir.
 *
 *
 */
public class ServerPlugin {

	/** logger */
	private final Logger logger = LoggerFactory.getLogger(getClass());

	/**
	 * A cached pool grows as needed: one task runs the accept loop, one runs each handshake and
	 * one serves each connection.
	 */
	private ExecutorService executor = Executors.newCachedThreadPool();

	/**
	 * Holds only connections that passed the handshake; data from any other connection gets it
	 * disconnected.
	 */
	private Set<ReaderWriterConnectionDecorator> connections = Collections.synchronizedSet(new HashSet<ReaderWriterConnectionDecorator>());

	private ServerCommandExecutor commandExecutor;

	/** bus for socket communication */
	private EventBus socketBus;

	/** server */
	private Server server;

	public ServerPlugin(ServerCommandExecutor commandExecutor) {
		this.commandExecutor = commandExecutor;
		// A private bus: decorators post what they read here, and registering makes the @Subscribe
		// methods below receive it.
		this.socketBus = new EventBus();
		this.socketBus.register(this);
		this.server = new TCPServer();
	}

	public synchronized void start(int port) throws IOException {
		// Restarting stops first, so old clients and their pending streams are dropped before
		// binding again.
		if (isStarted()) {
			stop();
		}
		server.open(new TCPAddress("0.0.0.0", port));
		executor.submit(new AcceptConnectionThread());
	}

	public synchronized void stop() {
		if (isStarted()) {
			server.close();

			// Iterating a synchronized set must hold its lock, or a concurrent add could break the
			// loop.
			synchronized (connections) {
				for(ReaderWriterConnectionDecorator connection : connections) {
					connection.getConnection().disconnect();
				}
			}

			commandExecutor.reset();

			connections.clear();
		}
	}

	public synchronized boolean isStarted() {
		return server.isOpened();
	}

	@Subscribe
	public synchronized void notifyReceivedData(ReceivedDataEvent event) {
		// A connection not yet past the handshake, or already removed, counts as unknown.
		if (isStarted() && connections.contains(event.getConnection())) {
			Object data = event.getData();

			if (data instanceof Command) {
				try {
					// Runs inline while this object's lock is held, so commands from all clients
					// execute one at a time.
					commandExecutor.execute((Command) data, event.getConnection());
				} catch (IOException e) {
					logger.warn("Error executing command on server: " + data + " (" + e.getClass() + ": " + e.getMessage() + ")");
				}
			}

			if (data instanceof StreamHandler) {
				commandExecutor.notifyStream(((StreamHandler) data));
			}
		} else {
			logger.warn("Server has received an event by an unknown client. Disconnecting.");
			event.getConnection().disconnect();
		}
	}

	@Subscribe
	public synchronized void notifyProtocolError(ConnectionExceptionEvent event) {
		// Any protocol error on a connection ends that connection.
		event.getConnection().disconnect();
	}

	@Subscribe
	public synchronized void notifyGenericEvent(DeadEvent event) {
		// Guava posts a DeadEvent for events no subscriber handles; only middleware Events among
		// them are forwarded to clients.
		if (event.getEvent() instanceof Event) {
			Event middlewareEvent = (Event) event.getEvent();
			// iterate over a copy so failed connections can be removed
			Set<ReaderWriterConnectionDecorator> copy;
			synchronized (connections) {
				copy = new HashSet<ReaderWriterConnectionDecorator>(connections);
			}
			for (ReaderWriterConnectionDecorator connection : copy) {
				try {
					connection.send(middlewareEvent);
				} catch (IOException e) {
					// A client that fails to receive is dropped, so later broadcasts skip it.
					connection.getConnection().disconnect();
					connections.remove(connection);
				}
			}
		}
	}


	private class AcceptConnectionThread implements Runnable {

		@Override
		public void run() {
			while (true) {
				try {
					// accept blocks until a client arrives; each handshake runs as its own task,
					// so a slow client does not hold up accepting the next.
					executor.submit(new HandleIncomingConnectionThread(server.accept()));
				} catch(IOException e) {
					// Once stop closes the server socket, accept throws and the loop ends.
					break;
				}
			}
		}
	}

	private class HandleIncomingConnectionThread implements Runnable {
		private ReaderWriterConnectionDecorator connection;

		HandleIncomingConnectionThread(Connection connection) {
			this.connection = new ReaderWriterConnectionDecorator(connection, socketBus);
		}

		@Override
		public void run() {
			try {
				Object handShake = connection.receiveObject();
				// The first object from a client must be a ControllerId; anything else rejects the
				// client before it joins the set.
				if (!(handShake instanceof ControllerId)) {
					throw new IOException("Bad handshake!");
				}

				connections.add(connection);
				// Joining the set before the task starts means the first data the connection reads
				// is already accepted by notifyReceivedData.
				executor.submit(connection);
			} catch (IOException e) {
				logger.info("Closing client from server (unexpected exception: " + e.getClass().getSimpleName() + "): " + e.getMessage());
				connection.disconnect();
				return;
			}
		}
	}
}
