package edu.mit.media.ie.shair.network_wifi.wifi.datalink;

import android.util.Log;

import edu.mit.media.ie.shair.network_bt.bt.datalink.MP2PDataLinkListener;
import edu.mit.media.ie.shair.network_bt.message.MP2PMessage;
import edu.mit.media.ie.shair.network_bt.nodedb.MP2PNodeDB;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map.Entry;

/**
 * Accepts incoming TCP data links on a fixed port and keeps one sender and one receiver per peer
 * ID. Each map is guarded by synchronizing on the map itself. The server is started and stopped
 * once per AP/node cycle; a failed bind leaves it stopped.
 */
public class MP2PDataLinkServer implements Runnable {

	/** TCP port of the data link, the same on every device */
	public static final int PORT = 47001;

	private ServerSocket serverSock;

	private boolean running = false;

	private String myID;
	private MP2PNodeDB nodeDB;

	private MP2PDataLinkListener dataLinkListener = null;

	private HashMap<String, MP2PDataLinkSender> dataLinkInitiatorMap;
	private HashMap<String, MP2PDataLinkReceiver> dataLinkReceiverMap;

	private Thread thread;

	private static final String TAG = "MP2PDataLinkServer";

	public MP2PDataLinkServer(String myID, MP2PNodeDB nodeDB) {
		this.myID = myID;
		this.nodeDB = nodeDB;
		dataLinkReceiverMap = new HashMap<String, MP2PDataLinkReceiver>();
		dataLinkInitiatorMap = new HashMap<String, MP2PDataLinkSender>();
	}

	public void setMP2PDataLinkListener(MP2PDataLinkListener dataLinkListener) {
		this.dataLinkListener = dataLinkListener;
	}

	/**
	 * start the Server
	 */
	public void startServer() {
		try {
			DEBUG("create server socket for data link on port " + PORT);
			serverSock = new ServerSocket();
			serverSock.setReuseAddress(true);
			serverSock.bind(new InetSocketAddress(PORT));
		} catch (IOException e) {
			ERROR("server socket create failed: " + e);
			return;
		}
		running = true;
		thread = new Thread(this);
		thread.start();
	}

	/**
	 * stop the server; closing the server socket ends the accept loop, which closes every link
	 */
	public void stopServer() {
		if (!running) {
			return;
		}
		running = false;
		try {
			serverSock.close();
		} catch (IOException e) {
			ERROR("close serverSock failed: " + e);
		}

		DEBUG("join server thread");
		try {
			thread.join();
			DEBUG("join done");
		} catch (InterruptedException e) {
			ERROR("server join failed interrupted - exiting anyway");
		}
	}

	/**
	 * close connection with the peer specified by the targetID
	 */
	public void closeConnection(String targetID) {
		DEBUG("closeConnection");
		MP2PDataLinkSender dataLinkSender;
		synchronized (dataLinkInitiatorMap) {
			dataLinkSender = dataLinkInitiatorMap.get(targetID);
		}
		if (dataLinkSender != null) {
			dataLinkSender.stopSender();
		}

		MP2PDataLinkReceiver dataLinkReceiver;
		synchronized (dataLinkReceiverMap) {
			dataLinkReceiver = dataLinkReceiverMap.get(targetID);
		}
		if (dataLinkReceiver != null) {
			dataLinkReceiver.stopReceiver();
		}
	}

	/**
	 * close connection with all the peers
	 */
	public void closeAllConnection() {
		DEBUG("closeAllConnection");
		synchronized (dataLinkInitiatorMap) {
			for (MP2PDataLinkSender dataLinkSender : dataLinkInitiatorMap.values()) {
				dataLinkSender.stopSender();
			}
			dataLinkInitiatorMap.clear();
		}
		synchronized (dataLinkReceiverMap) {
			for (MP2PDataLinkReceiver dataLinkReceiver : dataLinkReceiverMap.values()) {
				dataLinkReceiver.stopReceiver();
			}
			dataLinkReceiverMap.clear();
		}
	}

	/**
	 * send a msg to the destID node, through its sender (created and started on demand)
	 */
	public void send(String destID, MP2PMessage msg) {
		DEBUG("send()");
		synchronized (dataLinkInitiatorMap) {
			MP2PDataLinkSender dataLinkSender = dataLinkInitiatorMap.get(destID);
			if (dataLinkSender == null) {
				DEBUG("create new datalink");
				dataLinkSender = new MP2PDataLinkSender(destID, myID, nodeDB);
				dataLinkInitiatorMap.put(destID, dataLinkSender);
			}
			if (dataLinkSender.getValid() == false) {
				dataLinkSender.startSender();
			}
			dataLinkSender.send(msg);
		}
	}

	@Override
	public void run() {
		while (running) {
			Socket sock = null;
			try {
				sock = serverSock.accept();
			} catch (IOException e) {
				ERROR("accept failed: " + e);
				break;
			}
			DEBUG("accepted!");

			synchronized (dataLinkReceiverMap) {
				// drop dead receivers
				Iterator<Entry<String, MP2PDataLinkReceiver>> it = dataLinkReceiverMap.entrySet().iterator();
				while (it.hasNext()) {
					if (it.next().getValue().getValid() == false) {
						it.remove();
					}
				}

				MP2PDataLinkReceiver dataLinkReceiver = new MP2PDataLinkReceiver(sock, myID, nodeDB, dataLinkListener);
				String sourceID = dataLinkReceiver.init();
				if (sourceID != null) {
					// a peer that reconnects replaces its earlier receiver, which is stopped
					MP2PDataLinkReceiver oldReceiver = dataLinkReceiverMap.put(sourceID, dataLinkReceiver);
					if (oldReceiver != null) {
						oldReceiver.stopReceiver();
					}
					dataLinkReceiver.startReceiver();
				}
			}
		}

		if (running == false) {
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
