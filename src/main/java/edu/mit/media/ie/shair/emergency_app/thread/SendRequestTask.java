/*
 * Sends the supply or pickup request described by a stored content header to the control center,
 * and marks the header approved once the send succeeds. The private constructor reads and splits
 * the control center address, and the public one chains to it and stores the header. The request
 * fields are read from the header only when the task runs, so they reflect its properties at that
 * time.
 */
package edu.mit.media.ie.shair.emergency_app.thread;

import android.os.AsyncTask;
import android.util.Log;

import edu.mit.media.ie.shair.emergency_app.ShAirApplication;
import edu.mit.media.ie.shair.emergency_app.object.Location;
import edu.mit.media.ie.shair.emergency_app.utility.ContentUtil;
import edu.mit.media.ie.shair.emergency_app.utility.NetworkUtil;
import edu.mit.media.ie.shair.middleware.common.ContentHeader;

import java.io.IOException;

public class SendRequestTask extends AsyncTask<Void, Void, Void> {

    private final static String TAG = "SendRequestTask";

    private final ShAirApplication shairApp;

    private String ip_address;
    private String port;
    private ContentHeader ch;
    private Location location;
    private int itemId;
    private int quantity;
    private int priority;
    private boolean isRequest;

    /**
     * Private, so every task must be created from a content header through the public constructor.
     */
    private SendRequestTask() {
        shairApp = ShAirApplication.getInstance();

        // get server ip address
        final String[] ap = shairApp.getControlCenterAddress().split(":");
        // With any address that does not split into exactly two parts, ip_address and port stay
        // null and are passed to sendRequest as null.
        if (ap.length == 2) {
            ip_address = ap[0];
            port = ap[1];
        }

    }

    public SendRequestTask(final ContentHeader ch) {
        this();

        this.ch = ch;
    }

    @Override
    protected Void doInBackground(final Void... params) {
        Log.i(TAG, "doInBackground()");

        // With a null header the request fields keep their defaults: a null location, false, and
        // zeros.
        if (ch != null) {
            location = ContentUtil.getLocation(ch);
            // Only content typed "supply" is sent as a request, matching how PutContentTask sends
            // supplies and pickups.
            isRequest = ContentUtil.getContentType(ch).equals("supply");
            itemId = ContentUtil.getItemId(ch);
            quantity = ContentUtil.getQuantity(ch);
            priority = ContentUtil.getPriority(ch);
        }

        final int protocol = shairApp.getProtocol();

        boolean result = NetworkUtil.sendRequest(
                ip_address, port, protocol, location, isRequest, itemId, quantity, priority);
        if (result) {
            // An already approved header is left as is, so a repeated send does not mark it again.
            if (!ContentUtil.isRequestApproved(ch)) {
                try {
                    ContentUtil.markApproval(ch);
                } catch (final IOException e) {
                    Log.e(TAG, "failed to mark request as sent: "+e.toString());
                    e.printStackTrace();
                }
            }
        }

        return null;
    }
}
