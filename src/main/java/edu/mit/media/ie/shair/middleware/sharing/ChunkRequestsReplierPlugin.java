/*
 * Answers a peer's request for one chunk of content. It looks up the content header and the chunk
 * while holding the content manager's lock, sends the chunk to the requester, and then adds one to
 * a stored score property under the property manager's lock. If the content is unknown, the
 * checksum differs or the chunk is missing, a DataAccessException is thrown: nothing is sent and
 * the score stays the same.
 */
package edu.mit.media.ie.shair.middleware.sharing;

import com.google.common.eventbus.EventBus;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import edu.mit.media.ie.shair.middleware.base.PropertyManagerPlugin;
import edu.mit.media.ie.shair.middleware.common.Chunk;
import edu.mit.media.ie.shair.middleware.common.ChunkRequest;
import edu.mit.media.ie.shair.middleware.common.ContentHeader;
import edu.mit.media.ie.shair.middleware.common.DataAccessException;
import edu.mit.media.ie.shair.middleware.common.Peer;
import edu.mit.media.ie.shair.middleware.content.ContentManagerPlugin;
import edu.mit.media.ie.shair.middleware.message.ChunkRequestMessage;
import edu.mit.media.ie.shair.middleware.message.ChunkResponseMessage;
import edu.mit.media.ie.shair.middleware.net.AbstractMessageReceiverPlugin;
import edu.mit.media.ie.shair.middleware.net.NetworkDriver;

import java.io.IOException;
import java.io.Serializable;

/**
 *
 * @section DESCRIPTION
 *
 * ChunkRequestsReplierPlugin replies the request of the chunk.
 *
 *
 */
@Singleton
public class ChunkRequestsReplierPlugin extends AbstractMessageReceiverPlugin<ChunkRequestMessage> {

	/**
	 * Property key for the count of chunks this peer has served.
	 */
	private static final String SCORE_PROPERTY = "score";

	private PropertyManagerPlugin propertyManager;

	private ContentManagerPlugin contentManager;

	private NetworkDriver network;

	@Inject
	public ChunkRequestsReplierPlugin(EventBus bus, Peer localPeer, NetworkDriver network, ContentManagerPlugin contentManager, PropertyManagerPlugin propertyManager) {
		super(bus, localPeer);
		this.propertyManager = propertyManager;
		this.contentManager = contentManager;
		this.network = network;
	}

	@Override
	public void messageReceived(Peer from, ChunkRequestMessage message) throws IOException {
		ContentHeader header;
		Chunk chunk;

		ChunkRequest chunkRequest = message.getChunkRequest();
		// get requested chunk
		contentManager.lock();
		// The lock covers only the lookups and is released in finally before the network send.
		try {
			header = contentManager.retrieveContentHeader(chunkRequest.getContentId());
			if (header == null) {
				throw new DataAccessException("Unknown content");
			}
			// The request must carry the checksum of the local copy, so a chunk is never served
			// for a different version of the content.
			if (!header.getCheckSum().equals(chunkRequest.getChecksum())) {
				throw new DataAccessException("Bad checksum");
			}
			chunk = contentManager.retrieveChunk(chunkRequest.getContentId(), chunkRequest.getChunkIndex());
			if (chunk == null) {
				throw new DataAccessException("Unknown chunk");
			} else {
				// The last number logged is the total count of chunks in the content, the length
				// of its completion array.
				logger().warn(getLocalPeer() + ": Sending to " + from + " a response for " + chunk.getContentId() + "/" + chunk.getChunkNumber() + "/" + header.getTransferStatus().getChunksCompleted().length);
			}
		} finally {
			contentManager.unlock();
		}

		// send chunk to requester
		network.sendToOne(from, new ChunkResponseMessage(chunk));

		// update score
		propertyManager.lock();
		try {
			// A missing or non-Integer value counts as 0; a stored 7 becomes 8. Holding the lock
			// across read and write keeps two replies from both reading 7.
			Serializable scoreProperty = propertyManager.getProperty(SCORE_PROPERTY);
			int score = 0;
			if (scoreProperty instanceof Integer) {
				score = ((Integer) scoreProperty).intValue();
			}
			score++;
			propertyManager.setProperty(SCORE_PROPERTY, score);
		} finally {
			propertyManager.unlock();
		}
	}

}
