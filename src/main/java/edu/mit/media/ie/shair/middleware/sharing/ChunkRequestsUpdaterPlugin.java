/*
 * Keeps two collections in step with the local content headers: chunkRequests, the chunks still
 * missing from content under transfer, and requestedChunkRequests, the chunk requests recorded
 * against each peer. The constructor rebuilds them from every stored header, and after that,
 * added, updated and removed content events adjust them one header at a time. Per-peer records are
 * also dropped when a peer is lost, when the network stops, or when a peer reports content
 * unavailable. Both helpers that take both locks take chunkRequests first, then
 * requestedChunkRequests.
 */
package edu.mit.media.ie.shair.middleware.sharing;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import edu.mit.media.ie.shair.middleware.common.ChunkRequest;
import edu.mit.media.ie.shair.middleware.common.ContentHeader;
import edu.mit.media.ie.shair.middleware.common.ContentId;
import edu.mit.media.ie.shair.middleware.common.Event;
import edu.mit.media.ie.shair.middleware.common.Peer;
import edu.mit.media.ie.shair.middleware.common.RawMessage;
import edu.mit.media.ie.shair.middleware.content.ContentManagerPlugin;
import edu.mit.media.ie.shair.middleware.event.AddedContentEvent;
import edu.mit.media.ie.shair.middleware.event.LostPeerEvent;
import edu.mit.media.ie.shair.middleware.event.NetworkStoppedEvent;
import edu.mit.media.ie.shair.middleware.event.RemovedContentEvent;
import edu.mit.media.ie.shair.middleware.event.UpdatedContentEvent;
import edu.mit.media.ie.shair.middleware.message.ResourceUnavailableMessage;
import edu.mit.media.ie.shair.middleware.net.AbstractMessageReceiverPlugin;

import java.io.IOException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

@Singleton
public class ChunkRequestsUpdaterPlugin extends AbstractMessageReceiverPlugin<RawMessage> {
	
	
	private RequestedChunkRequests requestedChunkRequests;
	
	private ChunkRequests chunkRequests;

	private ContentManagerPlugin contentManager;

	@Inject
	public ChunkRequestsUpdaterPlugin(EventBus bus, Peer localPeer, RequestedChunkRequests requestedChunkRequests, ChunkRequests chunkRequests, ContentManagerPlugin contentManager) {
		super(bus, localPeer);
		this.requestedChunkRequests = requestedChunkRequests;
		this.chunkRequests = chunkRequests;
		this.contentManager = contentManager;
		
		// We should first update the chunk requests (in case we restarted)
		rebuildChunkRequests();
	}
	
	/**
	 * Runs under the content manager's lock, which is released in finally even if a header update
	 * throws; a header that fails to load is logged and skipped so the remaining ids are still
	 * processed.
	 */
	private void rebuildChunkRequests() {
		contentManager.lock();
		try {
			for(ContentId id : contentManager.getContentIds()) {
				try {
					ContentHeader header = contentManager.retrieveContentHeader(id);
					updateRequestedChunkRequestsForHeader(header);
				} catch (IOException e) {
					logger().warn("Error reading header for content id: " + id + "(" + e.getMessage() + ")"); 
				}
			}
		} finally {
			contentManager.unlock();
		}
	}

	@Subscribe
	public synchronized void lostPeerEvent(LostPeerEvent event) {
		logReceivedEvent(event);
		// Drops every request recorded against the lost peer together with its timestamps.
		requestedChunkRequests.removeAll(event.getPeer());
	}

	@Subscribe
	public synchronized void networkStoppedEvent(NetworkStoppedEvent event) {
		logReceivedEvent(event);
		// Clears every per-peer request and timestamp, but chunkRequests is left as it is, so the
		// missing chunks are still wanted.
		requestedChunkRequests.clear();
	}
	
	@Subscribe
	public void addedContentEvent(AddedContentEvent event) {
		logReceivedEvent(event);
		updateRequestedChunkRequestsForHeader(event.getContentHeader());
	}

	@Subscribe
	public void updatedContentEvent(UpdatedContentEvent event) {
		logReceivedEvent(event);
		updateRequestedChunkRequestsForHeader(event.getContentHeader());
	}

