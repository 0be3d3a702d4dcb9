package edu.mit.media.ie.shair.middleware.social;

import edu.mit.media.ie.shair.middleware.common.Peer;
import edu.mit.media.ie.shair.middleware.common.PeerNotAvailableException;

import java.util.Collection;

/**
 * An entity responsible for keeping track of friends.
 *
 */

public interface FriendshipManager {
	
	/**
	 * Adds a given friend.
	 * 
	 * @param friend friend
	 * @return true, if it was able to successfully add the given friend
	 * @throws PeerNotAvailableException the peer not available exception
	 */
	public boolean addFriend(Peer friend) throws PeerNotAvailableException;

	/**
	 * Removes a friend.
	 * 
	 * @param friend friend
	 * @return true, if successful
	 */
	public boolean removeFriend(Peer friend);
	
	/**
	 * Tells whether a given peer is a friend.
	 * 
	 * @param peer peer
	 * @return true, if if it is a friend
	 */
	public boolean isFriend(Peer peer);
	
	/**
	 * Sends a friend request to a given peer.
	 * 
	 * @param friend the peer
	 * @param requestCode the request code
	 * @return true, if successfully requested the peer as a friend
	 * @throws PeerNotAvailableException the peer not available exception
	 */
	public boolean sendFriendRequest(Peer friend, Object requestCode) throws PeerNotAvailableException;
	
	/**
	 * Confirms a friend request from a given peer.
	 * The given request code may or may not match the one sent by the peer. In case it does not match, the request shall not be considered.
	 * 
	 * @return true, if the request was confirmed
	 * @throws WrongConfirmationCodeException the wrong confirmation code exception
	 */
	public boolean confirmFriendRequest(Peer peer, Object requestCode) throws WrongConfirmationCodeException;

	/**
	 * Gets the current recognized friends.
	 * 
	 * @return the friends
	 */
	public Collection<Peer> getFriends();

	public Collection<FriendRequest> getFriendRequests();

}
