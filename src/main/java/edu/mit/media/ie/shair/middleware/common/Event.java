package edu.mit.media.ie.shair.middleware.common;

import java.io.Serializable;

/**
 * An event posted on the middleware buses and forwarded to remote clients.
 */
public abstract class Event implements Serializable {

	private static final long serialVersionUID = -6620347017296044561L;

	@Override
	public String toString() {
		return getClass().getSimpleName();
	}
}
