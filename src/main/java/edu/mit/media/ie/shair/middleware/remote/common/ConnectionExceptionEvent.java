/*
 * Pairs an exception with the connection it occurred on, for posting on an event bus; the
 * decorator's read loop posts one when it stops. Two events are equal when their exceptions are
 * equal, or both null, and their connections are equal.
 */
package edu.mit.media.ie.shair.middleware.remote.common;

// Event sent when an exception occurs on a connection
public final class ConnectionExceptionEvent {
	private final Exception exception;
	private final Connection connection;
	
	public ConnectionExceptionEvent(Exception exception, Connection connection) {
		this.exception = exception;
		this.connection = connection;
	}
	
	public Exception getException() {
		return exception;
	}
	
	public Connection getConnection() {
		return connection;
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		
		result = prime * result + (this.exception == null ? 0 : this.exception.hashCode());
		
		// The exception contributes 31 times its hash, or 0 when null, and the connection's hash
		// is subtracted, so both fields that equals compares feed the hash.
		return result - connection.hashCode();
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		
		if (obj == null) {
			return false;
		}
		if (!(obj instanceof ConnectionExceptionEvent)) {
			return false;
		}
		ConnectionExceptionEvent event = (ConnectionExceptionEvent) obj;
		
		boolean isExceptionEqual;
		if (this.exception == null) {
			isExceptionEqual = event.exception == null; 
		} else {
			isExceptionEqual = this.exception.equals(event.exception);
		}
		
		return isExceptionEqual && connection.equals(event.getConnection());
	}
}
