/*
 * Implements Server over a ServerSocket: open binds to a TCPAddress, accept wraps each client
 * socket in a TCPConnection labelled server1, server2 and so on, and close releases the socket.
 */
package edu.mit.media.ie.shair.middleware.remote.tcp;

import edu.mit.media.ie.shair.middleware.remote.common.Connection;
import edu.mit.media.ie.shair.middleware.remote.common.Server;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

/**
 *
 * @section DESCRIPTION
 *
 * TCPServer is a TCP server.
 *
 *
 */
public class TCPServer implements Server {
	/**
	 * Static, so the count is shared by all instances; each open resets it, and labels restart at
	 * server1.
	 */
	private static int connectionCount = 0;
	private ServerSocket server = null;

	@Override
	public void open(ServerAddress serverAddress) throws IOException {
		if (!(serverAddress instanceof TCPAddress)) {
			throw new IOException("Invalid address");
		}

		if (isOpened()) {
			close();
		}

		TCPServer.connectionCount = 0;
		TCPAddress address = (TCPAddress) serverAddress;
		server = new ServerSocket();
		// Binding after construction lets the host come from the address; a port in use makes open
		// throw.
		server.bind(new InetSocketAddress(address.getHost(), address.getPort()));
	}

	@Override
	public Connection accept() throws IOException {
		if (!isOpened()) {
			throw new IOException("Socket not opened");
		}
		// Blocks until a client connects.
		TCPConnection connection = new TCPConnection(server.accept());
		connection.setDescription("server" + (++TCPServer.connectionCount));
		return connection;
	}

	@Override
	public boolean isOpened() {
		return server != null && server.isBound() && !server.isClosed();
	}

	@Override
	public void close() {
		try {
			server.close();
		} catch (IOException e) {
		}
		// Clearing the field makes isOpened return false after close.
		server = null;
	}

}
