/*
 * Declares the social operations clients use: reading the local or a remote peer's profile and
 * single properties, writing local properties, handling nicknames and sending chat messages. Guice
 * uses SocialBridge unless another binding is given.
 */
package edu.mit.media.ie.shair.middleware.control;

import com.google.inject.ImplementedBy;

import edu.mit.media.ie.shair.middleware.common.Controller;
import edu.mit.media.ie.shair.middleware.common.Peer;

import java.util.Collection;
import java.util.Map;

@ImplementedBy(SocialBridge.class)
public interface SocialController extends Controller {

    /**
     * Profile key under which a nickname is stored. Nickname lookups fall back to the peer id when
     * it is absent, and updates to it trigger an UpdateNickNameEvent.
     */
    public static final String NICKNAME_PROFILE_PROPERTY = "shair.nick";
    
    Map<String, Object> getProfile();
    Map<String, Object> getRemoteProfile(Peer peer);
    Collection<Peer> getProfiledPeers();
    Object getProfileProperty(String propertyName);
    Object getRemoteProfileProperty(Peer peer, String propertyName);
    void setProfileProperty(String propertyName, Object propertyValue);
    String getNickName();
    String getNickName(Peer peer);
    void setNickName(String nickName);
    void sendChatMessage(Peer peer, String message);

}
