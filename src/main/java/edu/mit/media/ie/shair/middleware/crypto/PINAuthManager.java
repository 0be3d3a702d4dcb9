/*
 * Holds the network driver, crypto manager, profile plugin and property manager that friend
 * authentication between peers uses. Received messages are logged to standard output. Private
 * helpers rebuild a peer's public key from its profile, rebuild the local private key from a
 * stored property, and mark a peer as authenticated in its profile.
 */
package edu.mit.media.ie.shair.middleware.crypto;

import com.google.common.eventbus.Subscribe;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import edu.mit.media.ie.shair.middleware.base.PropertyManagerPlugin;
import edu.mit.media.ie.shair.middleware.common.AbstractEventExchanger;
import edu.mit.media.ie.shair.middleware.common.Peer;
import edu.mit.media.ie.shair.middleware.event.MessageReceivedEvent;
import edu.mit.media.ie.shair.middleware.event.UpdateProfileEvent;
import edu.mit.media.ie.shair.middleware.net.NetworkDriver;
import edu.mit.media.ie.shair.middleware.profile.ProfilePlugin;

import java.security.PrivateKey;
import java.security.PublicKey;

@Singleton
public class PINAuthManager extends AbstractEventExchanger {

    private NetworkDriver network;
    private CryptoManager cryptoManager;
    private ProfilePlugin profilePlugin;
    private PropertyManagerPlugin propertyManager;

    @Inject
    public PINAuthManager(NetworkDriver network, CryptoManager cryptoManager, ProfilePlugin profilePlugin, PropertyManagerPlugin propertyManager) {
        this.network = network;
        this.cryptoManager = cryptoManager;
        this.profilePlugin = profilePlugin;
        this.propertyManager = propertyManager;
    }

    public void sendFriendRequest(Peer peer) {
    }

    public void confirmFriendRequest(Peer peer, int authenticationCode) {

    }

    public void removeFriend(Peer peer) {
        
    }

    @Subscribe
    public void messageReceivedEvent(MessageReceivedEvent event) {
        // Only the sender is printed; the message content is not read.
        System.out.println("Event received! Message from: " + event.getSender());
    }

    private PublicKey getPublicKeyOfPeer(Peer peer) {
        // The profile property must hold the encoded key as a byte array; any other type makes the
        // cast throw ClassCastException.
        byte[] encodedKey = (byte[])profilePlugin.retrieveProfileProperty(peer, "shair.publickey");
        return this.cryptoManager.createPublicKey(encodedKey);
    }

    private void confirmFriendShip(Peer peer) {
        // Stores Boolean true for the given peer under "shair.authenticated", through the same
        // profile plugin that holds peer keys.
        this.profilePlugin.storeProfileProperty(peer, "shair.authenticated", true); 
    }

    @Subscribe
    public void someProfileHasChanged(UpdateProfileEvent event) {
    }

    private PrivateKey getLocalPrivateKey() {
        // The local private key is kept as encoded bytes in the property manager rather than in a
        // profile, and is decoded by the injected crypto manager.
        byte[] encodedKey = (byte[])propertyManager.getProperty("shair.privatekey");
        return this.cryptoManager.createPrivateKey(encodedKey);
    }

}
