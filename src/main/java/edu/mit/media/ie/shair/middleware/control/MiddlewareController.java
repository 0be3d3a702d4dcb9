/*
 * Declares the controller for the local middleware: it exposes the local peer and named
 * serializable properties, and Guice binds it to MiddlewareBridge when no other binding is given.
 */
package edu.mit.media.ie.shair.middleware.control;

import com.google.inject.ImplementedBy;

import edu.mit.media.ie.shair.middleware.common.Controller;
import edu.mit.media.ie.shair.middleware.common.Peer;

import java.io.IOException;
import java.io.Serializable;

@ImplementedBy(MiddlewareBridge.class)
public interface MiddlewareController extends Controller {
	Peer getLocalPeer();
	Serializable getProperty(String name);
	void setProperty(String name, Serializable value) throws IOException;
}
