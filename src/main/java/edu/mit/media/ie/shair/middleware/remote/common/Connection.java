package edu.mit.media.ie.shair.middleware.remote.common;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

// Interface for a connection supporting native read/write operations
public interface Connection {
	// Address to connect to
	public interface Address {
		
	}
	
	void connect(Address destination) throws IOException;
	void disconnect();
	
	boolean isConnected();
	
	InputStream getInputStream();
	OutputStream getOutputStream();
	
	void setDescription(String description);
	String getDescription();
}
