/*
 * Each tick, while the network is started, drops chunk requests that have waited past a timeout
 * and sends each known peer at most one new request. The request is picked at random from chunks
 * the peer reports having and the local copy lacks. A candidate must also be in the shared
 * ChunkRequests set and not already pending for that peer. Per-peer and total caps on pending
 * requests limit how many are in flight. Each send is recorded with a timestamp in
 * RequestedChunkRequests, which both the caps and expiry read.
 */
package edu.mit.media.ie.shair.middleware.sharing;

import com.google.common.collect.ImmutableList;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import edu.mit.media.ie.shair.middleware.common.AbstractLoggableEventExchanger;
import edu.mit.media.ie.shair.middleware.common.ChunkRequest;
import edu.mit.media.ie.shair.middleware.common.ContentHeader;
import edu.mit.media.ie.shair.middleware.common.Peer;
import edu.mit.media.ie.shair.middleware.content.ContentManagerPlugin;
import edu.mit.media.ie.shair.middleware.event.TickEvent;
import edu.mit.media.ie.shair.middleware.message.ChunkRequestMessage;
import edu.mit.media.ie.shair.middleware.net.NetworkDriver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 *
 * @section DESCRIPTION
 *
 * ChunkRequestsSenderPlugin sends requests of content to other nodes.
 *
 *
 */
@Singleton
public class ChunkRequestsSenderPlugin extends AbstractLoggableEventExchanger {
	/**
	 * A request older than this is dropped on the next tick, freeing its slot so the chunk can be
	 * asked for again.
	 */
	private static final int REQUEST_TIMEOUT_MILLISECONDS = 6000;
	private static final int DEFAULT_CHUNK_REQUESTS_PER_PEER = 2;
	/**
	 * Cap on pending requests across all peers; unlike the per-peer cap, it has no setter.
	 */
	private static final int DEFAULT_CHUNK_REQUESTS_TOTAL = 4;

	private NetworkDriver network;

	private ContentManagerPlugin contentManager;

	private RemoteResources remoteContent;

	private RequestedChunkRequests pendingChunkRequests;

	private ChunkRequests chunkRequests;

	/**
	 * Per-peer cap, starting at DEFAULT_CHUNK_REQUESTS_PER_PEER and changed through
	 * setChunkRequestsPerPeer.
	 */
	private int chunkRequestsPerPeer;

	private Random random;

	@Inject
	public ChunkRequestsSenderPlugin(EventBus bus,
			Peer localPeer,
			NetworkDriver network,
			ContentManagerPlugin contentManager,
			RequestedChunkRequests pendingChunkRequests,
			RemoteResources remoteContent,
			ChunkRequests chunkRequests) {
		super(bus, localPeer);
		this.network = network;
		this.contentManager = contentManager;
		this.remoteContent = remoteContent;
		this.pendingChunkRequests = pendingChunkRequests;
		this.chunkRequests = chunkRequests;

		this.chunkRequestsPerPeer = DEFAULT_CHUNK_REQUESTS_PER_PEER;
		this.random = new Random();
	}

	@Subscribe
	public synchronized void tickEvent(TickEvent event) {
		if (network.isStarted()) {
			synchronized (remoteContent) {
				// chunkRequests before pendingChunkRequests, the order ChunkRequestsUpdaterPlugin uses
				synchronized (chunkRequests) {
					synchronized (pendingChunkRequests) {
						// Expiring first frees slots that the same tick's sends can use.
						expireRequests();
						generateAndSendChunkRequests();
					}
				}
			}
		}
	}

	private void expireRequests() {
		synchronized (pendingChunkRequests) {
			// Iterates over a copy because entries are removed inside the loop.
			for (Map.Entry<Peer, ChunkRequest> entry : new HashSet<Map.Entry<Peer, ChunkRequest>>(pendingChunkRequests.entries())) {
				// A request stamped at 1000 is removed at a tick at 7001 (age 6001) but kept at
				// 7000 (age 6000).
				if (System.currentTimeMillis() - pendingChunkRequests.getTimestamp(entry.getKey(), entry.getValue()) > REQUEST_TIMEOUT_MILLISECONDS) {
					logger().debug("[" + network.getLocalPeer() +
							"] Removing expired request " + entry.getValue() + " " + ((System.currentTimeMillis() - pendingChunkRequests.getTimestamp(entry.getKey(), entry.getValue())) / 1000.0) + " old.");
					pendingChunkRequests.remove(entry.getKey(), entry.getValue());
				}
			}
		}
	}

