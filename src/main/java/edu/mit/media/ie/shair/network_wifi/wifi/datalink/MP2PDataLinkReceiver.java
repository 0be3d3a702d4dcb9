/*
 * The server makes one receiver per accepted socket and calls init() for the handshake. If init
 * returns an ID, the server calls startReceiver, which runs run() on its own thread. run reads
 * frames until the link breaks or a frame is malformed, then closes the socket. valid drops to
 * false at that point, and the server uses getValid to prune dead receivers from its map.
 */
package edu.mit.media.ie.shair.network_wifi.wifi.datalink;

import android.util.Log;

import edu.mit.media.ie.shair.network_bt.bt.datalink.MP2PDataLinkCommon;
import edu.mit.media.ie.shair.network_bt.bt.datalink.MP2PDataLinkListener;
import edu.mit.media.ie.shair.network_bt.message.MP2PMessage;
import edu.mit.media.ie.shair.network_bt.message.MP2PMessageHeader;
import edu.mit.media.ie.shair.network_bt.nodedb.MP2PNodeDB;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;

/**
 * Receives the messages of one accepted data link and passes the DATA ones to the listener.
 */
public class MP2PDataLinkReceiver implements Runnable {
	private static final String TAG = "MP2PDataLinkReceiver";

	/**
	 * Bounds only the handshake reads in init. The timeout is cleared to 0 afterwards so run() can
	 * block as long as the peer stays idle.
	 */
	private static final int HANDSHAKE_TIMEOUT = 5000;	// msec

	private Socket sock;
	private ObjectOutputStream objOutputStream;
	private ObjectInputStream objInputStream;
	private String myID;
	private String sourceID = null;
	private MP2PNodeDB nodeDB;
	private MP2PDataLinkListener dataLinkListener;
	/**
	 * Volatile because the receiver thread clears it while the server's accept thread reads it
	 * through getValid.
	 */
	private volatile boolean valid = true;

	private Thread thread;

	public MP2PDataLinkReceiver(Socket sock, String myID, MP2PNodeDB nodeDB,
			MP2PDataLinkListener dataLinkListener) {
		this.sock = sock;
		this.myID = myID;
		this.nodeDB = nodeDB;
		this.dataLinkListener = dataLinkListener;
	}

	/**
	 * Sets up the streams (output first) and answers the sender's HELLO.
	 * @return the sender's ID, or null on failure
	 */
	public String init() {
		try {
			sock.setSoTimeout(HANDSHAKE_TIMEOUT);
			// The output stream is built first because the ObjectInputStream constructor blocks
			// until it reads the peer's stream header. If both ends built their input first, each
			// would wait on the other.
			objOutputStream = new ObjectOutputStream(sock.getOutputStream());
			objInputStream = new ObjectInputStream(sock.getInputStream());
			sourceID = MP2PDataLinkCommon.destAuthentication(myID, objOutputStream, objInputStream, nodeDB);
			sock.setSoTimeout(0);
		} catch (IOException e) {
			ERROR("setup stream failed: " + e);
			sourceID = null;
		}
		if (sourceID == null) {
			// A failed handshake leaves the socket closed and valid false, and the null result
			// tells the caller not to start this receiver.
			closeConnection();
		}
		return sourceID;
	}

	public void startReceiver() {
		thread = new Thread(this);
		thread.start();
	}

	public void stopReceiver() {
		closeConnection();
		try {
			// Closing the socket makes the blocked readObject in run throw, which ends the loop so
			// join can return. Must follow startReceiver, which sets thread.
			thread.join();
		} catch (InterruptedException e) {
			ERROR("receiver thread join failed");
		}
	}

	public void closeConnection() {
		valid = false;
		try {
			sock.close();
		} catch (IOException e) {
			ERROR("Socket close failed: " + e);
		}
	}

	public boolean getValid() {
		return valid;
	}

	@Override
	public void run() {
		while (true) {
			MP2PMessage message;
			try {
				// Each frame is the LEADER string followed by one MP2PMessage. A frame of the
				// wrong type is caught below as ClassCastException and ends the link.
				String leadingMessage = (String) objInputStream.readObject();
				if (!MP2PDataLinkCommon.LEADER.equals(leadingMessage)) {
					ERROR("bad leading message: " + leadingMessage);
					break;
				}
				message = (MP2PMessage) objInputStream.readObject();
				if (message == null || message.getHeader() == null) {
					ERROR("bad message: " + message);
					break;
				}
			} catch (IOException e) {
				DEBUG("link closed: " + e);
				break;
			} catch (ClassNotFoundException e) {
				ERROR("unknown class object received: " + e);
				break;
			} catch (ClassCastException e) {
				ERROR("unexpected object received: " + e);
				break;
			}

			// Only DATA messages reach the listener, tagged with the sourceID from the handshake.
			// Other types are logged and the loop keeps reading.
			if (MP2PMessageHeader.MSGTYPE_DATA.equals(message.getHeader().getMsgType())) {
				if (dataLinkListener != null) {
					dataLinkListener.datalinkNotifyReceived(sourceID, message);
				}
			} else {
				ERROR("unknown message received: " + message.getHeader().getMsgType());
			}
		}
		// Every way out of the loop closes the socket and clears valid.
		closeConnection();
	}

	private void DEBUG(String s) {
		Log.d(TAG, s);
	}

	private void ERROR(String s) {
		Log.e(TAG, s);
	}
}
