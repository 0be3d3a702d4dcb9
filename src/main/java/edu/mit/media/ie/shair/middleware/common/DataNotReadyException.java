package edu.mit.media.ie.shair.middleware.common;

/**
 * Signals that a content is still being transferred.
 */
public class DataNotReadyException extends Exception {

	private static final long serialVersionUID = 4711760466927021935L;

	public DataNotReadyException(TransferStatus transferStatus) {
		super("Data not ready: " + transferStatus);
	}
}
