/*
 * Immutable value that pairs a peer with a request code; both fields drive equality and hashing,
 * so two requests with the same peer and code count as one in sets or maps.
 */
package edu.mit.media.ie.shair.middleware.social;

import com.google.common.base.Preconditions;

import edu.mit.media.ie.shair.middleware.common.Peer;

/**
 * A representation of requesting a new friend.
 * 
 * @see Peer
 * @see FriendshipManager
 */
public final class FriendRequest {
	private final Peer peer;
	private final Object requestCode;
	
	/**
	 * Instantiates a new friend request.
	 * 
	 * @param peer peer
	 * @param requestCode request code
	 */
	public FriendRequest(Peer peer, Object requestCode) {
		// checkNotNull throws NullPointerException on a null peer or code, which lets equals call
		// peer.equals and requestCode.equals directly.
		this.peer = Preconditions.checkNotNull(peer);
		this.requestCode = Preconditions.checkNotNull(requestCode);
	}

	public Peer getPeer() {
		return peer;
	}

	public Object requestCode() {
		return requestCode;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((peer == null) ? 0 : peer.hashCode());
		result = prime * result
				+ ((requestCode == null) ? 0 : requestCode.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		} else if (obj == null) {
			return false;
		} else if (!(obj instanceof FriendRequest)) {
			return false;
		} 
		
		FriendRequest other = (FriendRequest) obj;
		// Both the peer and the code must match by their own equals, the same two fields hashCode
		// combines.
		if (!peer.equals(other.peer)) {
			return false;
		} else if (!requestCode.equals(other.requestCode)) {
			return false;
		}
		
		return true;
	}
}
