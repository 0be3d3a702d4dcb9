/*
 * Accepts incoming Bluetooth RFCOMM connections and starts outgoing notice exchanges with peers,
 * using an address hash so that at most one side of each device pair initiates. startServer opens
 * the listening socket and runs run() on a new thread. run() accepts connections, keeps only those
 * whose remote device is the initiator for the pair, and hands each socket to a receiver stored by
 * remote address. initiatePeerNotice starts an initiator only when the local device wins the
 * comparison. Both maps are locked on the map itself, and every initiator and receiver gets the
 * same three-permit semaphore and listener.
 */
package edu.mit.media.ie.shair.network_bt.bt.pm;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Semaphore;

public class MP2PPMPeerNoticeServer extends Thread {

	private MP2PPMPeerNoticeListener peerNoticeListener = null;
	private BluetoothAdapter adapter;
	private UUID uuid;
	private String serviceName;
	private BluetoothServerSocket serverSocket;
	private String myID;
  private boolean running;
	private Thread thread = null;
	private HashMap<String, MP2PPMPeerNoticeInitiator> peerNoticeInitiatorMap;
	private HashMap<String, MP2PPMPeerNoticeReceiver> peerNoticeReceiverMap;
	/**
	 * Permit count of the semaphore handed to every initiator and receiver this server creates.
	 */
	private static final int peerMax = 3;
  private Semaphore peerNumberSemaphore;

	private static final String TAG = "MP2PPMPeerNoticeServer";
	
	public MP2PPMPeerNoticeServer(BluetoothAdapter adapter, UUID uuid,String serviceName,String myID){
    	this.adapter = adapter;
    	this.uuid = uuid;
    	this.serviceName = serviceName;
    	this.myID = myID;
    	this.running = false;
      this.peerNoticeInitiatorMap = new HashMap<String, MP2PPMPeerNoticeInitiator>();
      this.peerNoticeReceiverMap = new HashMap<String, MP2PPMPeerNoticeReceiver>();
      this.peerNumberSemaphore = new Semaphore(peerMax);
	}
	
  public void setPMPeerNoticeListener(MP2PPMPeerNoticeListener listener) {
  	this.peerNoticeListener = listener;
  }
	
	/**
	 * Returns false without starting a thread when the server socket cannot be created. run()
	 * executes on a separate Thread that wraps this object, so this object's own start() is not
	 * used.
	 */
	public boolean startServer() {
		boolean rc = false;
		DEBUG("startServer()");
		running = true;
    if (makeServerSocket() == false) {
    	rc = false;
    } else {
    	rc = true;
      thread = new Thread(this);
    	thread.start();
    }
    return rc;
	}
	
  /**
   * running is cleared before the socket is closed, so that when accept() throws in run() the loop
   * sees false and does not rebuild the socket.
   */
  public void stopServer() {
  	DEBUG("stopServer()");
  	if(running==false) {
  		ERROR("*** MP2PPMPeerNoticeServer is not running");
  	} else {
  		running = false;
  		if (thread != null && thread.isAlive() == true) {
  			DEBUG("close serverSocket");
  			closeServerSocket();
  			try {
  				DEBUG("wait MP2PPMPeerNoticeServer thread join()");
					// Blocks until run() returns, which is after closeAllConnection has stopped
					// the tracked initiators and receivers.
					thread.join();
					DEBUG("join() done");
				} catch (InterruptedException e) {
					ERROR("*** server join failed interrupted - exiting anyway");
				}
  		}
  	}
  	return;
  }
  
  /**
   * Stops every still-running initiator and then every still-running receiver, and empties both
   * maps. Each map is locked only while it is processed.
   */
  private void closeAllConnection() {
		synchronized(peerNoticeInitiatorMap) {
			DEBUG("close notice initiator thread");
			Set set = peerNoticeInitiatorMap.entrySet();
			Iterator iterator = set.iterator();
			while (iterator.hasNext()) {
				Map.Entry peerNoticeInitiatorVal = (Map.Entry) iterator.next();
				MP2PPMPeerNoticeInitiator peerNoticeInitiator = (MP2PPMPeerNoticeInitiator) peerNoticeInitiatorVal.getValue();
				if (peerNoticeInitiator != null && peerNoticeInitiator.getRunningStatus() == true) {
					peerNoticeInitiator.stopThread();
				}
			}
			peerNoticeInitiatorMap.clear();
		}
		
		synchronized(peerNoticeReceiverMap) {
			DEBUG("close notice receive threads");
			Set set = peerNoticeReceiverMap.entrySet();
			Iterator iterator = set.iterator();
			while (iterator.hasNext()) {
				Map.Entry peerNoticeReceiverVal = (Map.Entry) iterator.next();
				MP2PPMPeerNoticeReceiver peerNoticeReceiver = (MP2PPMPeerNoticeReceiver) peerNoticeReceiverVal.getValue();
				if (peerNoticeReceiver != null && peerNoticeReceiver.getRunningStatus() == true) {
					peerNoticeReceiver.stopThread();
				}
			}
			peerNoticeReceiverMap.clear();
		}
  }
  
