package edu.mit.media.ie.shair.middleware.crypto;

/**
 * Signals that data was decrypted with a key that does not match it.
 *
 * @see CryptoManager
 */
public class WrongKeyException extends Exception {

	private static final long serialVersionUID = -4419736120983256917L;

	public WrongKeyException(String message, Throwable cause) {
		super(message, cause);
	}

	public WrongKeyException(String message) {
		super(message);
	}

	public WrongKeyException(Throwable cause) {
		super(cause);
	}

	public WrongKeyException() {
		super();
	}
}
