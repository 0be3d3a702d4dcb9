/*
 * Declares a single no-argument dispose() method for implementing objects to provide.
 */
package edu.mit.media.ie.shair.emergency_app.imageviewtouch;

public interface IDisposable {
	void dispose();
}
