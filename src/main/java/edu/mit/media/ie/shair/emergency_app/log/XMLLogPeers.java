/*
 * Appends one peers element per call, containing the current time and a nested list with one
 * peer_id element per peer in the given collection.
 */
package edu.mit.media.ie.shair.emergency_app.log;

import android.content.Context;
import android.util.Log;

import edu.mit.media.ie.shair.emergency_app.utility.TimeUtil;
import edu.mit.media.ie.shair.middleware.common.Peer;

import java.io.IOException;
import java.util.Collection;

public class XMLLogPeers extends XMLLog {
	private static final String TAG = "XMLLogPeers";
	private static final String PEERS = "peers";
	private static final String PEER_ID_LIST = "peer_id_list";
	
	public XMLLogPeers(Context context) {
		super(context, PEERS);
	}
	
	public synchronized void writeLog(final Collection<Peer> peers) {
		if (open()) {
			try {
				begin(1, PEERS);
				
				Long nowMili = TimeUtil.getNowLong();
				item(2, "time_millis", "" + (nowMili != null ? nowMili : ""));
				item(2, "time_format", "" + (nowMili != null ? TimeUtil.format(nowMili) : ""));
				
				// begin peer-id-list
				begin(2, PEER_ID_LIST);
				
				// An empty collection still writes an empty peer_id_list element.
				for (Peer peer : peers) {
					item(3, "peer_id", peer.getPeerId());
				}
				
				// end peer-id-list
				end(2, PEER_ID_LIST);
				
				end(1, PEERS);
			} catch (IOException e) {
				Log.e(TAG, "failed to write to file: " + e.toString());
				e.printStackTrace();
			}
			close();
		}
	}

}
