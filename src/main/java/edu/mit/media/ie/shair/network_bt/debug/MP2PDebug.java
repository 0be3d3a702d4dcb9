/*
 * Static wrappers that write debug and error text to the Android log under the caller's tag.
 */
package edu.mit.media.ie.shair.network_bt.debug;

import android.util.Log;

public class MP2PDebug {

    public static void DEBUG(String TAG, String msg) {
        Log.d(TAG, msg);
    }

    public static void ERROR(String TAG, String msg) {
        Log.e(TAG, msg);
    }
}
