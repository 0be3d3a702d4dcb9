/*
 * Lists the content headers the sender withdraws. The given header objects are kept without
 * copying, and messages are compared through that list, in order.
 */
package edu.mit.media.ie.shair.middleware.message;

import edu.mit.media.ie.shair.middleware.common.ContentHeader;
import edu.mit.media.ie.shair.middleware.common.RawMessage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Tells peers that the sender no longer offers these contents.
 */
public class ResourceUnavailableMessage extends RawMessage {
	private static final long serialVersionUID = 839204617745310L;
	private final ArrayList<ContentHeader> contentHeaders;

	public ResourceUnavailableMessage(ContentHeader... contentHeaders) {
		// Arrays.asList only wraps the varargs array; copying it into an ArrayList means later
		// writes to the array do not show here.
		this.contentHeaders = new ArrayList<ContentHeader>(Arrays.asList(contentHeaders));
	}

	public List<ContentHeader> getContentHeaders() {
		// Returns the live internal list, not a copy.
		return this.contentHeaders;
	}

	public int hashCode() {
		return this.contentHeaders.hashCode();
	}

	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof ResourceUnavailableMessage))
			return false;
		return this.contentHeaders.equals(((ResourceUnavailableMessage) obj).contentHeaders);
	}

	public String toString() {
		return "ResourceUnavailableMessage(" + contentHeaders + ")";
	}
}
