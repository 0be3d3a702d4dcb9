/*
 * Serves one accepted Bluetooth connection. init builds the object streams and runs the accepting
 * side of the handshake to learn the peer's ID. The thread started by startReceiver then reads
 * frames made of a LEADER string and a message, and passes data messages to the listener tagged
 * with that ID. A read error, an out-of-step leader or a malformed message ends the loop and
 * closes the socket. run reads from the streams that init creates, so init must return non-null
 * before startReceiver is called. stopReceiver closes the socket to unblock the pending read, then
 * joins the thread.
 */
package edu.mit.media.ie.shair.network_bt.bt.datalink;

import android.bluetooth.BluetoothSocket;
import android.util.Log;

import edu.mit.media.ie.shair.network_bt.message.MP2PMessage;
import edu.mit.media.ie.shair.network_bt.message.MP2PMessageHeader;
import edu.mit.media.ie.shair.network_bt.nodedb.MP2PNodeDB;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

public class MP2PDataLinkReceiver extends Thread {
    private static final String TAG = "MP2PDataLinkReceiver";

    private BluetoothSocket sock = null;
    private ObjectOutputStream objOutputStream;
    private ObjectInputStream objInputStream;
    private String myID;
    private String sourceID = null;
    private MP2PNodeDB nodeDB;
    private MP2PDataLinkListener dataLinkListener = null;
    /**
     * Cleared once the connection is closed, either by the owner or by the reader itself when its
     * loop ends; getValid exposes it.
     */
    private boolean valid;	/* thread control */

    private Thread thread;

    public MP2PDataLinkReceiver(BluetoothSocket sock, String myID, MP2PNodeDB nodeDB,
                                MP2PDataLinkListener dataLinkListener) {
        this.sock = sock;
        this.myID = myID;
        this.nodeDB = nodeDB;
        this.dataLinkListener = dataLinkListener;
        this.valid = true;
    }

    private boolean setupStreams() {
        boolean rc;
        try {
            OutputStream sockOutputStream = sock.getOutputStream();
            // The output stream is created first because the ObjectInputStream constructor blocks
            // until it reads the peer's stream header, and writing ours first keeps both ends from
            // waiting on each other.
            objOutputStream = new ObjectOutputStream(sockOutputStream);
            InputStream sockInputStream = sock.getInputStream();
            objInputStream = new ObjectInputStream(sockInputStream);
            rc = true;
        } catch (IOException e) {
            ERROR("setup stream failed: " + e);
            rc = false;
        }
        return rc;
    }

    private void closeSocket() {
        try {
            // Only a connected socket is closed here; the reference is dropped either way.
            if (sock != null && sock.isConnected() == true) {
                sock.close();
            }
        } catch (IOException e) {
            ERROR("Socket close failed: " + e);
        }
        sock = null;
    }


    public void startReceiver() {
        // Runs this object's run method on a new thread and keeps the handle for stopReceiver's
        // join.
        thread = new Thread(this);
        thread.start();
    }

    public void stopReceiver() {
        DEBUG("stopReceiver");
        // Closing the socket makes the blocked readObject in run fail with an IOException, which
        // ends the loop so the join below can return.
        closeConnection();

        try {
            DEBUG("join receiver thread");
            thread.join();
        } catch (InterruptedException e) {
            ERROR("receiver thread join failed");
        }
        DEBUG("stopReceiver done");
    }

    public void closeConnection() {
        closeSocket();
        valid = false;
    }

    public boolean getValid() {
        return valid;
    }

    public String init() {
        if (setupStreams() == false) {
            DEBUG("setup stream failed");
            closeConnection();
            return null;
        }

        // Accepting side of the handshake; the returned ID is kept as sourceID for every message
        // this receiver delivers.
        sourceID = MP2PDataLinkCommon.destAuthentication(myID, objOutputStream, objInputStream, nodeDB);
        if (sourceID == null) {
            DEBUG("authentication is failed");
            closeConnection();
            return null;
        }
        return sourceID;
    }

    public void run() {
        while (true) {
            String leadingMessage;
            MP2PMessage message;
            /* receive */
            try {
                // Each frame is two objects, the LEADER string and then the message; a wrong
                // leader means the stream is out of step, so the connection is dropped rather than
                // resynchronized.
                leadingMessage = (String) objInputStream.readObject();
                if (!MP2PDataLinkCommon.LEADER.equals(leadingMessage)) {
                    ERROR("bad leading message: " + leadingMessage);
                    break;
                }

                message = (MP2PMessage) objInputStream.readObject();
                // A null message or one without a header cannot be routed, so it also ends the
                // connection.
                if (message == null || message.getHeader() == null) {
                    ERROR("bad message: " + message);
                    break;
                }
                DEBUG("object received!");
            } catch (IOException e) {
                ERROR("failed to receive: " + e);
                break;
            } catch (ClassNotFoundException e) {
                ERROR("unknown class object received: " + e);
                break;
            } catch (ClassCastException e) {
                ERROR("unexpected object received: " + e);
                break;
            }

            /* handle message */
            MP2PMessageHeader header = message.getHeader();

            /* receive message */
            if (MP2PMessageHeader.MSGTYPE_DATA.equals(header.getMsgType())) {
                /* user gets this data via the BT listener's btNotifyReceived() */
                if (dataLinkListener != null) {
                    dataLinkListener.datalinkNotifyReceived(sourceID, message);
                }
            } else {
                // Only data messages reach the listener; other types are logged here and the
                // connection stays open.
                ERROR("unknown message received: " + header.getMsgType());
            }
        }

        /* cleaning */
        closeConnection();
    }

	/* log */
    private void DEBUG(String s) {
        Log.d(TAG, s);
    }

    private void ERROR(String s) {
        Log.e(TAG, s);
    }
}
