package edu.mit.media.ie.shair.middleware.remote.common;

// Exception thrown by a remote controller call
public class RemoteException extends RuntimeException {
	private static final long serialVersionUID = -3747352421077881764L;

	public RemoteException(Throwable e) {
		super(e);
	}
}
