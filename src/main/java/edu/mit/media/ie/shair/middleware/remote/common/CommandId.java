package edu.mit.media.ie.shair.middleware.remote.common;

import java.io.Serializable;
import java.util.UUID;

// Class representing a command unique Id to be able to match commands with replies
public final class CommandId implements Serializable {
	private static final long serialVersionUID = 323517032883327746L;
	
	private final UUID id;
	
	public CommandId() {
		this.id = UUID.randomUUID();
	}
	
	@Override
	public int hashCode() {
		return id.hashCode();
	}
	
	@Override
	public boolean equals(Object object) {
		if (object == this) {
			return true;
		}
		
		if (!(object instanceof CommandId)) {
			return false;
		}
		CommandId other = (CommandId) object;
		
		return id.equals(other.id);
	}
	
	@Override
	public String toString() {
		return id.toString();
	}
}
