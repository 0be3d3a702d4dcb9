/*
 * Runs the initiating side of a peer presence check over Bluetooth RFCOMM. startThread runs run()
 * on a new thread. run() takes a permit from the shared semaphore without blocking, connects to
 * the target device, and then pings every 30 seconds, sending "PEER_NOTICE <myID>" and expecting
 * "PEER_NOTICEACK <peerID>". The listener gets nodeDetectNotice after the first good reply and
 * nodeLostNotice once a ping fails or the sleep is interrupted. stopThread clears running, closes
 * the socket to break the exchange, and joins.
 */
package edu.mit.media.ie.shair.network_bt.bt.pm;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.util.UUID;
import java.util.concurrent.Semaphore;

public class MP2PPMPeerNoticeInitiator extends Thread {

	final private static String TAG = "MP2PPMPeerNoticeInitiator";

	private MP2PPMPeerNoticeListener peerNoticeListener = null;

	private BluetoothDevice device = null;
	private BluetoothSocket socket = null;
	private UUID uuid;
	private String myID;
	private String peerID;
	/**
	 * Reported by getRunningStatus; set true by startThread and false when run() ends or gives up;
	 * run() itself never reads it.
	 */
	private boolean running = false;

	/**
	 * Shared permit pool; run() holds one permit for the whole connection and releases it on both
	 * return paths after acquiring.
	 */
	private Semaphore semaphore;
	private ObjectOutputStream objOutputStream;
	private ObjectInputStream objInputStream;
	
	private Thread thread;
	/**
	 * True between the detect and lost callbacks, so each callback fires at most once per
	 * connection.
	 */
	private boolean validPeer;

	public MP2PPMPeerNoticeInitiator(BluetoothDevice device, UUID uuid, String myID, Semaphore semaphore,
			MP2PPMPeerNoticeListener peerNoticeListener) {
		super();
		this.device = device;
		this.uuid = uuid;
		this.myID = myID;
		this.semaphore = semaphore;
		this.peerNoticeListener = peerNoticeListener;
		
		/* private field variable init */
		validPeer = false;
	}

	/*
	 * start thread
	 */
	public void startThread() {
		DEBUG("startThread()");
		running = true;
		thread = new Thread(this);
		thread.start();
	}

	/*
	 * stop thread
	 */
	public void stopThread() {
		DEBUG("stopThread()");
		running = false;
		
		// Closing the socket fails any blocked read or write in peerNoticePing and ends the loop;
		// if run() is sleeping, join waits until the sleep ends and the next ping fails.
		closeSocket();
		try{
			thread.join();
			DEBUG("join done");
		} catch(InterruptedException e) {
			ERROR("join interrupted - exiting anyway");
		}
	}
	
	private void closeSocket() {
		DEBUG("closeSocket()");
		try{
			// socket is null when run() never created one
			if(socket != null) {
				socket.close();
			}
		} catch(IOException e) {
			ERROR("*** socket close failed");
		}	
	}

	public boolean getRunningStatus() {
		return running;
	}

	// connect to the receiver device
	private boolean makeConnection() {
		boolean connected = false;

		try{
			DEBUG("make Rfcomm socket to " + device.getAddress());
			socket = device.createRfcommSocketToServiceRecord(uuid);
		} catch(Exception e) {
			ERROR("*** socket create failed: " + e);
			return connected;
		}

		try{
			DEBUG("connect to " + device.getAddress());
			socket.connect();
		} catch(Exception e) {
			ERROR("*** connect failed " + peerID + " : " + e);
			return connected;
		}

		try{
			OutputStream os = socket.getOutputStream();
			// The output stream is built first because the ObjectInputStream constructor blocks
			// reading the peer's stream header; the receiving side does the same, so each header
			// goes out before either side waits.
			objOutputStream = new ObjectOutputStream(os);
		} catch(Exception e) {
			ERROR("*** setup output stream failed: " + e);
			return connected;
		}

		try{
			InputStream is = socket.getInputStream();
			objInputStream = new ObjectInputStream(is) {
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
					// Only the String class descriptor is resolved; any other class or a proxy
					// raises InvalidClassException, which peerNoticePing catches as a failed
					// response.
					if(!String.class.getName().equals(desc.getName())) {
						throw new InvalidClassException(desc.getName(), "unexpected class in peer notice");
					}
					return super.resolveClass(desc);
				}

				@Override
				protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
					throw new InvalidClassException("proxy class not expected in peer notice");
				}
			};
		} catch(Exception e) {
			ERROR("*** setup input stream failed: " + e);
			return connected;
		}

		connected = true;
		return connected;
	}

	// make peer node pining
	private boolean peerNoticePing() {
		boolean valid = false;
		String s = MP2PPMPeerNoticeCommon.PEER_NOTICE + " " + myID;

		// write peer notice
		try{
			objOutputStream.writeObject(s);
			// reset() clears the stream's handle table, so each notice is written in full rather
			// than as a back-reference to an earlier object.
			objOutputStream.reset();
		} catch(Exception e) {
			ERROR("send peer notice failed: " + e);
			return valid;
		}

		// read peer response
		String response = null;
		try{
			response = (String)objInputStream.readObject();
			DEBUG("response: " + response);
		} catch(ClassNotFoundException e) {
			ERROR("unknown class object received: " + e);
			return valid;
		} catch(Exception e) {
			ERROR("wait response failed: " + e);
			return valid;
		}

		// Example: "PEER_NOTICEACK node7" splits into two tokens and sets peerID to "node7"; a
		// single token or a different first word makes the ping invalid.
		String[] token = response.split(" ");
		if(token.length >= 2 && token[0].equals(MP2PPMPeerNoticeCommon.PEER_NOTICEACK)) {
			peerID = token[1];
			valid = true;
			DEBUG("peer detect: " + peerID);
		} else {
			valid = false;
			DEBUG("peer detection failed");
		}

		return valid;
	}

	@Override
	public synchronized void run() {
		DEBUG("initiator thread start");

		// tryAcquire does not wait: when no permit is free the thread ends at once, without
		// connecting or notifying.
		if(!semaphore.tryAcquire()) {
			DEBUG("failed to get semaphore");
			running = false;
			return;
		}

		// try to connect
		if(!makeConnection()) {
			DEBUG("failed to make connection");
			running = false;
			// makeConnection may have created the socket before failing, so it is closed here.
			closeSocket();
			semaphore.release();
			return;
		}

		// keep peer notice ping
		DEBUG("initiate peer notice");
		while(true) {
			boolean valid = peerNoticePing();
			if(!valid) break;

			// Only the first valid reply triggers nodeDetectNotice; later replies just keep the
			// loop going.
			if(validPeer == false) {
				peerNoticeListener.nodeDetectNotice(peerID, device);
				validPeer = true;
			}

			// sleep 30sec
			try{
				// 30 s between pings; an interrupt ends the loop just as a failed ping does.
				Thread.sleep(30000);
			}catch(InterruptedException e) {
				ERROR("receive interrupt while AP scanning: " + e);
				break;
			}
		}

		// nodeLostNotice fires only if a detect was sent, so a peer that never answered produces
		// no callbacks.
		if(validPeer == true) {
			peerNoticeListener.nodeLostNotice(peerID);
			validPeer = false;
		}
		
		running = false;

		closeSocket();
		semaphore.release();
	}

	private void DEBUG(String msg) {
		Log.d(TAG, msg);
	}

	private void ERROR(String msg) {
		Log.e(TAG, msg);
	}

}
