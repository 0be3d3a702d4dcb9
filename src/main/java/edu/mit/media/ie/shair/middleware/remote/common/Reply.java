/*
 * Answers a Command: it carries the CommandId of the command it responds to and a result value,
 * which may be null. Equality and hashing use only that command id, so a reply matches its
 * command's id regardless of its data.
 */
package edu.mit.media.ie.shair.middleware.remote.common;

import java.io.Serializable;

// Class representing reply for a given command
public class Reply implements Serializable {
	private static final long serialVersionUID = 1044409033496637390L;
	
	private final CommandId commandId;
	private final Object data;

	public Reply(CommandId commandId, Object data) {
		this.commandId = commandId;
		this.data = data;
	}
	
	public CommandId getCommandId() {
		return commandId;
	}
	
	public Object getData() {
		return data;
	}
	
	@Override
	public int hashCode() {
		return commandId.hashCode();
	}
	
	@Override
	public boolean equals(Object object) {
		if (object == this) {
			return true;
		}
		
		if (!(object instanceof Reply)) {
			return false;
		}
		Reply other = (Reply) object;
		
		return commandId.equals(other.getCommandId());
	}
	
	@Override
	public String toString() {
		return "[Reply/" + commandId + " " + (data != null ? data.getClass().getSimpleName() : "null") + ": " + data + "]";
	}
}
