package edu.mit.media.ie.shair.middleware.remote.common;

import java.io.IOException;

// Interface for a server able to receive connection requests
public interface Server {
	// Address to listen to
	public interface ServerAddress {
		
	}
	
	void open(ServerAddress address) throws IOException;
	Connection accept() throws IOException;
	void close();
	
	boolean isOpened();
}
