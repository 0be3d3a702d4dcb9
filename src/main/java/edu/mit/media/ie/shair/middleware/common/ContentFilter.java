package edu.mit.media.ie.shair.middleware.common;

import java.io.Serializable;

/**
 * Selects contents by their header.
 */
public interface ContentFilter extends Serializable {

	boolean match(ContentHeader header);
}
