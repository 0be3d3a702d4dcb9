/*
 * Carries the header of a content that is no longer shared; listeners read it through
 * getContentHeader, and toString shows it.
 */
package edu.mit.media.ie.shair.middleware.event;

import edu.mit.media.ie.shair.middleware.common.ContentHeader;
import edu.mit.media.ie.shair.middleware.common.Event;

/**
 * A content is no longer shared.
 */
public class UnsharedContentEvent extends Event {

	private static final long serialVersionUID = 347530151542738677L;
	/**
	 * The header object itself is kept, not a copy; a null value prints as "null".
	 */
	private final ContentHeader contentHeader;

	public UnsharedContentEvent(ContentHeader contentHeader) {
		this.contentHeader = contentHeader;
	}

	public ContentHeader getContentHeader() {
		return contentHeader;
	}

	@Override
	public String toString() {
		return "UnsharedContentEvent(" + contentHeader + ")";
	}
}
