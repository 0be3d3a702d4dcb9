/*
 * Implements ClientController as a Guice singleton by handing every call to the injected
 * ClientPlugin. Each method is synchronized on the bridge, so connects, disconnects and status
 * checks run one at a time.
 */
package edu.mit.media.ie.shair.middleware.control;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import edu.mit.media.ie.shair.middleware.remote.client.ClientPlugin;

import java.io.IOException;

@Singleton
public class ClientBridge implements ClientController {
	private final ClientPlugin client;

	
	@Inject
	public ClientBridge(ClientPlugin client) {
		super();
		this.client = client;
	}

	@Override
	synchronized public void connect(String host, int port) throws IOException {
		client.start(host, port);
	}

	@Override
	synchronized public void connect(String host) throws IOException {
		// Reuses the plugin's current port; the no-argument form below also reuses its current
		// address.
		client.start(host, client.getPort());
	}

	@Override
	synchronized public void connect() throws IOException {
		client.start(client.getAddress(), client.getPort());
	}

	@Override
	synchronized public void disconnect() {
		client.stop();
	}

	@Override
	synchronized public boolean isConnected() {
		return client.isConnected();
	}

}
