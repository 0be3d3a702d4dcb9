/*
 * Builds an advertisement of content headers by copying each given header into a new
 * ContentHeaderImpl. Equality, hashing and toString all work on the resulting list, in the order
 * given.
 */
package edu.mit.media.ie.shair.middleware.message;

import edu.mit.media.ie.shair.middleware.common.ContentHeader;
import edu.mit.media.ie.shair.middleware.common.ContentHeaderImpl;
import edu.mit.media.ie.shair.middleware.common.RawMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * Tells peers which contents the sender has, and how much of them.
 */
public class ResourceAvailableMessage extends RawMessage {
	private static final long serialVersionUID = 471096233581127L;
	private final ArrayList<ContentHeader> contentHeaders;

	/**
	 * The headers travel without their local properties, which stay on the sender.
	 */
	public ResourceAvailableMessage(ContentHeader... contentHeaders) {
		// A fresh list detaches the message from the caller's array; a call with no arguments
		// gives an empty advertisement.
		this.contentHeaders = new ArrayList<ContentHeader>();
		for (ContentHeader header : contentHeaders) {
			// The copy keeps the id, shared properties, creation time, size, checksum, type and
			// transfer status; a null element throws NullPointerException here.
			this.contentHeaders.add(new ContentHeaderImpl(header.getContentId(), null, header.getSharedProperties(),
					header.getCreationTimestamp(), header.getContentSize(), header.getCheckSum(),
					header.getContentType(), header.getTransferStatus()));
		}
	}

	public List<ContentHeader> getContentHeaders() {
		// Returns the internal list itself, so changes made through it also change equals and
		// hashCode.
		return this.contentHeaders;
	}

	public int hashCode() {
		return this.contentHeaders.hashCode();
	}

	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof ResourceAvailableMessage))
			return false;
		// List equality depends on order, so the same headers in a different order give unequal
		// messages.
		return this.contentHeaders.equals(((ResourceAvailableMessage) obj).contentHeaders);
	}

	public String toString() {
		return "ResourceAvailableMessage(" + contentHeaders + ")";
	}
}
