package edu.mit.media.ie.shair.middleware.common;

import java.io.IOException;

/**
 * Signals that a content cannot be accessed, e.g. it is unknown or not readable.
 */
public class DataAccessException extends IOException {

	private static final long serialVersionUID = -1406350393296383409L;

	public DataAccessException() {
		super();
	}

	public DataAccessException(String message) {
		super(message);
	}

	public DataAccessException(String message, Throwable cause) {
		super(message, cause);
	}
}
