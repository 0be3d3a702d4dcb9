package edu.mit.media.ie.shair.middleware.social;

import com.google.common.base.Preconditions;

/**
 * The Class WrongConfirmationCodeException.
 *
 * @see FriendshipManager
 */
public class WrongConfirmationCodeException extends Exception {
	
	private static final long serialVersionUID = -1003225245242L;

	/**
	 * Instantiates a new wrong confirmation code exception.
	 *
	 * @param message the message
	 * @param cause the cause
	 */
	public WrongConfirmationCodeException(String message,Throwable cause) {
		super(message);
		this.initCause(cause);
		super.setStackTrace(cause.getStackTrace());
	}
	
	/**
	 * Instantiates a new wrong confirmation code exception.
	 *
	 * @param message the message
	 */
	public WrongConfirmationCodeException(String message) {
		super(Preconditions.checkNotNull(message));
	}
	
	/**
	 * Instantiates a new wrong confirmation code exception.
	 */
	public WrongConfirmationCodeException() {}
}
