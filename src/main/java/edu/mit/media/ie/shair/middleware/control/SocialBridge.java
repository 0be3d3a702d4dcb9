/*
 * Gives clients profile, nickname and chat operations and forwards social events to them. Profile
 * reads and writes go to the ProfilePlugin, keyed by the injected local peer unless a remote peer
 * is passed in. Chat goes to the ChatPlugin. Profile-update and chat events on the local bus are
 * reposted to the client bus. Profile updates are filtered first, and a nickname change gets its
 * own event ahead of the general one.
 */
package edu.mit.media.ie.shair.middleware.control;

import com.google.common.base.Preconditions;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import edu.mit.media.ie.shair.middleware.common.Control;
import edu.mit.media.ie.shair.middleware.common.Peer;
import edu.mit.media.ie.shair.middleware.event.ChatMessageEvent;
import edu.mit.media.ie.shair.middleware.event.UpdateNickNameEvent;
import edu.mit.media.ie.shair.middleware.event.UpdateProfileEvent;
import edu.mit.media.ie.shair.middleware.profile.ProfilePlugin;
import edu.mit.media.ie.shair.middleware.social.ChatPlugin;

import java.util.Collection;
import java.util.Map;

@Singleton
class SocialBridge implements SocialController {

	private final Peer peer;
	private final ProfilePlugin profileManager;
    private final ChatPlugin chat;
    private final EventBus clientBus;

    @Inject
    public SocialBridge(Peer peer, ProfilePlugin profileManager,
            ChatPlugin chat, @Control EventBus clientBus, EventBus localBus) {

        // The local bus is not stored, only registered on, so it gets its own check before the
        // fields are set.
        Preconditions.checkNotNull(localBus);
        this.peer = Preconditions.checkNotNull(peer);
        this.profileManager = Preconditions.checkNotNull(profileManager);
        this.chat = Preconditions.checkNotNull(chat);
        this.clientBus = Preconditions.checkNotNull(clientBus);
        localBus.register(this);
    }

    @Override
    public synchronized String getNickName() {
        // Delegates with the injected local peer, so both overloads read the nickname the same
        // way.
        return getNickName(peer);
    }

    @Override
    public synchronized String getNickName(Peer peer) {
        // The parameter hides the field here, so this looks up the given peer. A non-String value
        // under the nickname key makes the cast throw ClassCastException.
        String nickName = (String)this.profileManager.retrieveProfileProperty(peer, NICKNAME_PROFILE_PROPERTY);
        // With no stored nickname the peer id is returned, so a peer whose id is "abc" and who has
        // no nickname is shown as "abc".
        if (nickName == null) {
            nickName = peer.getPeerId();
        }
        return nickName;
    }

    @Override
    public synchronized void setNickName(String nickName) {
        this.profileManager.storeProfileProperty(peer, NICKNAME_PROFILE_PROPERTY, nickName);
    }

    @Override
    public void sendChatMessage(Peer peer, String message) {
        this.chat.sendChatMessage(peer, message);
    }

    @Subscribe
    public void notifyProfileChange(UpdateProfileEvent event) {
        // An event passes when it has no profile, or when it lists at least one updated property.
        // If the profile is null, the updated-properties list is never read. An event with a
        // profile and an empty update list is dropped.
        if (event.getProfile() == null || !event.getUpdatedProperties().isEmpty()) {
            // If the nickname key is among the updated properties, an UpdateNickNameEvent is
            // posted before the general event. Its value is read from the event's new profile map.
            if (event.getProfile() != null && event.getUpdatedProperties().contains(NICKNAME_PROFILE_PROPERTY)) {
                // Send two events (nickName change and general profile change)
                this.clientBus.post(new UpdateNickNameEvent(event.getPeer(), (String)event.getProfile().get(NICKNAME_PROFILE_PROPERTY)));
            }
            this.clientBus.post(event);
        }
    }

    @Subscribe
    public void notifyChatMessage(ChatMessageEvent event) {
        this.clientBus.post(event);
    }

    @Override
    public Object getProfileProperty(String propertyName) {
        return this.profileManager.retrieveProfileProperty(peer, propertyName);
    }

    @Override
    public void setProfileProperty(String propertyName, Object propertyValue) {
        this.profileManager.storeProfileProperty(peer, propertyName, propertyValue);
    }

    @Override
    public Object getRemoteProfileProperty(Peer peer, String propertyName) {
        return this.profileManager.retrieveProfileProperty(peer, propertyName);
    }

    @Override
    public Map<String, Object> getProfile() {
        return this.profileManager.retrieveProfile(this.peer);
    }

    @Override
    public Map<String, Object> getRemoteProfile(Peer peer) {
        return this.profileManager.retrieveProfile(peer);
    }

    @Override
    public Collection<Peer> getProfiledPeers() {
        return this.profileManager.getProfiledPeers();
    }

}
