/*
 * Connects clients to the network layer: start, stop, peer listing and sending are passed to the
 * network driver, and start and stop also drive the network storage driver. Network events travel
 * the other way. The constructor attaches the driver to the local bus and registers this object on
 * it, so driver events reach the subscriber methods here and are reposted unchanged to the client
 * bus.
 */
package edu.mit.media.ie.shair.middleware.control;

import com.google.common.base.Preconditions;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import edu.mit.media.ie.shair.middleware.common.Control;
import edu.mit.media.ie.shair.middleware.common.Peer;
import edu.mit.media.ie.shair.middleware.common.RawMessage;
import edu.mit.media.ie.shair.middleware.event.LostPeerEvent;
import edu.mit.media.ie.shair.middleware.event.MessageReceivedEvent;
import edu.mit.media.ie.shair.middleware.event.MessageSentEvent;
import edu.mit.media.ie.shair.middleware.event.NetworkStartedEvent;
import edu.mit.media.ie.shair.middleware.event.NetworkStoppedEvent;
import edu.mit.media.ie.shair.middleware.event.NewPeerEvent;
import edu.mit.media.ie.shair.middleware.net.NetworkDriver;
import edu.mit.media.ie.shair.middleware.netstorage.NetworkStorageDriver;

import java.util.Collection;

@Singleton
class NetworkBridge implements NetworkController {

    private final NetworkDriver network;
    private final NetworkStorageDriver networkStorage;
    private final EventBus clientBus;

    @Inject
    public NetworkBridge (NetworkDriver network, NetworkStorageDriver networkStorage, @Control EventBus clientBus, EventBus localBus) {
        // The network driver is checked before anything else because addEventBus is called on it
        // at once. The storage driver is stored without a check.
        Preconditions.checkNotNull(network);

        // The driver must be attached to the local bus and this object registered on it; otherwise
        // none of the notify methods below would ever run.
        network.addEventBus(localBus);
        localBus.register(this);

        this.network = network;
        this.networkStorage = networkStorage;
        this.clientBus = Preconditions.checkNotNull(clientBus);
    }

    @Override
    public void start () {
        // Each driver is started only if it reports not started, so a second call to start does
        // nothing. The network driver is started before the storage driver.
        if (!this.network.isStarted()) {
            this.network.start();
        }
        if (!this.networkStorage.isStarted()) {
            this.networkStorage.start();
        }
    }

    @Override
    public void stop () {
        // Stopping mirrors start: each driver is stopped only if it reports started, network
        // first.
        if (this.network.isStarted()) {
            this.network.stop();
        }
        if (this.networkStorage.isStarted()) {
            this.networkStorage.stop();
        }
    }

    @Override
    public boolean isStarted() {
        // Only the network driver's state counts here, so this can be true while the storage
        // driver is stopped.
        return this.network.isStarted();
    }

    @Override
    public Collection<Peer> getPeers() {
        return this.network.getPeers();
    }

    @Override
    public void sendToAll(RawMessage message) {
        this.network.sendToAll(message);
    }

    @Override
    public void sendToOne(Peer destination, RawMessage message) {
        this.network.sendToOne(destination, message);
    }

    @Override
    public void sendToMany(Collection<Peer> destinations, RawMessage message) {
        this.network.sendToMany(destinations, message);
    }

    /**
     * Each subscriber posts the same event object to the client bus without wrapping or filtering
     * it.
     */
    @Subscribe
    public void notifySent (MessageSentEvent event) {
        this.clientBus.post(event);
    }

    @Subscribe
    public void notifyReceived (MessageReceivedEvent event) {
        this.clientBus.post(event);
    }

    @Subscribe
    public void notifyNewPeer (NewPeerEvent event) {
        this.clientBus.post(event);
    }

    @Subscribe
    public void notifyLostPeer (LostPeerEvent event) {
        this.clientBus.post(event);
    }

    @Subscribe
    public void notifyNetworkIsStarted (NetworkStartedEvent event) {
        this.clientBus.post(event);
    }

    @Subscribe
    public void notifyNetworkIsStopped (NetworkStoppedEvent event) {
        this.clientBus.post(event);
    }

}
