/*
 * Adapts a Bluetooth peer-to-peer layer to the middleware's NetworkDriver. It owns a node database
 * and a Bluetooth manager, turns their node and message callbacks into middleware events, and
 * wraps outgoing RawMessages as data messages. The local ID comes from the Android device ID or a
 * given Peer, and it is registered in the node database before the manager is built. start and
 * stop move a status field through starting and stopping states and run the manager's start or
 * stop on a new thread, which posts the started or stopped event when done.
 */
package edu.mit.media.ie.shair.network_bt;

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
import edu.mit.media.ie.shair.network_bt.bt.MP2PBTListener;
import edu.mit.media.ie.shair.network_bt.bt.MP2PBTManager;
import edu.mit.media.ie.shair.network_bt.config.MP2PNetworkConfig;
import edu.mit.media.ie.shair.network_bt.message.MP2PMessage;
import edu.mit.media.ie.shair.network_bt.message.MP2PMessageHeader;
import edu.mit.media.ie.shair.network_bt.nodedb.MP2PNode;
import edu.mit.media.ie.shair.network_bt.nodedb.MP2PNodeDB;
import edu.mit.media.ie.shair.network_bt.nodedb.MP2PNodeDBListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class MP2PNetwork extends AbstractEventExchanger implements 
	NetworkDriver, SmartNetworkCapability, MP2PBTListener, MP2PNodeDBListener {

	/**
	 * Configuration key for the local node name, which the constructor defaults to the empty
	 * string.
	 */
	public static final String NETWORK_LOCAL_NODE_NAME = "network.localNodeName";
	private String myID;
	
	private static final int NETWORK_STOPPED = 0;
	private static final int NETWORK_STARTING = 1;
	private static final int NETWORK_STARTED = 2;
	private static final int NETWORK_STOPPING = 3;
	/**
	 * Declared volatile because the threads created in start and stop write it outside the
	 * instance lock.
	 */
	private volatile int networkStatus;

	private MP2PNetworkConfig config;
	private MP2PNodeDB nodeDB;
	private MP2PBTManager btManager;

	private static final String TAG = "MP2PNetwork";

	public MP2PNetwork(Context ctx) {
        this(ctx, new Peer(generateID(ctx)));
	}

	public MP2PNetwork(Context ctx, Peer local) {
		DEBUG("MP2PNetwork constructor");
		networkStatus = NETWORK_STOPPED;

		// set Node ID from local
		this.myID = local.getPeerId();
		
		// create Configuration object
		config = new MP2PNetworkConfig(ctx);
		
		// create nodeDB
		nodeDB = new MP2PNodeDB();
		nodeDB.setMP2PNodeDBListener(this);

		// initialize default configuration parameters
		config.setDefaultS(NETWORK_LOCAL_NODE_NAME, "");
		
		// register myself to nodeDB
		MP2PNode thisNode = new MP2PNode(myID);
		// Because the local node is in the database, getPeers must filter it out by ID.
		nodeDB.register(thisNode);

		// create btManager
		btManager = new MP2PBTManager(ctx, nodeDB, myID, config, this);
	}

	@Override
	public synchronized void start() {

		DEBUG("=== start bluetooth network ===");

		// Only a stopped network can start; a call while starting, started or stopping is logged
		// and ignored.
		if(networkStatus != NETWORK_STOPPED){
			ERROR("*** network is already started");
			return;
		}

		// set status
		networkStatus = NETWORK_STARTING;

		// create thread to execute start network in background
		Thread thread = new Thread() {
			@Override
			public void run() {
				DEBUG("start btManager");
				// start btManager
				btManager.startNetwork();
				DEBUG("start done");

				// set network started status.
				networkStatus = NETWORK_STARTED;

				// notify to the upper layer
				notifyNetworkIsStarted();
			}
		};
		// start returns at once, and isStarted stays false until startNetwork finishes on the new
		// thread.
		thread.start();
	}

	@Override
	public synchronized void stop() {

		DEBUG("=== stop bluetooth network ===");

		// Only a fully started network can stop, so a stop during STARTING is ignored rather than
		// deferred.
		if(networkStatus != NETWORK_STARTED){
			ERROR("*** network is already stopped");
			return;
		}

		// set status
		networkStatus = NETWORK_STOPPING;

		// create thread to execute stop network in background
		Thread thread = new Thread() {
			@Override
			public void run() {
				DEBUG("stop btManager");
				// stop btManager
				btManager.stopNetwork();
				DEBUG("stop done");

				// set network stopped status.
				networkStatus = NETWORK_STOPPED;

				// notify to the upper layer
				notifyNetworkIsStopped();
			}
		};
		// The status becomes STOPPED before the stopped event is posted and before nodes are
		// disconnected.
		thread.start();
	}

	@Override
	public synchronized boolean isStarted() {
		return (networkStatus == NETWORK_STARTED);
	}

	@Override
	public synchronized List<Peer> getPeers() {

		// List
		List<Peer> peerList = new ArrayList<Peer>();

		// get nodeList from nodeDB
		synchronized (nodeDB) {
			List<MP2PNode> nodeList = nodeDB.getValidNodesAny();
			for(MP2PNode node: nodeList){
				// exclude myself from the list
				if (node.getID().equals(myID)) {
					continue;
				}
				// make peer object from valid remote node
				peerList.add(node2Peer(node.getID()));
			}
		}
		return peerList;
	}

	@Override
	public synchronized void sendToOne(Peer dest, RawMessage rawMsg) {
		DEBUG("sendToOne()");

		// make message from RawMessage
		MP2PMessageHeader header = new MP2PMessageHeader(MP2PMessageHeader.MSGTYPE_DATA);
		MP2PMessage msg = new MP2PMessage(header, rawMsg);

		// get peerID from Peer object
		String destID = dest.getPeerId();

		// check BT path, and send message. Without an enabled path nothing is sent and no
		// MessageSentEvent is posted.
		if(btManager.isBTPathEnabled(destID)){
			// notify to the upper layer
			DEBUG("sendEvent: MessageSentEvent");
			// The event is posted before btManager.send runs, so it marks an attempted send, not a
			// delivered one.
			sendEvent(new MessageSentEvent(dest, rawMsg));
			btManager.send(destID, msg);
		}
	}

	@Override
	public synchronized void sendToMany(Collection<Peer> dests, RawMessage rawMsg) {
		DEBUG("sendToMany()");
		// Each peer goes through sendToOne, so peers without an enabled path are skipped without
		// an error.
		for (Peer peer: dests) {
			sendToOne(peer, rawMsg);
		}
	}

	@Override
	public synchronized void sendToAll(RawMessage rawMsg) {
		DEBUG("sendToAll()");
		// getPeers leaves out the local node, so a broadcast is never sent to this device.
		sendToMany(getPeers(), rawMsg);
	}

	@Override
	public Peer getLocalPeer() {
		DEBUG("getLocalPeer()");
		// A new Peer is built from the stored ID on every call.
		return node2Peer(myID);
	}

	@Override
	public void suggestStopReconfiguration() {
		DEBUG("stop-reconfiguration is called");
	}

	@Override
	public void suggestStartReconfiguration() {
		DEBUG("start-reconfiguration is called");
	}

	private void notifyNetworkIsStarted() {
		DEBUG("sendEvent: NetworkStartedEvent");
		sendEvent(new NetworkStartedEvent());
	}

	private void notifyNetworkIsStopped() {
		DEBUG("sendEvent: NetworkStoppedEvent");
		sendEvent(new NetworkStoppedEvent());
		
		// Nodes are disconnected only after NetworkStoppedEvent has been posted.
		btManager.disconnectFromAllNodes();
	}

	@Override
	public void nodeDBNotifyLostNode(MP2PNode node) {
		DEBUG("sendEvent: LostPeerEvent");
		// The lost-peer event is posted before the Bluetooth link to that node is dropped.
		sendEvent(new LostPeerEvent(node2Peer(node.getID())));

		// We also need to call disconnectFromNode here
		DEBUG("call disconnectFromNode");
		btManager.disconnectFromNode(node.getID());
	}

	@Override
	public void nodeDBNotifyNewNode(MP2PNode node) {
		DEBUG("sendEvent: NewPeerEvent");
		sendEvent(new NewPeerEvent(node2Peer(node.getID())));
	}

	@Override
	public void btNotifyReceived(String sourceID, MP2PMessage msg) {
		DEBUG("sendEvent: MessageReceivedEvent");
		// Only the message payload reaches the upper layer.
		sendEvent(new MessageReceivedEvent(node2Peer(sourceID), msg.getPayload()));
	}

	private Peer node2Peer(String nodeID) {
		return new Peer(nodeID);
	}

	/**
	 * Pads short IDs to 16 characters, so a 14-character ID gets two leading zeros. A longer ID
	 * makes padding negative, and the ID is returned unchanged.
	 */
	private static final String generateID(Context ctx) {
		// use "android_id", padded with leading zeros to 16 characters
		String id = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
		int padding = 16 - id.length();
		for (int i=0; i < padding;i++) {
		    id = "0" + id;
		}
		return id;
	}
	
	private void DEBUG(String msg) {
		Log.d(TAG, msg);
	}

	private void ERROR(String msg) {
		Log.e(TAG, msg);
	}
}
