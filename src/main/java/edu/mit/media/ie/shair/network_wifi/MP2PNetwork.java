/*
 * Adapts a Wi-Fi peer layer to the middleware's network driver: driver calls (start, stop, send,
 * peer listing) become calls on the Wi-Fi manager, and node-database and Wi-Fi callbacks become
 * middleware events posted through sendEvent. The constructor builds the config, the node database
 * holding the local node, the power lock and the Wi-Fi manager, and registers this object as
 * listener of both the database and the manager. Start and stop run the manager on a background
 * thread, move networkStatus through starting/started or stopping/stopped, and post the matching
 * event when done. Peers are identified only by node ID strings.
 */
package edu.mit.media.ie.shair.network_wifi;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import edu.mit.media.ie.shair.middleware.common.AbstractEventExchanger;
import edu.mit.media.ie.shair.middleware.common.Peer;
import edu.mit.media.ie.shair.middleware.common.RawMessage;
import edu.mit.media.ie.shair.middleware.event.LostPeerEvent;
import edu.mit.media.ie.shair.middleware.event.MessageReceivedEvent;
import edu.mit.media.ie.shair.middleware.event.MessageSentEvent;
import edu.mit.media.ie.shair.middleware.event.NetworkStartedEvent;
import edu.mit.media.ie.shair.middleware.event.NetworkStoppedEvent;
import edu.mit.media.ie.shair.middleware.event.NewPeerEvent;
import edu.mit.media.ie.shair.middleware.net.NetworkDriver;
import edu.mit.media.ie.shair.middleware.net.SmartNetworkCapability;
import edu.mit.media.ie.shair.network_wifi.config.MP2PNetworkConfig;
import edu.mit.media.ie.shair.network_bt.message.MP2PMessage;
import edu.mit.media.ie.shair.network_bt.message.MP2PMessageHeader;
import edu.mit.media.ie.shair.network_bt.nodedb.MP2PNode;
import edu.mit.media.ie.shair.network_bt.nodedb.MP2PNodeDB;
import edu.mit.media.ie.shair.network_bt.nodedb.MP2PNodeDBListener;
import edu.mit.media.ie.shair.network_wifi.power.MP2PPower;
import edu.mit.media.ie.shair.network_wifi.wifi.MP2PAPListener;
import edu.mit.media.ie.shair.network_wifi.wifi.MP2PWifiListener;
import edu.mit.media.ie.shair.network_wifi.wifi.MP2PWifiManager;
import edu.mit.media.ie.shair.network_wifi.wifi.MP2PWifiManagerDebugListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class MP2PNetwork extends AbstractEventExchanger implements
		NetworkDriver, SmartNetworkCapability,
		MP2PWifiListener, MP2PNodeDBListener {
	/**
	 * Preference key for the local node's name; the constructor defaults it to an empty string.
	 */
	public final static String NETWORK_LOCAL_NODE_NAME = "network.localNodeName";
	/************************************************************
     * Constant Definitions
	 ************************************************************/
	private static final int NETWORK_STOPPED = 0;
	/**
	 * Lifecycle values for networkStatus: start acts only from STOPPED and stop only from STARTED,
	 * so calls made while starting or stopping are ignored.
	 */
	private static final int NETWORK_STARTING = 1;
	private static final int NETWORK_STARTED = 2;
	private static final int NETWORK_STOPPING = 3;
	/************************************************************
     * Object Field Definitions
	 ************************************************************/
	private MP2PNodeDB nodeDB;
	private MP2PNetworkConfig config;
	private MP2PWifiManager wifiManager;
	private MP2PPower power;

	private String myName;
	private String myID;

	/**
	 * Written by the background threads in start and stop outside the object lock, so volatile
	 * keeps isStarted and the state checks reading the latest value.
	 */
	private volatile int networkStatus;

	/************************************************************
     * Constructors
	 ************************************************************/
    /**
     * Creates the network layer using the application context.  The Peer's ID is
     * generated from the application context.
     * @param ctx The application context.
     */
	public MP2PNetwork(Context ctx) {
        this(ctx, new Peer(generateID(ctx)));
    }

    public MP2PNetwork(Context ctx, Peer localPeer) {
		DEBUG("MP2PNetwork constructor");

		networkStatus = NETWORK_STOPPED;
        myID = localPeer.getPeerId();

		config = new MP2PNetworkConfig(ctx);
		nodeDB = new MP2PNodeDB();
		nodeDB.setMP2PNodeDBListener(this);

		// Stores "" only when the key is absent, so loadS returns a saved name or else the empty
		// string.
		config.setDefaultS(NETWORK_LOCAL_NODE_NAME, "");
		myName = config.loadS(NETWORK_LOCAL_NODE_NAME);

		MP2PNode localNode = new MP2PNode(myID, myName);
		// The local node sits in the database with the remote ones; getPeers skips it by comparing
		// against myID.
		nodeDB.register(localNode);

		power = new MP2PPower(ctx);

		wifiManager = new MP2PWifiManager(ctx, nodeDB, myID, config);
		wifiManager.setMP2PWifiListener(this);
	}

    /**
     * Calls the generated-ID constructor first so that wifiManager exists before the debug
     * listener is attached to it.
     */
    public MP2PNetwork(Context ctx, MP2PWifiManagerDebugListener debugListener) {
        this(ctx);
        wifiManager.setMP2PDebugListener(debugListener);
    }

	/************************************************************
     * Network Driver and Smart Network Capability Methods
	 ************************************************************/
	@Override
	public synchronized void start() {
		DEBUG("start()");
		if (networkStatus == NETWORK_STOPPED) {
			// Set before the thread runs, so a second start call made while startup is in progress
			// falls through the STOPPED check.
			networkStatus = NETWORK_STARTING;
			// The power lock is taken here and released only in stop.
			power.lock();
			Thread thread = new Thread() {
                @Override
                public void run() {
                    DEBUG("start wifiManager");
                    wifiManager.startNetwork();
                    DEBUG("start done");
                    // STARTED is set only after startNetwork returns, so until then isStarted is
                    // false and stop does nothing.
                    networkStatus = NETWORK_STARTED;
                    notifyNetworkIsStarted();
                }
            };
			thread.start();
		}
	}

	@Override
	public synchronized void stop() {
		if (networkStatus == NETWORK_STARTED) {
			networkStatus = NETWORK_STOPPING;
			Thread thread = new Thread() {
                @Override
                public void run() {
                    DEBUG("stop wifiManager");
                    wifiManager.stopNetwork();
                    DEBUG("stop done");
                    networkStatus = NETWORK_STOPPED;
                    notifyNetworkIsStopped();
                }
            };
			thread.start();
			// Runs right after the stop thread is launched, not after stopNetwork has finished.
			power.unlock();
		}
	}

	@Override
	public synchronized boolean isStarted() {
		return networkStatus == NETWORK_STARTED;
	}

	@Override
	public synchronized List<Peer> getPeers() {
		List<Peer> peerList = new ArrayList<Peer>();

		// Holds the database lock while walking its node list; excluding myID means only remote
		// peers are returned.
		synchronized(nodeDB) {
			List<MP2PNode> nodeList = nodeDB.getValidNodesAny();
			for (MP2PNode node : nodeList) {
				if (!node.getID().equals(myID)) {
					peerList.add(node2Peer(node.getID()));
				}
			}
			return peerList;
		}
	}

	@Override
	public synchronized void sendToOne(Peer dest, RawMessage rawMsg) {
		MP2PMessageHeader header = new MP2PMessageHeader(MP2PMessageHeader.MSGTYPE_DATA);
		MP2PMessage msg = new MP2PMessage(header, rawMsg);
		String destID = dest.getPeerId();

		// The sent event goes out only when a Wi-Fi path to destID is enabled. Otherwise nothing is
		// transmitted and no event is posted.
		if (wifiManager.isWifiPathEnabled(destID)) {
			DEBUG("sendEvent: MessageSentEvent");
			// The sent event is posted before the message is handed to send.
			sendEvent(new MessageSentEvent(dest, rawMsg));
			wifiManager.send(destID, msg);
		}

	}

	@Override
	public synchronized void sendToMany(Collection<Peer> dests,
			RawMessage rawMsg) {
		for (Peer peer : dests) {
			sendToOne(peer, rawMsg);
		}
	}

	@Override
	public synchronized void sendToAll(RawMessage rawMsg) {
		// Uses getPeers, which leaves out the local node, so nothing is sent to this device.
		this.sendToMany(this.getPeers(), rawMsg);
	}

    @Override
    public Peer getLocalPeer() {
        return node2Peer(myID);
    }

    @Override
	public void suggestStopReconfiguration() {
		DEBUG("stop reconfiguration is called");
		if (wifiManager != null) {
			// true locks the current Wi-Fi mode against reconfiguration;
			// suggestStartReconfiguration passes false to release it.
			wifiManager.setModeLock(true);
		}
	}

	@Override
	public void suggestStartReconfiguration() {
		DEBUG("start reconfiguration is called");
		if (wifiManager != null) {
			wifiManager.setModeLock(false);
		}
	}
	/************************************************************
     * Notify the network started event
	 ************************************************************/
	private void notifyNetworkIsStarted() {
		DEBUG("sendEvent: NetworkStartedEvent");
		sendEvent(new NetworkStartedEvent());
	}
	/************************************************************
     * Notify the network stopped event
	 ************************************************************/
	private void notifyNetworkIsStopped() {
		DEBUG("sendEvent: NetworkStoppedEvent");
		sendEvent(new NetworkStoppedEvent());
		// Connections are dropped after the stopped event has been posted.
		wifiManager.disconnectFromAllNodes();
	}
	/************************************************************
     * Setter for various listeners to the network
	 ************************************************************/
	public void setMP2PAPListener(MP2PAPListener listener) {
		wifiManager.setMP2PAPListener(listener);
	}
	/************************************************************
     * Implementation of MP2PNodeDBListener
	 ************************************************************/
	@Override
	public void nodeDBNotifyLostNode(MP2PNode node) {
		DEBUG("nodeDBNotifyLostNode");
		DEBUG("sendEvent: LostPeerEvent");
		// The lost-peer event goes out before the node's connection is torn down.
		sendEvent(new LostPeerEvent(node2Peer(node.getID())));

		DEBUG("call disconnectFromNode");
		wifiManager.disconnectFromNode(node.getID());
	}

	@Override
	public void nodeDBNotifyNewNode(MP2PNode node) {
		DEBUG("nodeDBNotifyNewNode");
		DEBUG("sendEvent: NewPeerEvent");
		sendEvent(new NewPeerEvent(node2Peer(node.getID())));
	}
	/************************************************************
     * Implementation of MP2PWifiListener
	 ************************************************************/
	@Override
	public void wifiNotifyReceived(String sourceID, MP2PMessage msg) {
        DEBUG("sendEvent: MessageReceivedEvent");
        // Only the payload is passed on; the MP2P header is dropped.
        sendEvent(new MessageReceivedEvent(node2Peer(sourceID), msg.getPayload()));
	}

    /************************************************************
     * MP2P SPECIFIC METHODS
     ************************************************************/

    private Peer node2Peer(String nodeID) {
        return new Peer(nodeID);
    }

    /**
     * Left-pads the Android ID with '0' to 16 characters, e.g. a 15-character ID gets one leading
     * zero; an ID of 16 or more characters makes padding zero or negative and is returned
     * unchanged.
     */
    private static final String generateID(Context ctx) {
        String id = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);

        // left-pad the id with zeros to 16 characters
        int padding = 16 - id.length();
        for (int i = 0; i < padding; i++) {
            id = "0" + id;
        }
        return id;
    }


	/************************************************************
     * Private method for debugging
     ************************************************************/
	private void DEBUG(String msg) {
		Log.d(TAG, msg);
	}

	private static final String TAG = "MP2PNetwork";
}