  /**
   * Runs on the caller's thread. Finished or null initiators are pruned first, and a request for
   * an address whose initiator is still running is ignored, so repeated discoveries of one device
   * start only one exchange.
   */
  public void initiatePeerNotice(BluetoothDevice device) {
  	String address = device.getAddress();
  	DEBUG("initiatePeerNotice "+ address);
  	String myaddress = adapter.getAddress();
  	// The remote side makes the same test in run() with the arguments swapped. Because the
  	// comparison is strict, at most one of the two devices acts as initiator.
  	if (is1stDeviceInitiator(myaddress, address) == true) {
			synchronized(peerNoticeInitiatorMap) {
				/*
				 * check and delete used initiator
				 */
				String itAddress;
				MP2PPMPeerNoticeInitiator peerNoticeInitiator;
				Iterator<String> it = peerNoticeInitiatorMap.keySet().iterator();
				while (it.hasNext()) {
					itAddress = it.next();
					peerNoticeInitiator = peerNoticeInitiatorMap.get(itAddress);
					if (peerNoticeInitiator == null) {
						ERROR("*** peerNoticeInitiator of "+ itAddress +" is null");
						it.remove();
					} else if (peerNoticeInitiator.getRunningStatus() == false) {
						DEBUG("delete used initiator: "+ itAddress);
						it.remove();
					}
				}
				/*
				 * check previous initiator and make new initiator
				 */
				peerNoticeInitiator = peerNoticeInitiatorMap.get(address);
				if (peerNoticeInitiator == null || peerNoticeInitiator.getRunningStatus() == false) {
  	  		DEBUG("start new initiator for "+ address);
					MP2PPMPeerNoticeInitiator newPeerNoticeInitiator = new MP2PPMPeerNoticeInitiator(device, uuid, myID, peerNumberSemaphore, peerNoticeListener);
  	  		newPeerNoticeInitiator.startThread();
  	  		peerNoticeInitiatorMap.put(address, newPeerNoticeInitiator);
				} else {
					DEBUG("previous initiator is found (ignore request) "+ address);
				}
			}
  	} else {
  		DEBUG("this device should wait request from "+ address);
  	}
  }

  /**
   * Returns null if encoding or the MD5 digest is unavailable; byte2long then turns that into 0.
   */
  private byte[] makeMD5(String src) {
  	byte[] input = null;
  	byte[] hashBytes = null;
  	try {
      input = src.getBytes("UTF-8");
    }
    catch (UnsupportedEncodingException e) { 
    	ERROR("failed to convert input text into byte array: "+ e);
    	return hashBytes;
    }
  	MessageDigest algorithm = null;
  	try {
      algorithm = MessageDigest.getInstance("MD5");
    }
    catch (NoSuchAlgorithmException e) { 
    	return hashBytes;
    }
  	hashBytes = algorithm.digest(input);
  	return hashBytes;
  }
  
  /**
   * ByteBuffer reads the first 8 of the 16 digest bytes as a big-endian signed long; the remaining
   * bytes are ignored. The hex string is built only for the log.
   */
  private long byte2long(byte[] byteArray) {
  	long val =  0;
  	if (byteArray != null) {
  		String text = "";
  		for (int i = 0; i < byteArray.length; i++) {
  			text += String.format("%02x", byteArray[i]);
  		}
  		DEBUG("MD5: "+ text);
  		ByteBuffer byteBuffer = ByteBuffer.wrap(byteArray);
  		val = byteBuffer.getLong();
  	}
  	return val;
  }

  /**
   * Hashes the concatenation in both orders and compares the resulting longs. For example, if h1 =
   * 5 and h2 = -3 the result is true, and with the arguments swapped it is false. Equal hashes
   * make both orders false.
   */
  public boolean is1stDeviceInitiator(String address1,String address2) {
  	long val1, val2;
  	byte[] hash1;
  	byte[] hash2;
  	DEBUG("makeMD5("+ address1 + address2 +")");
  	DEBUG("makeMD5("+ address2 + address1 +")");
  	hash1 = makeMD5(address1 + address2);
  	val1 = byte2long(hash1);
  	hash2 = makeMD5(address2 + address1);
  	val2 = byte2long(hash2);
  	DEBUG("h1 = "+ val1 +" , h2 = "+ val2);
  	if (val1>val2) {
  		return true;
  	} else {
  		return false;
  	}
  }
  
