/*
 * Accepts incoming RFCOMM connections under one service name and UUID, and keeps at most one
 * outgoing sender and one incoming receiver per peer node ID. startServer opens the server socket
 * and runs run() on its own thread. run() loops on accept(), prunes dead receivers, and registers
 * a new receiver when the ID it reports matches a Bluetooth path in the node database for the same
 * device. send() creates or restarts the sender for a destination. stopServer closes the server
 * socket to unblock accept() and joins the thread, which then stops every link; both maps are
 * guarded by locking the map object itself.
 */
package edu.mit.media.ie.shair.network_bt.bt.datalink;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import edu.mit.media.ie.shair.network_bt.bt.MP2PBTNodePath;
import edu.mit.media.ie.shair.network_bt.message.MP2PMessage;
import edu.mit.media.ie.shair.network_bt.nodedb.MP2PNodeDB;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map.Entry;
import java.util.Set;
import java.util.UUID;

public class MP2PDataLinkServer implements Runnable {

	private BluetoothAdapter adapter;
	private BluetoothServerSocket serverSock;

	/**
	 * Set true by startServer and false by stopServer; run() loops while it is true and, after
	 * leaving the loop, closes all links only if it is false.
	 */
	private boolean running = false;

	private String myID;
	private MP2PNodeDB nodeDB;
	private UUID uuid;
	private String serviceName;

	private MP2PDataLinkListener dataLinkListener = null;

	/**
	 * Outgoing senders keyed by destination node ID, created on the first send() to that ID and
	 * guarded by synchronizing on this map.
	 */
	private HashMap<String, MP2PDataLinkSender> dataLinkInitiatorMap;
	/**
	 * Incoming receivers keyed by the ID each peer reports in init(); an entry is replaced when
	 * that peer reconnects and is pruned at a later accept once invalid.
	 */
	private HashMap<String, MP2PDataLinkReceiver> dataLinkReceiverMap;

	private Thread thread;

	private static final String TAG = "MP2PDataLinkServer";

	/**
	 * Constructor
	 * @param myID
	 * @param adapter
	 * @param dataLinkListener
	 */
	public MP2PDataLinkServer(String myID, MP2PNodeDB nodeDB, UUID uuid, String serviceName, BluetoothAdapter adapter, 
			MP2PDataLinkListener dataLinkListener) {
		this.myID = myID;
		this.nodeDB = nodeDB;
		this.uuid = uuid;
		this.serviceName = serviceName;
		this.adapter = adapter;
		this.dataLinkListener = dataLinkListener;
		dataLinkReceiverMap = new HashMap<String, MP2PDataLinkReceiver>();
		dataLinkInitiatorMap = new HashMap<String, MP2PDataLinkSender>();
	}	

	/**
	 * start the Server
	 */
	public void startServer() {
		// A second call without stopServer throws instead of opening a second server socket and
		// thread.
		if(running) {
			throw new RuntimeException("MP2PDataLinkServer already started");
		}
		running = true;

		try{
			DEBUG("create server socket for data link with listenUsingRfcommWithServiceRecord: " + serviceName);
			serverSock = adapter.listenUsingRfcommWithServiceRecord(serviceName, uuid);
		} catch(IOException e) {
			ERROR("server scoket create failed: " + e);
			throw new RuntimeException("MP2PDataLinkServer socket create failed");
		}
		// The accept loop gets its own thread because accept() blocks until a peer connects.
		thread = new Thread(this);
		thread.start();
	}

	/**
	 * stop the server
	 */
	public void stopServer() {
		if(!running) {
			throw new RuntimeException("MP2PDataLinkServer already stopped");
		}
		// Cleared before closing, so that run(), once accept() fails, sees the stop and closes
		// every link instead of just exiting.
		running = false;

		DEBUG("close server sock");
		try{
			// Closing the socket makes the blocked accept() throw, which breaks run() out of its
			// loop.
			serverSock.close();
		} catch(IOException e) {
			ERROR("close serverSock failed: " + e);
			throw new RuntimeException("MP2PDataLinkServer close server socket failed");
		}

		DEBUG("join server thread");
		try{
			// Waits until run() has finished closing all links, so they are down when stopServer
			// returns.
			thread.join();
			DEBUG("join done");
		} catch(InterruptedException e) {
			ERROR("server join failed interrupted - exiting anyway");
		}
	}

	/**
	 * close connection with the peer specified by the targetID
	 * @param targetID
	 */
	public void closeConnection(String targetID) {
		DEBUG("closeConnection");

		// close the links with the peer specified by targetID
		DEBUG("close initiator data link");
		MP2PDataLinkSender dataLinkSender;
		// The lock covers only the lookup; stopping happens outside it, and the entries stay in
		// both maps.
		synchronized(dataLinkInitiatorMap) {
			dataLinkSender = dataLinkInitiatorMap.get(targetID);
		}
		if(dataLinkSender != null) {
			dataLinkSender.stopSender();
		}

		MP2PDataLinkReceiver dataLinkReceiver;
		synchronized(dataLinkReceiverMap) {
			dataLinkReceiver = dataLinkReceiverMap.get(targetID);
		}
		if(dataLinkReceiver != null) {
			dataLinkReceiver.stopReceiver();
		}
	}

