package edu.mit.media.ie.shair.middleware.remote.tcp;

import edu.mit.media.ie.shair.middleware.remote.common.Connection;
import edu.mit.media.ie.shair.middleware.remote.common.Server;

// Class representing a TCP host and port, to connect to or to listen on
public class TCPAddress implements Connection.Address, Server.ServerAddress {
	private final String host;
	private final int port;

	public TCPAddress(String host, int port) {
		this.host = host;
		this.port = port;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	@Override
	public String toString() {
		return host + ":" + port;
	}
}
