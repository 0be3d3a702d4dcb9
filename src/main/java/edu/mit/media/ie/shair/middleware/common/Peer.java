package edu.mit.media.ie.shair.middleware.common;

import static com.google.common.base.Preconditions.checkNotNull;

import java.io.Serializable;

/**
 * A device taking part in the network, known by its peer id. Two peers with
 * the same id are equal, as drivers create a new object for every event.
 */
public final class Peer implements Serializable {

	private static final long serialVersionUID = 2875519329641390871L;
	private final String peerId;

	public Peer(String peerId) {
		this.peerId = checkNotNull(peerId);
	}

	public String getPeerId() {
		return peerId;
	}

	@Override
	public int hashCode() {
		return peerId.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof Peer))
			return false;
		return peerId.equals(((Peer) obj).peerId);
	}

	@Override
	public String toString() {
		return peerId;
	}
}