	/**
	 * close connection with all the peers
	 */
	public void closeAllConnection() {
		DEBUG("closeAllConnection");

		// close initiator links
		synchronized(dataLinkInitiatorMap) {
			DEBUG("close initiator data link");
			Set<Entry<String, MP2PDataLinkSender>> dataLinkSenderList = dataLinkInitiatorMap.entrySet();
			for(Entry<String, MP2PDataLinkSender> dataLinkSenderVal : dataLinkSenderList) {
				MP2PDataLinkSender dataLinkSender = dataLinkSenderVal.getValue();
				dataLinkSender.stopSender();
			}
			// Entries are removed after stopping, so the next send() to any peer builds a fresh
			// sender.
			dataLinkInitiatorMap.clear();
		}

		// close receiver links
		synchronized(dataLinkReceiverMap) {
			DEBUG("close receiver data link");
			Set<Entry<String, MP2PDataLinkReceiver>> dataLinkReceiverList = dataLinkReceiverMap.entrySet();
			for(Entry<String, MP2PDataLinkReceiver> dataLinkReceiverVal : dataLinkReceiverList) {
				MP2PDataLinkReceiver dataLinkReceiver = dataLinkReceiverVal.getValue();
				dataLinkReceiver.stopReceiver();
			}
			dataLinkReceiverMap.clear();
		}
	}

	/**
	 * send a msg the destID node
	 * @param destID
	 * @param msg
	 */
	public void send(String destID, MP2PMessage msg) {
		DEBUG("send()");
		// Lookup, creation, restart and send all run under the map lock, so concurrent sends to
		// one destination share a single sender and are serialized.
		synchronized(dataLinkInitiatorMap) {
			MP2PDataLinkSender dataLinkSender = dataLinkInitiatorMap.get(destID);
			if(dataLinkSender == null) {
				DEBUG("create new datalink");
				dataLinkSender = new MP2PDataLinkSender(destID, myID, nodeDB, uuid);
				dataLinkInitiatorMap.put(destID, dataLinkSender);
			}

			// A sender that exists but reports itself invalid is started again before send(msg) is
			// called on it.
			if(dataLinkSender.getValid() == false) {
				DEBUG("threa is not alive");
				dataLinkSender.startSender();
			}
			dataLinkSender.send(msg);	
		}
	}

	@Override
	public void run() {
		while(running) {
			BluetoothSocket sock = null;

			try {
				DEBUG("bluetooth socket serverSock.accept()");
				sock = serverSock.accept();
			} catch(IOException e) {
				ERROR("*** accept failed: " + e);
				// Any accept failure ends the loop, including the one caused by stopServer closing
				// the socket.
				break;
			}
			DEBUG("accepted!");

			synchronized(dataLinkReceiverMap) {
				/*** gabage dataLinkReceiverMap element ***/
				Iterator<Entry<String, MP2PDataLinkReceiver>> it = dataLinkReceiverMap.entrySet().iterator();
				// Drops entries whose receiver is null or reports getValid() false; removing
				// through the iterator keeps the traversal valid while deleting.
				while(it.hasNext()) {
					Entry<String, MP2PDataLinkReceiver> entry = it.next();
					MP2PDataLinkReceiver dataLinkReceiver = entry.getValue();
					if(dataLinkReceiver == null || dataLinkReceiver.getValid() == false) {
						String key = entry.getKey();
						DEBUG("remove receiver: " + key);
						it.remove();
					}
				}

				/*** add new link ***/
				MP2PDataLinkReceiver dataLinkReceiver = new MP2PDataLinkReceiver(sock, myID, nodeDB, dataLinkListener);

				// init() yields the ID the peer claims, or null. The link is kept only when nodeDB's
				// Bluetooth path for that ID is the device this socket comes from; otherwise it is
				// closed, neither stored nor started. An existing entry for the same ID is stopped
				// when the new one replaces it.
				String sourceID = dataLinkReceiver.init();
				MP2PBTNodePath btNodePath = null;
				if(sourceID != null) {
					synchronized(nodeDB) {
						btNodePath = (MP2PBTNodePath) nodeDB.getNodePath(sourceID, MP2PBTNodePath.TYPE);
					}
				}
				if(btNodePath != null && btNodePath.getDevice().equals(sock.getRemoteDevice())) {
					MP2PDataLinkReceiver oldReceiver = dataLinkReceiverMap.put(sourceID, dataLinkReceiver);
					if(oldReceiver != null) {
						oldReceiver.stopReceiver();
					}
					dataLinkReceiver.startReceiver();
				} else if(sourceID != null) {
					dataLinkReceiver.closeConnection();
				}
			}
		}

		// Also reached when accept() fails while still running; the existing links are then left
		// open.
		if(running == false) {
			DEBUG("closeAllConnection call");
			closeAllConnection();
		}
	}

	private void DEBUG(String msg) {
		Log.d(TAG, msg);
	}

	private void ERROR(String msg) {
		Log.e(TAG, msg);
	}
}
