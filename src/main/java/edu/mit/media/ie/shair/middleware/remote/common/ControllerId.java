package edu.mit.media.ie.shair.middleware.remote.common;

import java.io.Serializable;
import java.util.UUID;

// Class representing an identifier for a controller (typically sent by remote clients to identify the controller)
public final class ControllerId implements Serializable {
	private static final long serialVersionUID = -5594504186959003581L;
	
	private final UUID id;
	
	public ControllerId() {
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
		
		if (!(object instanceof ControllerId)) {
			return false;
		}
		ControllerId other = (ControllerId) object;
		
		return id.equals(other.id);
	}
	
	@Override
	public int hashCode() {
		return id.hashCode();
	}
}
