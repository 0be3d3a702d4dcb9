package edu.mit.media.ie.shair.middleware.sharing;

import com.google.common.eventbus.EventBus;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import edu.mit.media.ie.shair.middleware.common.Chunk;
import edu.mit.media.ie.shair.middleware.common.ChunkRequest;
import edu.mit.media.ie.shair.middleware.common.ContentHeader;
import edu.mit.media.ie.shair.middleware.common.Peer;
import edu.mit.media.ie.shair.middleware.content.ContentManagerPlugin;
import edu.mit.media.ie.shair.middleware.message.ChunkResponseMessage;
import edu.mit.media.ie.shair.middleware.net.AbstractMessageReceiverPlugin;

import java.io.IOException;

/**
 *
 * @section DESCRIPTION
 *
 * ReceiveChunkPlugin stores the chunks received in reply to the requests of the
 * ChunkRequestsSenderPlugin.
 *
 *
 */
@Singleton
public class ReceiveChunkPlugin extends AbstractMessageReceiverPlugin<ChunkResponseMessage> {

	private ContentManagerPlugin contentManager;

	private RequestedChunkRequests pendingChunkRequests;

	@Inject
	public ReceiveChunkPlugin(EventBus bus, Peer localPeer, ContentManagerPlugin contentManager, RequestedChunkRequests pendingChunkRequests) {
		super(bus, localPeer);
		this.contentManager = contentManager;
		this.pendingChunkRequests = pendingChunkRequests;
	}

	@Override
	public void messageReceived(Peer from, ChunkResponseMessage message) throws IOException {
		Chunk chunk = message.getChunk();
		logger().debug(getLocalPeer() + ": Received from " + from + " a response for " + chunk.getContentId() + "/" + chunk.getChunkNumber());

		// the request is answered, so the peer can take another one
		pendingChunkRequests.remove(from, new ChunkRequest(chunk.getContentId(), chunk.getChunkNumber(), chunk.getChecksum()));

		// store the chunk
		contentManager.lock();
		try {
			ContentHeader header = contentManager.retrieveContentHeader(chunk.getContentId());
			// the same chunk may have been requested from several peers: the first one is kept
			if (!header.isBeingTransferred() || header.getTransferStatus().haveChunk(chunk.getChunkNumber())) {
				return;
			}
			contentManager.storeChunk(chunk);
		} finally {
			contentManager.unlock();
		}
	}

}
