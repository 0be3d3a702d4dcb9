/*
 * Carries the header of a content that was added to the local store to event listeners, and prints
 * that header in toString for logs.
 */
package edu.mit.media.ie.shair.middleware.event;

import edu.mit.media.ie.shair.middleware.common.ContentHeader;
import edu.mit.media.ie.shair.middleware.common.Event;

/**
 * A content was added to the local store.
 */
public class AddedContentEvent extends Event {

	private static final long serialVersionUID = 555200494606748983L;
	/**
	 * Kept as passed, with no null check; a null header prints as "null" in toString.
	 */
	private final ContentHeader contentHeader;

	public AddedContentEvent(ContentHeader contentHeader) {
		this.contentHeader = contentHeader;
	}

	public ContentHeader getContentHeader() {
		return contentHeader;
	}

	@Override
	public String toString() {
		return "AddedContentEvent(" + contentHeader + ")";
	}
}
