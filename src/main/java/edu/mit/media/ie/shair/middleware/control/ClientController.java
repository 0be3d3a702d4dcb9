/*
 * Declares the connect and disconnect operations for the client side; Guice binds it to
 * ClientBridge when no other binding is given.
 */
package edu.mit.media.ie.shair.middleware.control;

import com.google.inject.ImplementedBy;

import edu.mit.media.ie.shair.middleware.common.Controller;

import java.io.IOException;

@ImplementedBy(ClientBridge.class)
public interface ClientController extends Controller {
	void connect(String host, int port) throws IOException;
	void connect(String host) throws IOException;
	void connect() throws IOException;
	void disconnect();
	boolean isConnected();
}
