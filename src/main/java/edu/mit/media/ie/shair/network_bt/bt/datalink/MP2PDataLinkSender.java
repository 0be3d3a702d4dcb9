/*
 * Owns the outgoing connection to one target node. send queues a message and wakes the sender
 * thread, which takes messages one at a time and writes each as a LEADER string followed by the
 * message, connecting only when there is no usable connection. To connect, it looks up the
 * target's Bluetooth device in the node database, opens an RFCOMM socket to the given service
 * UUID, connects, builds object streams and runs the connecting side of the handshake; a failed
 * step tears the socket down. The queue is guarded by the lock object. stopSender clears running,
 * wakes the thread and joins it, and messages still queued at that point are not sent.
 */
package edu.mit.media.ie.shair.network_bt.bt.datalink;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import edu.mit.media.ie.shair.network_bt.bt.MP2PBTNodePath;
import edu.mit.media.ie.shair.network_bt.message.MP2PMessage;
import edu.mit.media.ie.shair.network_bt.nodedb.MP2PNodeDB;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.LinkedList;
import java.util.Queue;
import java.util.UUID;

public class MP2PDataLinkSender extends Thread {
    private static final String TAG = "MP2PDataLinkSender";

    private BluetoothSocket sock = null;
    private ObjectOutputStream objOutputStream;
    private ObjectInputStream objInputStream;
    private String targetID;
    private String myID;
    private MP2PNodeDB nodeDB;
    private UUID uuid;
    /**
     * Set by startSender and cleared under the lock by stopSender; run leaves its loop once it
     * sees it false, and getValid reports it.
     */
    private boolean running;	/* thread control */

    /**
     * Monitor for the queue and for the wait/notify exchange between send and the sender thread;
     * it is never reassigned, so every party locks the same object.
     */
    private Integer lock = 0;
    private Queue<MP2PMessage> msgQueue = null;

    /**
     * Retries after an IOException during a write, each on a fresh connection; a failed connect
     * abandons the message at once without using up this count.
     */
    private static final int SEND_RETRY_LIMIT = 2;

    private Thread thread;

    public MP2PDataLinkSender(String targetID, String myID, MP2PNodeDB nodeDB, UUID uuid) {
        this.targetID = targetID;
        this.myID = myID;
        this.nodeDB = nodeDB;
        this.uuid = uuid;

        msgQueue = new LinkedList<MP2PMessage>();
    }

    public void startSender() {
        DEBUG("startSender");
        running = true;

        thread = new Thread(this);
        thread.start();

        DEBUG("startSender done");
    }

    public void stopSender() {
        DEBUG("stopSender");
        // Clearing running and notifying while holding the lock wakes a thread blocked in wait,
        // which then sees running false and leaves its loop.
        synchronized (lock) {
            running = false;
            lock.notifyAll();
        }

        try {
            DEBUG("join sender thread: " + targetID);
            // The join waits for run to finish, including its final destroyConnection and any
            // write already under way.
            thread.join();
        } catch (InterruptedException e) {
            ERROR("sender thread join failed: " + targetID);
        }

        DEBUG("stopSender done");
    }

    public boolean getValid() {
        return running;
    }

    public void send(MP2PMessage msg) {
        DEBUG("send()");
        // Only queues the message; connecting and writing happen later on the sender thread, so
        // send returns without waiting for delivery.
        boolean rc = pushMessage(msg);
        if (rc == false) {
            ERROR("*** push message failed");
        }
    }

    public void destroyConnection() {
        DEBUG("destroy socket");
        destroySocket();
    }

    private boolean setupStreams() {
        boolean rc = false;
        OutputStream sockOutputStream;
        InputStream sockInputStream;

        if (sock == null) {
            return false;
        }

        try {
            sockOutputStream = sock.getOutputStream();
            // Output first: the ObjectInputStream constructor blocks on the peer's header, and the
            // receiver builds its streams in the same order, so neither end waits on the other.
            objOutputStream = new ObjectOutputStream(sockOutputStream);
        } catch (IOException e) {
            ERROR("*** setup output stream failed: " + e);
            return false;
        }

        try {
            sockInputStream = sock.getInputStream();
            objInputStream = new ObjectInputStream(sockInputStream);
            rc = true;
        } catch (IOException e) {
            ERROR("*** setup input stream failed: " + e);
        }
        return rc;
    }

    private boolean isSocketExisting() {
        boolean rc;

        if (sock != null) {
            rc = true;
        } else {
            rc = false;
        }
        return rc;
    }

    private boolean createSocket() {
        // destroy old sock
        if (isSocketExisting() == true) {
            DEBUG("old socket is found");
            destroySocket();
        }

        // find nodepath
        MP2PBTNodePath btNodePath = (MP2PBTNodePath) nodeDB.getNodePath(targetID, MP2PBTNodePath.TYPE);
        // The device is fetched from the node database on each connect, so a path updated there is
        // used on the next reconnect; without a BT path for targetID no connection is attempted.
        if (btNodePath == null) {
            ERROR("*** nodePath unavailable");
            return false;
        }
        BluetoothDevice device = btNodePath.getDevice();

        // create socket
        try {
            DEBUG("make Rfcomm socket to " + targetID);
            // This only creates the socket; the peer is contacted later in connectDevice.
            sock = device.createRfcommSocketToServiceRecord(uuid);
        } catch (IOException e) {
            ERROR("*** make Rfcomm socket failed");
            e.printStackTrace();
            return false;
        }

        return true;
    }

    private boolean connectDevice() {
        boolean rc;
        try {
            DEBUG("connect device");
            sock.connect();
            rc = true;
        } catch (IOException e) {
            ERROR("*** connect failed");
            rc = false;
        }
        return rc;
    }

