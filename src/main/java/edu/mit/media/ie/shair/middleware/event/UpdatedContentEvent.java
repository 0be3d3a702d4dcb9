/*
 * Carries the header of a stored content whose data, header or properties changed; listeners read
 * it through getContentHeader.
 */
package edu.mit.media.ie.shair.middleware.event;

import edu.mit.media.ie.shair.middleware.common.ContentHeader;
import edu.mit.media.ie.shair.middleware.common.Event;

/**
 * A stored content, its header or its properties changed.
 */
public class UpdatedContentEvent extends Event {

	private static final long serialVersionUID = 155670462648394832L;
	/**
	 * The header object itself is kept, not a copy; toString shows it for logs.
	 */
	private final ContentHeader contentHeader;

	public UpdatedContentEvent(ContentHeader contentHeader) {
		this.contentHeader = contentHeader;
	}

	public ContentHeader getContentHeader() {
		return contentHeader;
	}

	@Override
	public String toString() {
		return "UpdatedContentEvent(" + contentHeader + ")";
	}
}
