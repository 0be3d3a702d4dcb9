/*
 * An immutable key for a content. Two ids are equal only when both the creator peers and the id
 * strings are equal, and hashCode combines the same two fields, so an id can serve as a map key.
 */
package edu.mit.media.ie.shair.middleware.common;

import static com.google.common.base.Preconditions.checkNotNull;

import java.io.Serializable;

/**
 * Identifies a content by its creator and an id chosen by the creator.
 */
public final class ContentId implements Serializable {

	private static final long serialVersionUID = -3401236437870951186L;
	private final Peer creator;
	private final String id;

	public ContentId(Peer creator, String id) {
		// A null creator or id throws NullPointerException here, which lets hashCode and equals
		// skip null checks.
		this.creator = checkNotNull(creator);
		this.id = checkNotNull(id);
	}

	public Peer getCreator() {
		return creator;
	}

	public String getId() {
		return id;
	}

	@Override
	public int hashCode() {
		return 31 * creator.hashCode() + id.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof ContentId))
			return false;
		ContentId other = (ContentId) obj;
		return creator.equals(other.creator) && id.equals(other.id);
	}

	@Override
	public String toString() {
		// Peer prints its peer id, so creator "p1" with id "abc" prints as "p1:abc".
		return creator + ":" + id;
	}
}
