/*
 * Wraps one chunk request so it can travel as a RawMessage; equality and hashing delegate to the
 * request, so two messages for equal requests compare equal.
 */
package edu.mit.media.ie.shair.middleware.message;

import edu.mit.media.ie.shair.middleware.common.ChunkRequest;
import edu.mit.media.ie.shair.middleware.common.RawMessage;

/**
 * Asks a peer for one chunk of a content.
 */
public class ChunkRequestMessage extends RawMessage {
	private static final long serialVersionUID = 318946105521834L;
	private final ChunkRequest chunkRequest;

	public ChunkRequestMessage(ChunkRequest chunkRequest) {
		this.chunkRequest = chunkRequest;
	}

	public ChunkRequest getChunkRequest() {
		return this.chunkRequest;
	}

	/**
	 * Kept consistent with equals, since both use only chunkRequest; a null request makes this
	 * throw NullPointerException.
	 */
	public int hashCode() {
		return this.chunkRequest.hashCode();
	}

	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// instanceof also rejects null, so equals(null) returns false.
		if (!(obj instanceof ChunkRequestMessage))
			return false;
		return this.chunkRequest.equals(((ChunkRequestMessage) obj).chunkRequest);
	}

	public String toString() {
		return "ChunkRequestMessage(" + chunkRequest + ")";
	}
}
