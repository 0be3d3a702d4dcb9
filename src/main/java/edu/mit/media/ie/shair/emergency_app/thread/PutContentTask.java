/*
 * Publishes a new content item in the background through ContentUtil and shares it. One
 * constructor takes a photo or video file, which can first be copied into internal storage. The
 * other takes a supply, pickup or message item and stores a placeholder body. After the body is
 * put, properties for the mode are added, and the item is marked as created and shared with its
 * comment, file name, priority and location. Its id is saved so it shows on the map. For supply
 * and pickup, when the app is authorized and online, the request is also sent to the control
 * center and marked approved if the send succeeds.
 */
package edu.mit.media.ie.shair.emergency_app.thread;

import android.os.AsyncTask;
import android.util.Log;

import com.google.common.io.Files;

import edu.mit.media.ie.shair.emergency_app.ShAirApplication;
import edu.mit.media.ie.shair.emergency_app.activity.CreationActivity;
import edu.mit.media.ie.shair.emergency_app.object.Location;
import edu.mit.media.ie.shair.emergency_app.utility.CameraUtil;
import edu.mit.media.ie.shair.emergency_app.utility.ContentUtil;
import edu.mit.media.ie.shair.emergency_app.utility.NetworkUtil;
import edu.mit.media.ie.shair.middleware.common.ContentHeader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class PutContentTask extends AsyncTask<Void, Void, Void> {

    private final static String TAG = "PutContentTask";

    private final String item;
    private final int itemId;
    private final String comment;
    private final int mode;
    private final int quantity;
    private final Location location;
    private final int priority;

    /**
     * When true, the file given to the constructor is copied before being published, and the copy
     * is what gets shared.
     */
    private final boolean copy;

    /**
     * Not final because it is replaced by the internal copy when copy is set.
     */
    private File file;

    public PutContentTask(final File file, final String comment, final int mode,
            final int priority, final Location location, final boolean copy) {
        this.file = file;
        // The file constructor fills the item fields with empty text and zeros, and these are
        // still what a message mode passes to addRequestProperties.
        this.item = "";
        this.itemId = 0;
        this.comment = comment;
        this.mode = mode;
        this.quantity = 0;
        this.priority = priority;
        this.location = location;

        this.copy = copy;
    }

    public PutContentTask(final String item, final int itemId, final int quantity,
            final String comment, final int mode, final int priority, final Location location) {
        // With no file, doInBackground puts a placeholder serializable body instead of a file.
        this.file = null;
        this.item = item;
        this.itemId = itemId;
        this.comment = comment;
        this.mode = mode;
        this.quantity = quantity;
        this.priority = priority;
        this.location = location;

        // No file means there is nothing to copy.
        this.copy = false;
    }

    @Override
    protected Void doInBackground(final Void... params) {
        Log.i(TAG, "doInBackground()");

        try {
            // Waits half a second before starting; if interrupted, the stack trace is printed and
            // the work still goes on.
            Thread.sleep(500);
        } catch (final InterruptedException e1) {
            e1.printStackTrace();
        }

        // copy the selected local file to the internal storage
        if (copy) {
            // From here on, putFile, the properties and the shared file name all refer to the
            // internal copy, not the original.
            file = copyLocalFile();
            if (file == null) {
                // entering here means the file copy has failed
                return null;
            }
        }

        try {
            ContentHeader ch;
            if (file == null) {
                ch = ContentUtil.putSerializable("DUMMY CONTENT BODY");
            } else {
                // The inner try lets an error while adding properties be logged after the body has
                // already been put. The outer catches list FileNotFoundException before
                // IOException, as its subclass has to come first.
                ch = ContentUtil.putFile(file);
            }
            try {

                // 1: message, 2: photo, 3: video, 4: supply, 6: pickup
                switch (mode) {
                // Only a message is also marked read by its own creator. Any mode without a case
                // here adds no extra properties.
                case CreationActivity.MODE_MESSAGE:
                    ContentUtil.addRequestProperties(ch, "message", item, itemId, quantity);
                    ContentUtil.markMessageRead(ch);
                    break;
                case CreationActivity.MODE_PICKUP:
                    ContentUtil.addRequestProperties(ch, "pickup", item, itemId, quantity);
                    break;
                case CreationActivity.MODE_SUPPLY:
                    ContentUtil.addRequestProperties(ch, "supply", item, itemId, quantity);
                    break;

                case CreationActivity.MODE_PHOTO:
                    ContentUtil.addPhotoProperties(ch, file);
                    break;

                case CreationActivity.MODE_VIDEO:
                    ContentUtil.addVideoProperties(ch, file);
                    break;
                }

                // Item-based content has no file, so an empty name is recorded.
                ContentUtil.markCreationAndShare(ch, comment,
                        file == null ? "" : file.getName(), priority, location);

                final ShAirApplication shairApp = ShAirApplication.getInstance();
                shairApp.saveContentIdToShowOnMap(ch.getContentId());

                // auto approve
                if (mode == CreationActivity.MODE_SUPPLY || mode == CreationActivity.MODE_PICKUP) {
                    if (shairApp.isAuthorized() && NetworkUtil.isNetworkConnected()) {
                        final String[] ap = shairApp.getControlCenterAddress().split(":");
                        if (ap.length == 2) {
                            final String ipAddress = ap[0];
                            final String port = ap[1];
                            final int protocol = shairApp.getProtocol();
                            // A supply is sent as a request, and a pickup as not a request.
                            final boolean isRequest = (mode == CreationActivity.MODE_SUPPLY);

                            if (NetworkUtil.sendRequest(ipAddress, port, protocol, location,
                                    isRequest, itemId, quantity, priority)) {
                                // Approval is recorded only when sendRequest reports success;
                                // otherwise the item stays shared but unapproved.
                                ContentUtil.markApproval(ch);
                            }
                        }
                    }
                }

            } catch (final IOException e) {
                Log.e(TAG, "failed to add content property and share: " + e.toString());
                e.printStackTrace();
            }
        } catch (final FileNotFoundException e) {
            Log.e(TAG, "couldn't find file: " + e.toString());
            e.printStackTrace();
        } catch (final IOException e) {
            Log.e(TAG, "failed to put file: " + e.toString());
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Copies the chosen file to a new file from CameraUtil for photo or video mode, and returns
     * that new file. It returns null for any other mode or when the copy fails, and the caller
     * then stops without publishing.
     */
    private File copyLocalFile() {
        Log.i(TAG, "copyLocalFile()");

        File internalFile = null;
        switch (mode) {
        case CreationActivity.MODE_PHOTO:
            internalFile = CameraUtil.getFile(1);
            break;
        case CreationActivity.MODE_VIDEO:
            internalFile = CameraUtil.getFile(2);
            break;
        }

        if (internalFile != null) {
            try {
                Files.copy(file, internalFile);
                return internalFile;
            } catch (final IOException e) {
                Log.e(TAG, "failed to copy from "+file.getAbsolutePath()+" to "+internalFile.getAbsolutePath());
            }
        } else {
            Log.e(TAG, "internal file is null");
        }

        return null;
    }
}
