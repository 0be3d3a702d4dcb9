package edu.mit.media.ie.shair.middleware.sharing;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import edu.mit.media.ie.shair.middleware.common.ContentHeader;
import edu.mit.media.ie.shair.middleware.common.ContentId;
import edu.mit.media.ie.shair.middleware.common.Peer;

import java.util.ArrayList;
import java.util.Collection;

/**
 * The latest content header each peer advertised, per content id.
 */
@Singleton
public class RemoteResources {

	private final Table<Peer, ContentId, ContentHeader> headers;

	@Inject
	public RemoteResources() {
		this.headers = HashBasedTable.create();
	}

	public synchronized void putContent(Peer peer, ContentHeader header) {
		// A newer header for the same content replaces the older one.
		headers.put(peer, header.getContentId(), header);
	}

	public synchronized void removeContent(Peer peer, ContentId contentId) {
		headers.remove(peer, contentId);
	}

	public synchronized void removePeer(Peer peer) {
		headers.row(peer).clear();
	}

	/**
	 * A copy; empty for an unknown peer.
	 */
	public synchronized Collection<ContentHeader> getContentHeaders(Peer peer) {
		return new ArrayList<ContentHeader>(headers.row(peer).values());
	}

	/**
	 * Null when the peer did not advertise the content.
	 */
	public synchronized ContentHeader getContentHeader(Peer peer, ContentId contentId) {
		return headers.get(peer, contentId);
	}
}
