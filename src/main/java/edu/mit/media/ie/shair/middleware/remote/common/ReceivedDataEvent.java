/*
 * Carries one object read by a ReaderWriterConnectionDecorator together with that decorator, as
 * posted on the event bus by its read loop; equality requires both the data and the connection to
 * be equal.
 */
package edu.mit.media.ie.shair.middleware.remote.common;

// Event sent by a connection when receiving a serializable object
public class ReceivedDataEvent {
	private final ReaderWriterConnectionDecorator connection;
	private final Object data;
	
	public ReceivedDataEvent(ReaderWriterConnectionDecorator connection, Object data) {
		this.connection = connection;
		this.data = data;
	}
	
	public ReaderWriterConnectionDecorator getConnection() {
		return connection;
	}
	
	public Object getData() {
		return data;
	}
	
	@Override
	public int hashCode() {
		return connection.hashCode() - data.hashCode();
	}
	
	@Override
	public boolean equals(Object object) {
		if (object instanceof ReceivedDataEvent) {
			ReceivedDataEvent other = (ReceivedDataEvent) object;
			return other.data.equals(this.data) && other.connection.equals(this.connection);
		}
		return false;
	}
}
