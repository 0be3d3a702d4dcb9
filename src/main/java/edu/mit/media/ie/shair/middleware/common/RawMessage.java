package edu.mit.media.ie.shair.middleware.common;

import java.io.Serializable;

/**
 * A message the network drivers carry between peers.
 */
public abstract class RawMessage implements Serializable {

	private static final long serialVersionUID = 5379384712395563412L;

	@Override
	public String toString() {
		return getClass().getSimpleName();
	}
}
