/*
 * Carries one call for a remote controller: the controller class, method name and argument array,
 * tagged with a fresh random CommandId at construction. Equality and hashing use only that id, so
 * a Reply with the same id matches it, while two commands with identical target and arguments
 * still differ.
 */
package edu.mit.media.ie.shair.middleware.remote.common;

import edu.mit.media.ie.shair.middleware.common.Controller;

import java.io.Serializable;

// Class representing a command send to a remote controller
public class Command implements Serializable {
	private static final long serialVersionUID = -7695419253280398692L;
	
	private final Class<? extends Controller> controllerClass;
	private final String method;
	private final Object[] parameters;
	private final CommandId commandId;

	public Command(Class<? extends Controller> controllerClass, String method, Object[] parameters) {
		this.controllerClass = controllerClass;
		this.method = method;
		this.parameters = parameters;
		this.commandId = new CommandId();
	}
	
	public Class<? extends Controller> getControllerClass() {
		return controllerClass;
	}
	
	public String getMethod() {
		return method;
	}
	
	public Object[] getParameters() {
		return parameters;
	}
	
	public CommandId getCommandId() {
		return commandId;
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
		
		if (!(object instanceof Command)) {
			return false;
		}
		Command other = (Command) object;
		
		return commandId.equals(other.getCommandId());
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("[Command/" + commandId + " " + controllerClass.getSimpleName() + "." + method + "(");
		// For method bar on FooController with parameters {"x", null} this builds [Command/<id>
		// FooController.bar(x:String,null:null)]; with no parameters the last character is '(' so
		// nothing is trimmed and the text ends bar()].
		for(Object parameter : parameters) {
			sb.append(parameter + ":" + (parameter != null ? parameter.getClass().getSimpleName() : "null") + ",");
		}
		if (sb.charAt(sb.length() - 1) == ',') {
			sb.setLength(sb.length() - 1);
		}
		sb.append(")]");
		return sb.toString();
	}
}
