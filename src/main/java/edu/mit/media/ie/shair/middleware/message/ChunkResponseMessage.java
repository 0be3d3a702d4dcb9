/*
 * Wraps one chunk so it can travel back as a RawMessage; equality and hashing delegate to the
 * chunk.
 */
package edu.mit.media.ie.shair.middleware.message;

import edu.mit.media.ie.shair.middleware.common.Chunk;
import edu.mit.media.ie.shair.middleware.common.RawMessage;

/**
 * Carries a chunk to the peer that requested it.
 */
public class ChunkResponseMessage extends RawMessage {
	private static final long serialVersionUID = 602187743019542L;
	private final Chunk chunk;

	public ChunkResponseMessage(Chunk chunk) {
		this.chunk = chunk;
	}

	public Chunk getChunk() {
		return this.chunk;
	}

	public int hashCode() {
		// Matches equals, since both use only chunk; a null chunk makes this throw
		// NullPointerException.
		return this.chunk.hashCode();
	}

	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// instanceof also rejects null, so equals(null) returns false.
		if (!(obj instanceof ChunkResponseMessage))
			return false;
		return this.chunk.equals(((ChunkResponseMessage) obj).chunk);
	}

	public String toString() {
		return "ChunkResponseMessage(" + chunk + ")";
	}
}
