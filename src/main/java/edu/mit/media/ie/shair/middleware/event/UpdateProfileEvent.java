/*
 * Event for a changed peer profile, carrying the whole profile map and the set of property names
 * that changed, both held by reference as given.
 */
package edu.mit.media.ie.shair.middleware.event;

import edu.mit.media.ie.shair.middleware.common.Event;
import edu.mit.media.ie.shair.middleware.common.Peer;

import java.util.Map;
import java.util.Set;

/**
 * The profile of a peer changed. A null profile means that the profile was removed.
 */
public class UpdateProfileEvent extends Event {

	private static final long serialVersionUID = 436290871254409113L;
	private final Peer peer;
	/**
	 * The caller's map is not copied, so later changes to it show through getProfile.
	 */
	private final Map<String, Object> profile;
	private final Set<String> updatedProperties;

	public UpdateProfileEvent(Peer peer, Map<String, Object> profile, Set<String> updatedProperties) {
		this.peer = peer;
		this.profile = profile;
		this.updatedProperties = updatedProperties;
	}

	public Peer getPeer() {
		return peer;
	}

	public Map<String, Object> getProfile() {
		return profile;
	}

	public Set<String> getUpdatedProperties() {
		return updatedProperties;
	}

	@Override
	public String toString() {
		// Only the peer and the changed property names are printed; the profile values are left
		// out of the log text.
		return "UpdateProfileEvent(" + peer + ", " + updatedProperties + ")";
	}
}
