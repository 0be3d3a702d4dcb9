package edu.mit.media.ie.shair.middleware.profile;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import edu.mit.media.ie.shair.middleware.common.Peer;
import edu.mit.media.ie.shair.middleware.event.NewPeerEvent;
import edu.mit.media.ie.shair.middleware.event.UpdateProfileEvent;
import edu.mit.media.ie.shair.middleware.message.ProfileMessage;
import edu.mit.media.ie.shair.middleware.net.AbstractMessageReceiverPlugin;
import edu.mit.media.ie.shair.middleware.net.NetworkDriver;

import java.io.IOException;

/**
 * This plugin handles {@link ProfileMessage} generated both locally and remotely
 * and allows to propagate information about local user's profile to other devices.
 * 
 */
@Singleton
public class ProfilePropagationPlugin extends AbstractMessageReceiverPlugin<ProfileMessage> {
	private NetworkDriver network;
	private ProfilePlugin profileManager;
	
	@Inject
	public ProfilePropagationPlugin(EventBus bus, Peer localPeer, NetworkDriver network, ProfilePlugin profileManager) {
		super(bus, localPeer);
		this.network = network;
		this.profileManager = profileManager;
	}
	
	@Override
	public void messageReceived(Peer from, ProfileMessage message) throws IOException {
		logger().debug("[ProfilePropagationPlugin " + network.getLocalPeer() + "] Received profile update message from " + from + ": " + message.getProfile());
		// Stored under the sender. The resulting UpdateProfileEvent concerns a remote peer, so
		// updatedProfileEvent does not resend it.
		profileManager.storeProfile(from, message.getProfile());
	}

	@Subscribe
	public void updatedProfileEvent(UpdateProfileEvent event) {
		logger().debug("[ProfilePropagationPlugin " + network.getLocalPeer() + "] Processing update profile event for " + event.getPeer() + ".");
		//do something *only* if the event regards the local peer
		if (event.getPeer().equals(getLocalPeer()) && network.isStarted()) {
			//send to all peers
			logger().debug("[ProfilePropagationPlugin " + network.getLocalPeer() + "] Sending PROFILE message for " + event.getPeer() +
						   " to " + network.getPeers().size() + " peers because local profile has been updated.");
			// Sends the full profile, not only the changed properties.
			network.sendToAll(new ProfileMessage(event.getProfile()));
		}
	}
	
	@Subscribe
	public void newPeerEvent(NewPeerEvent event) {
		logger().debug("[ProfilePropagationPlugin " + network.getLocalPeer() + "] Sending PROFILE message for the local profile to " + event.getPeer() + " because such peer just connected.");
		//we received notification about a new peer being available, send him updates about the local profile regardless
		network.sendToOne(event.getPeer(), new ProfileMessage(profileManager.retrieveProfile(getLocalPeer())));
	}

}
