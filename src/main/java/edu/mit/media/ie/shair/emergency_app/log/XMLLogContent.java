/*
 * Appends one content element per call, describing a content item taken from a ContentHeader. The
 * element holds its id, creator, creation time, type, file name, size, completion flag and
 * download percentage.
 */
package edu.mit.media.ie.shair.emergency_app.log;

import android.content.Context;
import android.util.Log;

import edu.mit.media.ie.shair.emergency_app.utility.ContentUtil;
import edu.mit.media.ie.shair.emergency_app.utility.TimeUtil;
import edu.mit.media.ie.shair.middleware.common.ContentHeader;

import java.io.IOException;

public class XMLLogContent extends XMLLog {
	
	private static final String TAG = "XMLLogContent";
	private static final String CONTENT = "content";
	private static final String CONTENT_ID = "content_id";
	
	public XMLLogContent(Context context) {
		super(context, CONTENT);
	}
	
	/**
	 * Synchronized because open(), the writes and close() share one file handle. A call for which
	 * open() fails writes nothing.
	 */
	public synchronized void writeLog(final ContentHeader header) {
		if (open()) {
			try {
				begin(1, CONTENT);
				
				String contentId = header.getContentId().getId();
				item(2, CONTENT_ID, contentId);

				item(2, "creator_name", ContentUtil.getCreatorName(header));
				item(2, "creator_id", ContentUtil.getCreatorId(header));

				Long creationTime = ContentUtil.getCreationTime(header);
				// A missing creation time leaves both creation time elements empty.
				item(2, "creation_time_millis", "" + (creationTime != null ? creationTime : ""));
				item(2, "creation_time_format", ""
						+ (creationTime != null ? TimeUtil.format(creationTime) : ""));

				item(2, "content_type", ContentUtil.getContentType(header));
				item(2, "file_name", ContentUtil.getFileName(header));
				// Numeric and boolean values become text by concatenation with the empty string.
				item(2, "file_size", "" + header.getContentSize());
				item(2, "is_complete", "" + ContentUtil.isContentComplete(header));
				item(2, "percentage", "" + ContentUtil.getPercentageDownloaded(header));

				end(1, CONTENT);
			} catch (IOException e) {
				Log.e(TAG, "failed to write to file: " + e.toString());
				e.printStackTrace();
			}
			close();
		}
	}
	
}