  private void closeSocket(BluetoothSocket socket) {
  	try {
  		socket.close();
  	} catch(IOException e) {
  		ERROR("*** socket close failed: "+ e);
  	}
  }
  
  /**
   * Registers an SDP record for serviceName and uuid and replaces the serverSocket field.
   */
  private boolean makeServerSocket() {
  	boolean rc = false;
  	try {
  		DEBUG("create server socket for PM with listenUsingRfcommWithServiceRecord");
      serverSocket = adapter.listenUsingRfcommWithServiceRecord(serviceName, uuid);
      rc = true;
		} catch (IOException e) {
			ERROR("*** server scoket for PM create failed: "+ e);
			rc = false;
		}
  	return rc;
  }
  
  private void closeServerSocket() {
  	try {
			serverSocket.close();
		} catch (IOException e) {
			ERROR("*** close server socket failed: "+ e);
		}
  }
  
  /**
   * Holds this object's monitor for the whole loop until shutdown.
   */
  public synchronized void run() {
    BluetoothSocket socket = null;
    while(running == true) {
    	/*
    	 * wait connection from peer
    	 */
    	try {
    		DEBUG("wait peer detection");
				// Blocks until a peer connects or the socket is closed by stopServer.
				socket = serverSocket.accept();
			} catch (IOException e) {
				ERROR("*** accept server socket failed");
				// A failed accept while still running closes and recreates the server socket, then
				// loops back to accept again.
				if(running==true) {
					DEBUG("restart server");
					closeServerSocket();
					makeServerSocket();
				}
				continue;
			}
    	if(running == false) {
    		break;
    	}
    	/*
    	 * instantiate receiver for the connected peer
    	 */
    	if(running == true && socket != null) {
    		BluetoothDevice device = socket.getRemoteDevice();
    		String address = device.getAddress();
    		String myaddress = adapter.getAddress();
    		DEBUG("check "+ device.getAddress());
    		// The remote address is passed first, so a connection is kept only when the remote
    		// device is the initiator for this pair.
    		if (is1stDeviceInitiator(address, myaddress) == false) {
  	  		/*
  	  		 * Connected device should be Initiator and wait notice request
  	  		 * In this path, remote device is NOT Initiator and ignored
  	  		 */
    			ERROR("*** illegal sequence");
    			continue;
    		} else {
    			synchronized(peerNoticeReceiverMap) {
    				/*
    				 * check and delete used receiver
    				 */
  	  			Iterator<Map.Entry<String, MP2PPMPeerNoticeReceiver>> it = peerNoticeReceiverMap.entrySet().iterator();
  	  			while (it.hasNext()) {
  	  				Map.Entry<String, MP2PPMPeerNoticeReceiver> pair = it.next();
  	  				MP2PPMPeerNoticeReceiver peerNoticeReceiver = pair.getValue();
  	  				String itAddress = pair.getKey();
  	  				if (peerNoticeReceiver == null || peerNoticeReceiver.getRunningStatus() == false) {
  	  					DEBUG("remove used receiver: "+ itAddress);
  	  					it.remove();
  	  				}
  	  			}
  	  			/*
  	  			 * check previous receiver
  	  			 */
    				MP2PPMPeerNoticeReceiver peerNoticeReceiver = peerNoticeReceiverMap.get(address);
  	  			// A new connection from the same address replaces the older receiver, which is
  	  			// stopped first.
  	  			if(peerNoticeReceiver != null) {
  	  				DEBUG("previous receiver is found");
  	  				peerNoticeReceiver.stopThread();
  	  				peerNoticeReceiverMap.remove(address);
  	  			}
  	  			/*
  	  			 * add new receiver
  	  			 */
  	  			MP2PPMPeerNoticeReceiver newPeerNoticeReceiver = new MP2PPMPeerNoticeReceiver(device, socket, myID, peerNumberSemaphore, peerNoticeListener);
  	  			peerNoticeReceiverMap.put(address, newPeerNoticeReceiver);
  	  			newPeerNoticeReceiver.startThread();
    			}
    		}
    	} else {
    		DEBUG("socket is null");
    	}
    }
    // Reached once running is false, so shutting down also stops all notice threads.
    closeAllConnection();
    return;
 	}
  
	private void DEBUG(String msg) {
		Log.d(TAG, msg);
	}
	
	private void ERROR(String msg) {
		Log.e(TAG, msg);
	}
}
