/*
 * Carries the header of a content that was deleted from the local store; listeners read it through
 * getContentHeader, and toString shows it.
 */
package edu.mit.media.ie.shair.middleware.event;

import edu.mit.media.ie.shair.middleware.common.ContentHeader;
import edu.mit.media.ie.shair.middleware.common.Event;

/**
 * A content was deleted from the local store.
 */
public class RemovedContentEvent extends Event {

	private static final long serialVersionUID = 208524553037123627L;
	/**
	 * The header object itself is kept, not a copy, so it reflects the content as it was handed
	 * in.
	 */
	private final ContentHeader contentHeader;

	public RemovedContentEvent(ContentHeader contentHeader) {
		this.contentHeader = contentHeader;
	}

	public ContentHeader getContentHeader() {
		return contentHeader;
	}

	@Override
	public String toString() {
		return "RemovedContentEvent(" + contentHeader + ")";
	}
}
