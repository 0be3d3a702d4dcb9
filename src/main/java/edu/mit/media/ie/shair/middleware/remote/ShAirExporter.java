package edu.mit.media.ie.shair.middleware.remote;

import edu.mit.media.ie.shair.middleware.common.ShAirInterface;
import edu.mit.media.ie.shair.middleware.remote.server.ServerCommandExecutor;
import edu.mit.media.ie.shair.middleware.remote.server.ServerPlugin;

import java.io.Closeable;
import java.io.IOException;

/**
 * The Class ShAirExporter. This is the main class to be used by the application
 * to export the functionality of Shair remotely.
 */
public class ShAirExporter implements Closeable {

	/** The Constant DEFAULT_PORT. */
	public final static int DEFAULT_PORT = 4700;

	/** The server. */
	private ServerPlugin server;

	/** The exported shair instance. */
	private final ShAirInterface shair;

	/**
	 * Instantiates a new sh air exporter.
	 *
	 * @param shair
	 *            the main shair interface
	 */
	public ShAirExporter(ShAirInterface shair) {
		// The server runs commands against this shair instance and is registered as its event
		// listener, so it receives the events shair raises, until close.
		this.shair = shair;
		server = new ServerPlugin(new ServerCommandExecutor(shair));
		shair.addEventListener(server);
	}

	/**
	 * Export using the default port (see
	 * {@link ShAirExporter#DEFAULT_PORT}).
	 *
	 * @throws IOException
	 *             failed to establish the server
	 */
	public void export() throws IOException {
		// Same as export(DEFAULT_PORT), that is, port 4700.
		shair.addEventListener(server);
		server.start(DEFAULT_PORT);
	}

	/**
	 * Export.
	 *
	 * @param port
	 *            the port to open the server
	 * @throws IOException
	 *             failed to establish the server.
	 */
	public void export(int port) throws IOException {
		// Registered again after a close; registering twice has no effect.
		shair.addEventListener(server);
		server.start(port);
	}

	/**
	 * Checks if is exported.
	 *
	 * @return true, if the remote functionality is exported (i.e., remote
	 *         server running)
	 */
	public boolean isExported() {
		return server.isStarted();
	}

	/**
	 * Closes the remote server.
	 */
	@Override
	public void close() {
		// Declared without IOException, so try-with-resources callers need no catch.
		server.stop();
		try {
			shair.removeEventListener(server);
		} catch (IllegalArgumentException e) {
			// already removed by an earlier close
		}
	}

}