	@Subscribe
	public void removedContentEvent(RemovedContentEvent event) {
		logReceivedEvent(event);
		removeRequestedChunkRequestsForHeader(event.getContentHeader());
	}
	
	@Override
	public void messageReceived(Peer from, RawMessage message) throws IOException {
		if (message instanceof ResourceUnavailableMessage) {
			 ResourceUnavailableMessage contentUnavailableMessage = (ResourceUnavailableMessage) message;
			 
			 // Content is not available!  Clear any pending requests here to not wait for a request to timeout
			 Set<ChunkRequest> pendingRequests = new HashSet<ChunkRequest>(requestedChunkRequests.get(from));
			 for(ChunkRequest pendingRequest : pendingRequests) {
				 for(ContentHeader header : contentUnavailableMessage.getContentHeaders()) {
					 // A request is dropped if its content id matches any header in the message;
					 // the break stops comparing once it has been removed.
					 if (header.getContentId().equals(pendingRequest.getContentId())) {
						requestedChunkRequests.remove(from, pendingRequest);
						break;
					 }
				 }
			 }
		} 
	}
	
	/**
	 * Works in three passes. Example: a header with a checksum, being transferred, whose completed
	 * array is [true,false,true,false] adds requests for chunks 1 and 3. Any request for chunk 0
	 * or 2 of that content is then removed. Finally every per-peer entry, for any content, whose
	 * request is no longer in chunkRequests is dropped.
	 */
	private void updateRequestedChunkRequestsForHeader(ContentHeader updatedHeader) {
		synchronized (chunkRequests) {
			// Add new requests if the content body has an assigned checksum id
			if (updatedHeader.getCheckSum() != null && updatedHeader.isBeingTransferred()) {
				// New requests carry the header's checksum, so a header without one adds nothing
				// here, but its completed chunks are still cleared below.
				for(int i=0;i<updatedHeader.getTransferStatus().getChunksCompleted().length;i++) {
					if (!updatedHeader.getTransferStatus().haveChunk(i)) {
						chunkRequests.add(new ChunkRequest(updatedHeader.getContentId(), i, updatedHeader.getCheckSum()));
					}
				}
			}
			
	
			// Remove completed chunks from the request map
			for(ChunkRequest request : new HashSet<ChunkRequest>(chunkRequests)) {
				if (request.getContentId().equals(updatedHeader.getContentId())) {
					if (updatedHeader.getTransferStatus().getChunksCompleted()[request.getChunkIndex()]) {
						chunkRequests.remove(request);
					}
				}
			}
	
			// Remove pending requests that are not in chunkRequests (they've finished)
			synchronized(requestedChunkRequests) {
				// entries() is a live view of the multimap being removed from, so it is copied
				// before iterating.
				for(Map.Entry<Peer, ChunkRequest> entry : new HashSet<Map.Entry<Peer, ChunkRequest>>(requestedChunkRequests.entries())) {
					if (!chunkRequests.contains(entry.getValue())) {
						requestedChunkRequests.remove(entry.getKey(), entry.getValue());
					}
				}
			}
		}
	}
	
	/**
	 * Drops all chunk requests and per-peer entries for the removed content, whatever its transfer
	 * status; both loops iterate over copies because they modify the collection they scan.
	 */
	private void removeRequestedChunkRequestsForHeader(ContentHeader removedHeader) {
		synchronized (chunkRequests) {
			synchronized(requestedChunkRequests) {
				for(ChunkRequest request : new HashSet<ChunkRequest>(chunkRequests)) {
					if (request.getContentId().equals(removedHeader.getContentId())) {
						chunkRequests.remove(request);
					}
				}
				for(Map.Entry<Peer, ChunkRequest> entry : new HashSet<Map.Entry<Peer, ChunkRequest>>(requestedChunkRequests.entries())) {
					if (entry.getValue().getContentId().equals(removedHeader.getContentId())) {
						requestedChunkRequests.remove(entry.getKey(), entry.getValue());
					}			
				}
			}			
		}
	}
	
	private void logReceivedEvent(Event event) {
		logger().info("Received event: " + event);
	}
}
