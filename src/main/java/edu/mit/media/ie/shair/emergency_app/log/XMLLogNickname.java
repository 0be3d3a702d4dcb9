/*
 * Appends one nickname element per call, holding the current time, the peer's id and the given
 * user name.
 */
package edu.mit.media.ie.shair.emergency_app.log;

import android.content.Context;
import android.util.Log;

import edu.mit.media.ie.shair.emergency_app.utility.TimeUtil;
import edu.mit.media.ie.shair.middleware.common.Peer;

import java.io.IOException;

public class XMLLogNickname extends XMLLog {
	private static final String TAG = "XMLLogNickname";
	private static final String NICKNAME = "nickname";
	
	public XMLLogNickname(Context context) {
		super(context, NICKNAME);
	}
	
	/**
	 * Synchronized so that concurrent calls cannot interleave between open() and close(), which
	 * share the base class's file handle.
	 */
	public synchronized void writeLog(final Peer peer, final String nickname) {
		if (open()) {
			try {
				begin(1, NICKNAME);
				
				Long nowMili = TimeUtil.getNowLong();
				// A null current time yields empty time elements.
				item(2, "time_millis", "" + (nowMili != null ? nowMili : ""));
				item(2, "time_format", "" + (nowMili != null ? TimeUtil.format(nowMili) : ""));
				
				item(2, "peer_id", peer.getPeerId());
				item(2, "user_name", nickname);
				
				end(1, NICKNAME);
			} catch (IOException e) {
				Log.e(TAG, "failed to write to file: " + e.toString());
				e.printStackTrace();
			}
			close();
		}
	}
	
}
