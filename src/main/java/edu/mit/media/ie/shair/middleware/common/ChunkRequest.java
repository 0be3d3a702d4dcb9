/*
 * An immutable request for one chunk, identified by content id and index, with a checksum that may
 * be null. equals and hashCode both cover all three fields, so requests for the same chunk with
 * different checksums are distinct keys in a set or map.
 */
package edu.mit.media.ie.shair.middleware.common;

import static com.google.common.base.Preconditions.checkNotNull;

import java.io.Serializable;

/**
 * A request for one chunk of a content with a given checksum.
 */
public final class ChunkRequest implements Serializable {

	private static final long serialVersionUID = 8020841466135950346L;
	private final ContentId contentId;
	private final int chunkIndex;
	private final String checksum;

	public ChunkRequest(ContentId contentId, int chunkIndex, String checksum) {
		// Only the content id is checked for null; a null checksum is allowed, and equals and
		// hashCode handle it.
		this.contentId = checkNotNull(contentId);
		this.chunkIndex = chunkIndex;
		this.checksum = checksum;
	}

	public ContentId getContentId() {
		return contentId;
	}

	public int getChunkIndex() {
		return chunkIndex;
	}

	public String getChecksum() {
		return checksum;
	}

	@Override
	public int hashCode() {
		return 31 * (31 * contentId.hashCode() + chunkIndex)
				+ (checksum == null ? 0 : checksum.hashCode());
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof ChunkRequest))
			return false;
		ChunkRequest other = (ChunkRequest) obj;
		return contentId.equals(other.contentId)
				&& chunkIndex == other.chunkIndex
				&& (checksum == null ? other.checksum == null : checksum.equals(other.checksum));
	}

	@Override
	public String toString() {
		// The checksum is left out, so two unequal requests can print the same text.
		return "ChunkRequest " + contentId + " #" + chunkIndex;
	}
}
