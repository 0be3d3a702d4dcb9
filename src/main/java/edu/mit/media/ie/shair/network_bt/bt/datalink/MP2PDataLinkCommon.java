/*
 * Implements both halves of a one-round handshake run over freshly opened object streams before
 * any data moves. The connecting side calls sourceAuthentication, which writes "HELLO <myID>" and
 * accepts only the reply "HELLOACK <targetID>". The accepting side calls destAuthentication, which
 * reads the hello, takes the peer's ID from it and answers with its own. Each side runs once per
 * connection, before the data frames that LEADER prefixes.
 */
package edu.mit.media.ie.shair.network_bt.bt.datalink;

import edu.mit.media.ie.shair.network_bt.debug.MP2PDebug;
import edu.mit.media.ie.shair.network_bt.nodedb.MP2PNodeDB;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class MP2PDataLinkCommon {
    private static final String TAG = "MP2PDataLinkCommon";

    private static final String HELLO = "HELLO";
    private static final String HELLOACK = "HELLOACK";

    /**
     * Marker string written ahead of every data message so the receiver can check that the stream
     * is still in step with the sender.
     */
    public static final String LEADER = "SEND";

    /*
     * authentication functions
     */
    public static boolean sourceAuthentication(String myID, String targetID,
                                               ObjectOutputStream out, ObjectInputStream in) {
        boolean rc;

        DEBUG("sourceAuthentication()");

        String message = "";
        String response = "";

        /* send hello message*/
        message = HELLO + " " + myID;
        try {
            out.writeObject(message);
            // reset clears the stream's back-reference table, so later writes are sent in full
            // rather than as references to earlier objects.
            out.reset();
        } catch (IOException e) {
            ERROR("send message failed: " + e);
            return false;
        }

        /* receive response */
        try {
            response = (String) in.readObject();
            DEBUG("response: " + response);
        } catch (IOException e) {
            ERROR("wait response failed: " + e);
            return false;
        } catch (ClassNotFoundException e) {
            ERROR("unknown class object received: " + e);
            return false;
        } catch (ClassCastException e) {
            ERROR("unexpected object received: " + e);
            return false;
        }

        // Example: the reply "HELLOACK node7" passes when targetID is node7, while a reply naming
        // another node, a single word or null fails. Splitting on single spaces means an ID
        // containing a space cannot match.
        String[] token = response == null ? new String[0] : response.split(" ");
        rc = (token.length >= 2) && (token[0].equals(HELLOACK)) && (token[1].equals(targetID));

        return rc;
    }

    public static String destAuthentication(String myID,
                                            ObjectOutputStream out, ObjectInputStream in,
                                            MP2PNodeDB nodeDB) {
        String message = "";
        String response = "";
        String sourceID = null;

        DEBUG("destAuthentication()");

        /* read message */
        try {
            message = (String) in.readObject();
            DEBUG("message: " + message);
        } catch (IOException e) {
            ERROR("socket read failed: " + e);
            return null;
        } catch (ClassNotFoundException e) {
            ERROR("unknown class object received: " + e);
            return null;
        } catch (ClassCastException e) {
            ERROR("unexpected object received: " + e);
            return null;
        }

        /* check hello message format */
        String[] token = message == null ? new String[0] : message.split(" ");
        // Only the first two tokens are checked; any extra words after the ID are ignored.
        if ((token.length < 2) ||
                !token[0].equals(HELLO)) {
            ERROR("bad transaction");
            return null;
        }
        // The ID is taken as sent.
        sourceID = token[1];

        /* write hello ack */
        try {
            response = HELLOACK + " " + myID;
            out.writeObject(response);
            out.reset();
        } catch (IOException e) {
            ERROR("send response failed: " + e);
            return null;
        }

        // The receiver stores this as its sourceID and uses it as the sender on every message it
        // delivers.
        return sourceID;
    }

	/* log */

    public static void DEBUG(String s) {
        MP2PDebug.DEBUG(TAG, s);
    }

    public static void ERROR(String s) {
        MP2PDebug.ERROR(TAG, s);
    }
}
