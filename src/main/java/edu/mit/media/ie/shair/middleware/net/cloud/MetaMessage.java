/*
 * Serializable envelope holding a sender name, a queue name and a payload; because the payload is
 * typed Object, serializing succeeds only when the payload itself is serializable.
 */
package edu.mit.media.ie.shair.middleware.net.cloud;

import java.io.Serializable;

public class MetaMessage implements Serializable {
	private static final long serialVersionUID = 8488649789827641715L;
	private final String sender;
	private final Object encapsulatedMessage;
	private final String queueName;

	public MetaMessage(String sender, Object encapsulatedMessage, String queueName) {
		this.sender = sender;
		this.encapsulatedMessage = encapsulatedMessage;
		this.queueName = queueName;
	}

	public String getSender() {
		return sender;
	}

	public Object getEncapsulatedMessage() {
		return encapsulatedMessage;
	}

	public String getQueueName() {
		return queueName;
	}
}
