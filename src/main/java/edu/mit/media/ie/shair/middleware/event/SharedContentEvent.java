/*
 * Carries the header of a content that was shared with other peers; listeners read it through
 * getContentHeader, and toString shows it.
 */
package edu.mit.media.ie.shair.middleware.event;

import edu.mit.media.ie.shair.middleware.common.ContentHeader;
import edu.mit.media.ie.shair.middleware.common.Event;

/**
 * A content was shared with other peers.
 */
public class SharedContentEvent extends Event {

	private static final long serialVersionUID = 771908830000302584L;
	/**
	 * The header object itself is kept, not a copy; a null value prints as "null".
	 */
	private final ContentHeader contentHeader;

	public SharedContentEvent(ContentHeader contentHeader) {
		this.contentHeader = contentHeader;
	}

	public ContentHeader getContentHeader() {
		return contentHeader;
	}

	@Override
	public String toString() {
		return "SharedContentEvent(" + contentHeader + ")";
	}
}