    private void closeStreams() {
        try {
            if (objOutputStream != null) {
                objOutputStream.close();
            }
        } catch (IOException e) {
            ERROR("*** close output stream failed: " + e);
        }
        try {
            if (objInputStream != null) {
                objInputStream.close();
            }
        } catch (IOException e) {
            ERROR("*** close input stream failed: " + e);
        }

        objOutputStream = null;
        objInputStream = null;
    }

    /**
     * Streams are closed and nulled first, so isConnectionValid reports false afterwards even if
     * closing the socket fails.
     */
    private synchronized void closeSocket() {
        closeStreams();

        try {
            if (sock != null && sock.isConnected()) {
                DEBUG("close socket");
                sock.close();
            }
        } catch (IOException e) {
            ERROR("Socket close failed: " + e);
        }
    }

    private void destroySocket() {
        closeSocket();
        try {
            // closeSocket closes only a connected socket; one whose connect failed is closed here
            if (sock != null) {
                sock.close();
            }
        } catch (IOException e) {
            ERROR("Socket close failed: " + e);
        }
        // Dropping the reference makes the next createSocket start from scratch and makes
        // isConnectionValid false.
        sock = null;
    }

    /**
     * Steps run in the order create, connect, streams, handshake; each failure after the socket
     * exists calls destroySocket, so a failed attempt leaves no half-open socket behind.
     */
    private boolean makeConnection() {
        boolean rc;

        DEBUG("makeConnection()");

        // create socket
        rc = createSocket();
        if (rc == false) {
            DEBUG("make socket failed");
            return false;
        }

        // connect
        rc = connectDevice();
        if (rc == false) {
            destroySocket();
            DEBUG("connection failed");
            return false;
        }

        // setup stream
        rc = setupStreams();
        if (rc == false) {
            DEBUG("setup stream failed");
            destroySocket();
            return false;
        }

        // authentication
        rc = MP2PDataLinkCommon.sourceAuthentication(myID, targetID, objOutputStream, objInputStream);
        // The handshake succeeds only if the peer answers with targetID, so a device that answers
        // with another node's ID is rejected.
        if (rc == false) {
            DEBUG("authentication failed");
            destroySocket();
            return false;
        }
        return true;
    }

    private boolean isConnectionValid() {
        boolean rc;
        // Usable only with a connected socket and both streams; destroySocket clears these, which
        // forces a reconnect before the next write.
        if (sock != null && sock.isConnected() &&
                objOutputStream != null && objInputStream != null) {
            rc = true;
        } else {
            rc = false;
        }
        return rc;
    }

    private boolean pushMessage(MP2PMessage msg) {
        boolean rc;

        DEBUG("pushMessage");
        synchronized (lock) {
            try {
                rc = msgQueue.add(msg);
            } catch (IllegalStateException e) {
                ERROR("queue is full: " + e);
                rc = false;
            } catch (Exception e) {
                ERROR("queue push exception: " + e);
                rc = false;
            }

            // even if push is fail, awake thread
            lock.notifyAll();
        }
        DEBUG("pushMessage done");
        return rc;
    }

    @Override
    public void run() {
        DEBUG("main thread");

        do {
            /* pick message from queue */
            MP2PMessage msg;
            // The queue is polled while holding the lock; with nothing queued, the thread waits
            // for pushMessage or stopSender to notify, and after waking msg is still null, so the
            // loop polls again.
            synchronized (lock) {
                DEBUG("wait queue");
                msg = msgQueue.poll();
                if (msg == null) {
                    // An empty queue after a stop ends the thread without waiting.
                    if (running == false) {
                        break;
                    }
                    try {
                        lock.wait();
                    } catch (InterruptedException e) {
                        DEBUG("thread has awaked by interruption: " + e);
                    }
                }
            }

            // Checked again outside the lock, so a message polled after a stop is not sent.
            if (running == false) {
                break;
            }

            if (msg == null) {
                continue;
            }

            DEBUG("detect new message");

            /* check connection */
            int rcnt = 0;
            // Example with the limit of 2: the first write throws an IOException, rcnt becomes 1
            // and the connection is destroyed; the next pass reconnects and writes again, and a
            // second IOException brings rcnt to 2, which ends the loop and discards the message.
            while (rcnt < SEND_RETRY_LIMIT) {
                if (isConnectionValid() == false) {
                    DEBUG("connection is invalid");
                    boolean rc = makeConnection();
                    if (rc == false) {
                        ERROR("*** failed to make connection");
                        break;
                    }
                }

                // Re-checked after makeConnection; if the connection is still unusable, the loop
                // tries to connect again without counting a retry.
                if (isConnectionValid() == false) {
                    continue;
                }

                /* try to send */
                try {
                    DEBUG("sending");
                    // Same two-object frame the receiver expects; reset clears the back-reference
                    // table, so a message object sent twice is written in full both times.
                    objOutputStream.writeObject(MP2PDataLinkCommon.LEADER);
                    objOutputStream.writeObject(msg);
                    objOutputStream.reset();
                    DEBUG("sent");
                    break;
                } catch (IOException e) {
                    ERROR("*** send MP2PMessage failed: " + e);
                    DEBUG("retry to send");
                    rcnt++;
                    destroyConnection();
                    continue;
                } catch (Exception e) {
                    // Non-IO exceptions drop the message without a retry and leave the connection
                    // as it is.
                    ERROR("*** send MP2PMessage failed: " + e);
                    break;
                }
            }
        } while (running);
        // Releases the socket once the send loop ends.
        destroyConnection();
    }

	/* log */


    private void DEBUG(String s) {
        Log.d(TAG, s);
    }

    private void ERROR(String s) {
        Log.e(TAG, s);
    }
}
