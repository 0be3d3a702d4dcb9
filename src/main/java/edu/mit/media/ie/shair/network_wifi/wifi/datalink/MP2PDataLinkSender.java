/*
 * The server keeps one sender per destination ID. send() queues a message under lock and wakes the
 * sender thread, and run() takes messages one at a time. The socket and its streams are used only
 * by the sender thread, and a null sock means the next message must reconnect first. Reconnecting
 * looks up the peer's current WIFI path in nodeDB, so a changed address is picked up. Each message
 * goes out as LEADER then the message, the frame MP2PDataLinkReceiver expects.
 */
package edu.mit.media.ie.shair.network_wifi.wifi.datalink;

import android.util.Log;

import edu.mit.media.ie.shair.network_bt.bt.datalink.MP2PDataLinkCommon;
import edu.mit.media.ie.shair.network_bt.message.MP2PMessage;
import edu.mit.media.ie.shair.network_bt.nodedb.MP2PNodeDB;
import edu.mit.media.ie.shair.network_wifi.wifi.MP2PWifiNodePath;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.LinkedList;
import java.util.Queue;

/**
 * Sends queued messages to one peer over a TCP link to the address of its WIFI path; the link is
 * made (and the HELLO handshake done) on demand, and a failed send is retried once on a new link.
 */
public class MP2PDataLinkSender implements Runnable {
	private static final String TAG = "MP2PDataLinkSender";

	private static final int CONNECT_TIMEOUT = 5000;	// msec, also the handshake read timeout
	/**
	 * Attempts per message, counting the first: 2 means one retry after a write failure.
	 */
	private static final int SEND_RETRY_LIMIT = 2;

	private Socket sock = null;
	private ObjectOutputStream objOutputStream;
	private ObjectInputStream objInputStream;
	private String targetID;
	private String myID;
	private MP2PNodeDB nodeDB;
	/**
	 * Written under lock so the wait loop sees the change. getValid returns it, and the server
	 * restarts a sender that reports false.
	 */
	private volatile boolean running = false;

	/**
	 * Guards msgQueue and the running flag for the wait/notify handoff between send, stopSender
	 * and run.
	 */
	private final Object lock = new Object();
	private Queue<MP2PMessage> msgQueue = new LinkedList<MP2PMessage>();

	private Thread thread;

	public MP2PDataLinkSender(String targetID, String myID, MP2PNodeDB nodeDB) {
		this.targetID = targetID;
		this.myID = myID;
		this.nodeDB = nodeDB;
	}

	public void startSender() {
		running = true;
		thread = new Thread(this);
		thread.start();
	}

	public void stopSender() {
		synchronized (lock) {
			running = false;
			// Wakes run from wait so it sees running false and exits. Messages still queued are
			// left unsent.
			lock.notifyAll();
		}
		try {
			thread.join();
		} catch (InterruptedException e) {
			ERROR("sender thread join failed: " + targetID);
		}
	}

	public boolean getValid() {
		return running;
	}

	public void send(MP2PMessage msg) {
		synchronized (lock) {
			msgQueue.add(msg);
			lock.notifyAll();
		}
	}

	private boolean makeConnection() {
		MP2PWifiNodePath path;
		// Locked on nodeDB because the peer manager adds, updates and removes paths under the same
		// monitor.
		synchronized (nodeDB) {
			path = (MP2PWifiNodePath) nodeDB.getNodePath(targetID, MP2PWifiNodePath.TYPE);
		}
		if (path == null) {
			ERROR("nodePath unavailable: " + targetID);
			return false;
		}
		try {
			DEBUG("connect to " + targetID + " at " + path.getAddress());
			sock = new Socket();
			sock.setSoTimeout(CONNECT_TIMEOUT);
			sock.connect(new InetSocketAddress(path.getAddress(), MP2PDataLinkServer.PORT), CONNECT_TIMEOUT);
			// Output stream first, as in the receiver, since the ObjectInputStream constructor
			// blocks reading the peer's header.
			objOutputStream = new ObjectOutputStream(sock.getOutputStream());
			objInputStream = new ObjectInputStream(sock.getInputStream());
		} catch (IOException e) {
			ERROR("connection failed: " + e);
			destroyConnection();
			return false;
		}
		if (!MP2PDataLinkCommon.sourceAuthentication(myID, targetID, objOutputStream, objInputStream)) {
			ERROR("authentication failed");
			destroyConnection();
			return false;
		}
		return true;
	}

	private void destroyConnection() {
		if (sock != null) {
			try {
				sock.close();
			} catch (IOException e) {
				ERROR("Socket close failed: " + e);
			}
		}
		// A null sock is what makes run call makeConnection before the next write.
		sock = null;
	}

	@Override
	public void run() {
		while (true) {
			MP2PMessage msg;
			synchronized (lock) {
				// Rechecks after every wakeup, including interrupts, and leaves only when a
				// message is waiting or the sender is stopping.
				while (running && msgQueue.isEmpty()) {
					try {
						lock.wait();
					} catch (InterruptedException e) {
						DEBUG("thread has awaked by interruption: " + e);
					}
				}
				// A stop request wins over queued messages.
				if (!running) {
					break;
				}
				msg = msgQueue.poll();
			}

			for (int rcnt = 0; rcnt < SEND_RETRY_LIMIT; rcnt++) {
				// A failed connect drops this message at once, with no retry. Example: attempt 0's
				// write throws, the link is destroyed, attempt 1 reconnects and writes; if that
				// write also throws, the loop ends and the message is lost.
				if (sock == null && makeConnection() == false) {
					break;
				}
				try {
					objOutputStream.writeObject(MP2PDataLinkCommon.LEADER);
					objOutputStream.writeObject(msg);
					// reset clears the stream's table of already-written objects. A later message
					// is then sent in full rather than as a back-reference, and the table does not
					// grow with every send.
					objOutputStream.reset();
					break;
				} catch (IOException e) {
					ERROR("send MP2PMessage failed: " + e);
					destroyConnection();
				}
			}
		}
		// Closes the link once the sender stops.
		destroyConnection();
	}

	private void DEBUG(String s) {
		Log.d(TAG, s);
	}

	private void ERROR(String s) {
		Log.e(TAG, s);
	}
}
