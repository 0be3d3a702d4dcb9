/*
 * Serializable record of a sender name, a queue name and a reply flag, all set once in the
 * constructor and only read back through getters.
 */
package edu.mit.media.ie.shair.middleware.net.cloud;

import java.io.Serializable;

public class AdvertiseMessage implements Serializable {

	private static final long serialVersionUID = -3174298448931217331L;

	private final String sender;
	private final String queueName;
	private final boolean reply;

	public AdvertiseMessage(String sender, String queueName, boolean isReply) {
		this.sender = sender;
		this.queueName = queueName;
		this.reply = isReply;
	}

	public String getSender() {
		return sender;
	}

	public String getQueueName() {
		return queueName;
	}

	public boolean isReply() {
		return reply;
	}
}
