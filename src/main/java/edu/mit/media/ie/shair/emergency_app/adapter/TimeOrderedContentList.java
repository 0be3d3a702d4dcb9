package edu.mit.media.ie.shair.emergency_app.adapter;

import android.util.Log;

import edu.mit.media.ie.shair.emergency_app.utility.ContentUtil;
import edu.mit.media.ie.shair.middleware.common.ContentId;
import edu.mit.media.ie.shair.middleware.control.ContentController;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Content ids kept newest first by receipt time.
 */
public class TimeOrderedContentList extends ArrayList<ContentId> {
    private static final long serialVersionUID = 5622110908328270193L;
	private static final String TAG = "TimeOrderedContentList";

    private ContentController cc;
	
	public TimeOrderedContentList(ContentController cc) {
		super(cc.getAllContent());
        this.cc = cc;
        // addOrderedUnique depends on this descending order.
        sort();
	}
    
    /**
     * This method only adds the content if it's not already on the list.
     * However, if this is not called from the main UI thread, it must provide
     * its own synchronization which locks on this TimeOrderedContentList object.
     * 
     * @returns true if it's added, false if it was already on the list
     */
    public boolean addOrderedUnique(ContentId cid) {
        if (!contains(cid)) {
            long targetTime = getTimestamp(cid);
            for (int i = 0; i < size(); i ++) {
                // Inserts before the first entry that is not newer, so a tie goes ahead of the
                // existing entries. For example, times [9,5,3] plus a new 5 gives [9,5(new),5,3].
                if (getTimestamp(get(i)) <= targetTime) {
                    add(i, cid);
                    return true;
                }
            }
            return add(cid);
        }
        return false;
    }

    private void sort() {
        Collections.sort(this, new Comparator<ContentId>() {	
            public int compare(ContentId a, ContentId b) {
                return Long.signum(getTimestamp(b) - getTimestamp(a));
            }
        });
    }

    private long getTimestamp(ContentId cid) {
        // A missing receipt time or an unreadable header yields Long.MAX_VALUE, which puts the
        // entry at the front.
        long timestamp = Long.MAX_VALUE;
        try {
            Long ts = ContentUtil.getReceiptTime(cc.getContentHeader(cid));
            if (ts != null)
                timestamp = ts;
        } catch (IOException e) {
            Log.e(TAG, "failed to get content header: " + e.toString());
            e.printStackTrace();
        }
        return timestamp;
    }
}