	public synchronized void generateAndSendChunkRequests() {
		// Held across all peers so local headers stay the same while candidates are computed.
		contentManager.lock();
		try {
			for (Peer peer : network.getPeers()) {
				// Caps are checked per peer as the loop goes: with 3 of 4 pending overall, the
				// first peer with candidates takes the last slot and later peers get empty lists.
				List<ChunkRequest> requests = findPossibleChunkRequests(peer);
				if (!requests.isEmpty()) {
					// sends only one request at a time
					sendChunkRequest(peer, requests.get(random.nextInt(requests.size())));
				}
			}
		} finally {
			contentManager.unlock();
		}
	}

	public synchronized List<ChunkRequest> findPossibleChunkRequests(Peer peer) {
		List<ChunkRequest> possibleRequests;

		synchronized (pendingChunkRequests) {
			// Either cap reached means no candidates for this peer.
			if (pendingChunkRequests.get(peer).size() >= chunkRequestsPerPeer
					||
					pendingChunkRequests.size() >= DEFAULT_CHUNK_REQUESTS_TOTAL) {
				return ImmutableList.of();
			}
		}

		possibleRequests = findAllChunkRequests(peer);

		synchronized (chunkRequests) {
			// Walks a copy so candidates not in the shared set can be removed from the list.
			for (ChunkRequest chunkRequest : new ArrayList<ChunkRequest>(possibleRequests)) {
				if (!chunkRequests.contains(chunkRequest)) {
					possibleRequests.remove(chunkRequest);
				}
			}
		}

		// Drops chunks already asked of this peer; the match relies on ChunkRequest equality.
		possibleRequests.removeAll(pendingChunkRequests.get(peer));

		return possibleRequests;
	}

	private List<ChunkRequest> findAllChunkRequests(Peer peer) {
		List<ChunkRequest> possibleRequests = new ArrayList<ChunkRequest>();
		synchronized (remoteContent) {
			for (ContentHeader remoteHeader : remoteContent.getContentHeaders(peer)) {
				try {
					ContentHeader localHeader = contentManager.retrieveContentHeader(remoteHeader.getContentId());

					// Only content still being transferred and not ignored locally produces
					// requests; an IOException on lookup skips just that header.
					if (!localHeader.isBeingTransferred() || contentManager.isIgnored(localHeader)) {
						continue;
					}

					// Index i is a candidate when the local copy lacks it and the remote peer has
					// it; the range comes from the local completion array.
					for (int i = 0; i < localHeader.getTransferStatus().getChunksCompleted().length; i++) {
						if (!localHeader.getTransferStatus().haveChunk(i) && remoteHeader.getTransferStatus().haveChunk(i)) {
							// Carries the remote checksum, which the replying peer checks against
							// its own copy before serving.
							possibleRequests.add(new ChunkRequest(remoteHeader.getContentId(), i, remoteHeader.getCheckSum()));
						}
					}
				} catch (IOException e) {
				}

			}

			return possibleRequests;
		}
	}

	public synchronized void sendChunkRequest(Peer peer, ChunkRequest chunkRequest) {
		logger().debug(getLocalPeer() + ": Sending to " + peer + " a REQUEST: " + chunkRequest);
		// Recorded before sending so the request counts against the caps and gets a timestamp for
		// expiry.
		pendingChunkRequests.put(peer, chunkRequest);
		network.sendToOne(peer, new ChunkRequestMessage(chunkRequest));
	}

	public synchronized void setChunkRequestsPerPeer(int chunkRequestsPerPeer) {
		// Takes effect at the next candidate search; for example, 1 allows one pending request per
		// peer.
		this.chunkRequestsPerPeer = chunkRequestsPerPeer;
	}

}
