/*
 * Records viewing sessions as viewing elements that span two calls. writeLogBegin opens the
 * element with a content id and a begin time, and writeLogEnd adds the end time and closes it.
 * Between the two calls the file holds an unclosed viewing element just before the root closing
 * tag.
 */
package edu.mit.media.ie.shair.emergency_app.log;

import android.content.Context;
import android.util.Log;

import edu.mit.media.ie.shair.emergency_app.utility.TimeUtil;
import edu.mit.media.ie.shair.middleware.common.ContentId;

import java.io.IOException;

public class XMLLogViewing extends XMLLog {
	
	private static final String TAG = "XMLLogViewing";
	private static final String VIEWING = "viewing";
	private static final String CONTENT_ID = "content_id";

	/**
	 * Content id of the viewing currently open in the file, or null when no viewing is open.
	 */
	private ContentId cid;
	
	public XMLLogViewing(Context context) {
		super(context, VIEWING);
	}
	
	public synchronized void writeLogBegin(final ContentId cid) {
		if (open()) {
			try {
				// An unfinished viewing is closed without end times so that the elements stay
				// balanced.
				if (null != this.cid) {
					Log.e(TAG, "another viewing started without the end of current viewing");
					end(1, VIEWING);
				}
				this.cid = cid;
				begin(1, VIEWING);
				
				item(2, CONTENT_ID, cid.getId());
				
				Long nowMili = TimeUtil.getNowLong();
				item(2, "begin_time_millis", "" + (nowMili != null ? nowMili : ""));
				item(2, "begin_time_format", "" + (nowMili != null ? TimeUtil.format(nowMili) : ""));
			} catch (IOException e) {
				Log.e(TAG, "failed to write to file: " + e.toString());
				e.printStackTrace();
			}
			close();
		}
	}
	
	public synchronized void writeLogEnd() {
		if (null == cid) {
			Log.e(TAG, "viewing ended without the beginning");
		} else if (open()) {
			try {
				Long nowMili = TimeUtil.getNowLong();
				item(2, "end_time_millis", "" + (nowMili != null ? nowMili : ""));
				item(2, "end_time_format", "" + (nowMili != null ? TimeUtil.format(nowMili) : ""));
				end(1, VIEWING);
			} catch (IOException e) {
				Log.e(TAG, "failed to write to file: " + e.toString());
				e.printStackTrace();
			}
			close();
		}
		// Cleared on every path, including when open() fails, so the next begin call starts a
		// fresh element.
		cid = null;
	}
}
