/*
 * Runs the answering side of the peer presence check on a Bluetooth socket that has already been
 * accepted. run() takes a semaphore permit without blocking, builds object streams, and then
 * loops, answering each "PEER_NOTICE <peerID>" it reads with "PEER_NOTICEACK <myID>". After the
 * first answered notice the listener gets nodeDetectNotice, and a Timer starts checking an
 * MP2PTimeout every 10 seconds; each later notice extends that timeout. When the timeout expires,
 * the timer task calls stopThread, whose socket close fails the blocked read. The loop then ends,
 * nodeLostNotice is sent if a detect was, and the permit is released.
 */
package edu.mit.media.ie.shair.network_bt.bt.pm;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import edu.mit.media.ie.shair.network_bt.time.MP2PTimeout;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Semaphore;

public class MP2PPMPeerNoticeReceiver extends Thread {

	private MP2PPMPeerNoticeListener peerNoticeListener = null;

	private BluetoothSocket socket;
	private BluetoothDevice device;
	private String myID;
	private String peerID;
	private boolean running = false;

	private Semaphore semaphore;
	private ObjectOutputStream objOutputStream;
	private ObjectInputStream objInputStream;
	private Thread thread;

	/* timeout management */
	private MP2PTimeout timeoutManager;
	/**
	 * Created on the first valid notice; null until then and again after stopThread cancels it.
	 */
	private Timer timer;

	/* private class variable init */
	private boolean validPeer;

	private static final String TAG = "MP2PPMPeerNoticeReceiver";

	public MP2PPMPeerNoticeReceiver(BluetoothDevice device, BluetoothSocket socket, String myID, Semaphore semaphore,
			MP2PPMPeerNoticeListener peerNoticeListener) {
		super();
		this.device = device;
		this.socket = socket;
		this.myID = myID;
		this.semaphore = semaphore;
		this.peerNoticeListener = peerNoticeListener;

		validPeer = false;
	}

	/*
	 * close the socket with the servant
	 */
	private void closeSocket() {
		DEBUG("closeSocket()");
		try{
			socket.close();
		} catch(IOException e) {
			ERROR("*** socket close failed");
		}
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

		// The timer exists only after a peer was detected; cancelling it stops further timeout
		// checks, and purge reports how many tasks were dropped from its queue.
		if(timer != null) {
			timer.cancel();
			int num = timer.purge();
			DEBUG(num + " tasks are canceled");
			timer = null;
		}

		// Closing the socket makes the blocked readObject in run() fail, so the loop ends and join
		// can return.
		closeSocket();
		try{
			thread.join();
			DEBUG("join done");
		} catch(InterruptedException e) {
			ERROR("join interrupted - exiting anyway");
		}
	}

	public boolean getRunningStatus() {
		return running;
	}

	private void cleanup() {
		closeSocket();
		running = false;
	}

	// make serilizable streams
	private boolean makeStreams() {
		boolean connected = false;

		try{
			OutputStream os = socket.getOutputStream();
			// Output first, as on the initiating side, so this end's stream header is sent before
			// the input constructor waits for the peer's header.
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
					// The same String-only filter as the initiator: any other class fails the read
					// and ends the loop.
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

	// get initial peer notice
	private boolean peerNoticeReceivePing() {
		boolean valid = false;
		String message;

		try{
			message = (String)objInputStream.readObject();
			DEBUG("message: " + message);
		} catch(ClassNotFoundException e) {
			ERROR("*** unknown class object received: " + e);
			return valid;
		} catch(Exception e) {
			ERROR("*** socket read failed: " + e);
			return valid;
		}

		String[] token = message.split(" ");
		// Example: "PEER_NOTICE node3" sets peerID to "node3"; a message with another first word
		// or no second word returns false and ends the exchange.
		if(token.length >= 2 && token[0].equals(MP2PPMPeerNoticeCommon.PEER_NOTICE)) {
			peerID = token[1];		
			valid = true;
			DEBUG("peer detect: " + peerID);
		}

		return valid;
	}

	private boolean peerNoticeSendPong() {
		boolean sent = false;

		// send response to the servant
		try{
			String response = MP2PPMPeerNoticeCommon.PEER_NOTICEACK + " " + myID;
			objOutputStream.writeObject(response);
			// reset() keeps each reply a full object instead of a back-reference.
			objOutputStream.reset();
			sent = true;
		} catch(Exception e) {
			ERROR("*** send response failed: " + e);
			return sent;
		}

		return sent;
	}

	private void startTimer() {
		// The value 45 is handed to MP2PTimeout as the starting window; updateTimestamp extends by
		// the same 45 on each later notice.
		int timeout = 45;

		timeoutManager = new MP2PTimeout(timeout);
		ReceiverTimer receiverTimer = new ReceiverTimer();
		timer = new Timer();
		// First check after 1 s, then every 10 s, on the Timer's own thread.
		timer.scheduleAtFixedRate(receiverTimer, 1000, 10 * 1000); // 10 sec interval
	}

	private void updateTimestamp() {
		int timeout = 45;
		timeoutManager.extend(timeout);
	}

	@Override
	public synchronized void run() {

		// try to get semaphore
		if(!semaphore.tryAcquire()) {
			DEBUG("failed to get semaphore");
			running = false;
			return;
		}

		// try to make serilizable streams
		if(!makeStreams()) {
			cleanup();
			semaphore.release();
			return;
		}

		// keep peer notice
		while(true) {
			boolean valid = peerNoticeReceivePing();
			if(!valid) break;

			// send peer ACK
			valid = peerNoticeSendPong();
			// A failed reply does not end the loop; the next notice read decides whether the link
			// is still alive.
			if(!valid) continue;

			// On the first answered notice the peer is reported and the timeout timer starts;
			// later notices only push the deadline back.
			if(validPeer == false) {
				peerNoticeListener.nodeDetectNotice(peerID, device);

				// start a timer
				startTimer();
				validPeer = true;
			} else {
				// update timestamp
				updateTimestamp();
			}
		}

		ERROR("*** transaction error");

		// Lost is reported only after a detect, whether the loop ended by a read failure, a bad
		// message or a timeout close.
		if(validPeer == true) {
			peerNoticeListener.nodeLostNotice(peerID);
			validPeer = false;
		}

		cleanup();

		semaphore.release();
	}

	public class ReceiverTimer extends TimerTask {

		@Override
		public synchronized void run() {
			boolean timeout = timeoutManager.checkTimeout();

			// stopThread runs on the Timer thread here: it cancels this timer, closes the socket
			// and joins the run() thread.
			if(timeout) stopThread();
		}
	}

	private void DEBUG(String msg) {
		Log.d(TAG, msg);
	}

	private void ERROR(String msg) {
		Log.e(TAG, msg);
	}

}
