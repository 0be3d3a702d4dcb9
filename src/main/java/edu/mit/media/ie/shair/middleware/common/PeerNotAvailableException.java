package edu.mit.media.ie.shair.middleware.common;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Exception to signal whenever a peer is not reachable
 * at a given instant.
 */
public class PeerNotAvailableException extends Exception {
	
	private static final long serialVersionUID = 39948893834893L;

	/**
	 * Creates the exception with a message and an associated root cause,
	 * taking over the stack trace of the root cause.
	 * @param message
	 * @param rootCause
	 */
	public PeerNotAvailableException(String message, Throwable rootCause) {
		super(message);
		initCause(rootCause);
		setStackTrace(rootCause.getStackTrace());
	}

	/**
	 * @param message
	 */
	public PeerNotAvailableException(String message) {
		super(checkNotNull(message));
	}

	/**
	 * Default constructor
	 */
	public PeerNotAvailableException() {
		super();
	}

}
