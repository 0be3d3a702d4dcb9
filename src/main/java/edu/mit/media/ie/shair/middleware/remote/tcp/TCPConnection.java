/*
 * Wraps one outgoing or accepted TCP socket and hands out buffered streams over it. connect
 * accepts only a TCPAddress, closes any current socket, then opens a new one; the socket
 * constructor adopts an already connected socket. The socket and stream methods are synchronized
 * on the instance, the description methods are not.
 */
package edu.mit.media.ie.shair.middleware.remote.tcp;

import edu.mit.media.ie.shair.middleware.remote.common.Connection;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 *
 * @section DESCRIPTION
 *
 * TCPConnection is a TCP socket connection. Its streams stay the same until the next connect.
 *
 *
 */
public class TCPConnection implements Connection {
	private Socket socket = null;
	private InputStream inputStream = null;
	private OutputStream outputStream = null;
	private String description = "client";

	public TCPConnection() {
	}

	public TCPConnection(Socket socket) throws IOException {
		open(socket);
	}

	@Override
	public synchronized void connect(Address destination) throws IOException {
		if (!(destination instanceof TCPAddress)) {
			throw new IOException("Invalid address");
		}

		// Closing first means that a failed connect also leaves the earlier connection closed.
		disconnect();

		TCPAddress address = (TCPAddress) destination;
		Socket newSocket = new Socket();
		try {
			// Without a timeout this blocks until the connection succeeds or fails; on failure the
			// new socket is closed and the same exception is rethrown.
			newSocket.connect(new InetSocketAddress(address.getHost(), address.getPort()));
			open(newSocket);
		} catch (IOException e) {
			newSocket.close();
			throw e;
		}
	}

	private void open(Socket newSocket) throws IOException {
		// Both streams are buffered, so output reaches the peer only when it is flushed or the
		// buffer fills.
		inputStream = new BufferedInputStream(newSocket.getInputStream());
		outputStream = new BufferedOutputStream(newSocket.getOutputStream());
		socket = newSocket;
	}

	@Override
	public synchronized void disconnect() {
		// The field keeps the closed socket, so isConnected reports false through isClosed; errors
		// while closing are ignored.
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
	}

	@Override
	public synchronized boolean isConnected() {
		// isConnected stays true once connected and isClosed turns true only on a local close, so
		// a remote hang-up still reports true here.
		return socket != null && socket.isConnected() && !socket.isClosed();
	}

	@Override
	public synchronized InputStream getInputStream() {
		// Null before the first connect; after disconnect it still returns the stream of the
		// closed socket.
		return inputStream;
	}

	@Override
	public synchronized OutputStream getOutputStream() {
		return outputStream;
	}

	@Override
	public void setDescription(String description) {
		this.description = description;
	}

	@Override
	public String getDescription() {
		return description;
	}
}
