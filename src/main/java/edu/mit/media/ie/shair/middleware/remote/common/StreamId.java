package edu.mit.media.ie.shair.middleware.remote.common;

import java.io.Serializable;
import java.util.UUID;

// Class representing an identifier for a stream (typically sent by remote clients to identify the stream and find it again)
public final class StreamId implements Serializable {
	private static final long serialVersionUID = -5594504186959003581L;
	
	private final UUID id;
	
	public StreamId() {
		this.id = UUID.randomUUID();
	}
	
	@Override
	public String toString() {
		return id.toString();
	}
	
	@Override
	public boolean equals(Object object) {
		if (object == this) {
			return true;
		}
		
		if (!(object instanceof StreamId)) {
			return false;
		}
		StreamId other = (StreamId) object;
		
		return id.equals(other.id);
	}
	
	@Override
	public int hashCode() {
		return id.hashCode();
	}
}
