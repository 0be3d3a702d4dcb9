/*
 * Immutable, serializable piece of a content item, identified by content id and chunk number. It
 * carries a private copy of its bytes, and optionally the content's checksum and local and shared
 * property multimaps. The bytes are copied on the way in and on the way out. The property getters
 * always return a fresh multimap, empty when none was given. Equality compares all six fields.
 */
package edu.mit.media.ie.shair.middleware.common;

import com.google.common.base.Preconditions;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.SetMultimap;

import java.io.Serializable;
import java.util.Arrays;

public final class Chunk implements Serializable {

	private static final long serialVersionUID = -5015158443049222953L;
	private final ContentId id;
	private final byte[] chunkBytes;
	private final String contentChecksum;
	private final int chunkNumber;
	private final SetMultimap<String, ByteArray> localProperties;
	private final SetMultimap<String, ByteArray> sharedProperties;

	/**
	 * 
	 * @param id
	 * @param chunkBytes a non-empty array of bytes
	 */

	public Chunk(ContentId id, byte[] chunkBytes, int chunkNumber, String contentChecksum, SetMultimap<String, ByteArray> localProperties, SetMultimap<String, ByteArray> sharedProperties) {

		// A null or empty array is rejected with IllegalArgumentException before the null checks
		// below run.
		if (chunkBytes == null || chunkBytes.length==0) {
			throw new IllegalArgumentException(
					"chunkBytes must be a non-empty array of bytes");
		}
		this.id = Preconditions.checkNotNull(id);
		// Copied, so later changes to the caller's array cannot alter the chunk.
		this.chunkBytes = Preconditions.checkNotNull(chunkBytes).clone();
		this.contentChecksum = Preconditions.checkNotNull(contentChecksum);
		this.chunkNumber = chunkNumber;
		// The property maps are stored as passed, without copying.
		this.localProperties = localProperties;
		this.sharedProperties = sharedProperties;
	}

	public Chunk(ContentId id, byte[] chunkBytes, int chunkNumber) {

		if (chunkBytes == null || chunkBytes.length==0) {
			throw new IllegalArgumentException(
					"chunkBytes must be a non-empty array of bytes");
		}
		this.id = Preconditions.checkNotNull(id);
		this.chunkBytes = Preconditions.checkNotNull(chunkBytes).clone();
		// The short constructor leaves the checksum and both property maps null; the getters below
		// turn the null maps into empty ones.
		this.contentChecksum = null;
		this.chunkNumber = chunkNumber;
		this.localProperties = null;
		this.sharedProperties = null;
	}

	public byte[] getData() {
		// Returns a copy, so callers cannot change the stored bytes.
		return chunkBytes.clone();
	}

	public ContentId getContentId() {
		return id;
	}

	public int getChunkNumber() {
		return chunkNumber;
	}

	public String getChecksum() {
		return contentChecksum;
	}
	
	public SetMultimap<String, ByteArray> getLocalProperties() {
		// Returns a new HashMultimap each call: a copy of the stored map, or an empty one when it
		// is null.
		return localProperties != null ? HashMultimap.create(localProperties) :  HashMultimap.<String, ByteArray>create();
	}

	public SetMultimap<String, ByteArray> getSharedProperties() {
		return sharedProperties != null ? HashMultimap.create(sharedProperties) : HashMultimap.<String, ByteArray>create();
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// The fields are folded in as result = 31 * result + h, starting from 1, with 0 for a null
		// field, matching the fields compared in equals.
		result = prime * result + Arrays.hashCode(chunkBytes);
		result = prime * result + ((sharedProperties == null) ? 0 : sharedProperties.hashCode());
		result = prime * result + ((localProperties == null) ? 0 : localProperties.hashCode());
		result = prime * result + chunkNumber;
		result = prime* result + ((contentChecksum==null) ? 0 :contentChecksum.hashCode() );
		result = prime * result + ((id != null) ? (id.hashCode()) : 0);
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		else if (obj instanceof Chunk) {
			Chunk c = (Chunk)obj;
			// Content, number, checksum, id and both property maps must all match; a null map
			// matches only a null map.
			if ((Arrays.equals(chunkBytes, c.chunkBytes)) &&
					(chunkNumber== c.chunkNumber) &&
					(contentChecksum == null ? c.contentChecksum == null : contentChecksum.equals(c.contentChecksum)) &&
					(id.equals(c.id))) {
				// Reached only when bytes, number, checksum and id all match.
				if(sharedProperties == null ? c.sharedProperties == null : sharedProperties.equals(c.sharedProperties)) {
					// check local properties
					if(localProperties == null ? c.localProperties == null : localProperties.equals(c.localProperties)) {
						return true;
					} else {
						return false;
					}
				} else {
					return false;
				}
			} else {
				return false;
			}

		}
		// For a non-Chunk this is Object identity, which is false here because the identity case
		// returned true above.
		return super.equals(obj);
	}
}
