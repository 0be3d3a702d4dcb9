/*
 * Records which chunk requests have been made of which peer, and when each was made. A
 * HashMultimap holds at most one copy of each peer–request pair, and a side map keyed by the same
 * pair holds a millisecond timestamp; put, remove, removeAll and clear update both. Every public
 * method synchronizes on the instance, but the methods that return collections hand out Guava's
 * live views, so callers copy them before iterating while modifying.
 */
package edu.mit.media.ie.shair.middleware.sharing;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multiset;
import com.google.common.collect.SetMultimap;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import edu.mit.media.ie.shair.middleware.common.ChunkRequest;
import edu.mit.media.ie.shair.middleware.common.Peer;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

@Singleton
public class RequestedChunkRequests implements Serializable {
	
	private static final long serialVersionUID = -7497923159578436331L;
	
	private SetMultimap<Peer,ChunkRequest> requests;
	private Map<ChunkRequestWithPeer,Long> timestamps;
	
	@Inject
	public RequestedChunkRequests()	 {
		this.requests = HashMultimap.create();
		this.timestamps = new HashMap<ChunkRequestWithPeer, Long>();
	}
	
	public synchronized int size() {
		return requests.size();
	}

	public synchronized boolean isEmpty() {
		return requests.isEmpty();
	}

	public synchronized boolean containsKey(Object key) {
		return requests.containsKey(key);
	}

	public synchronized boolean containsValue(Object value) {
		return requests.containsValue(value);
	}

	public synchronized boolean containsEntry(Object key, Object value) {
		return requests.containsEntry(key, value);
	}

	/**
	 * Stamps the current time. Putting a pair that already exists returns false and leaves the
	 * multimap unchanged, but still overwrites that pair's timestamp.
	 */
	public synchronized boolean put(Peer key, ChunkRequest value) {
		timestamps.put(new ChunkRequestWithPeer(value, key), System.currentTimeMillis());
		return requests.put(key, value);
	}
	
	public synchronized boolean put(Peer key, ChunkRequest value, long timestamp) {
		timestamps.put(new ChunkRequestWithPeer(value, key), timestamp);
		return requests.put(key, value);
	}

	/**
	 * Both arguments are cast while the key is built, so a key that is not a Peer or a value that
	 * is not a ChunkRequest throws ClassCastException before either structure changes.
	 */
	public synchronized boolean remove(Object key, Object value) {
		timestamps.remove(new ChunkRequestWithPeer((ChunkRequest)value, (Peer)key));
		return requests.remove(key, value);
	}

	public synchronized void clear() {
		timestamps.clear();
		requests.clear();		
	}

	public synchronized Set<Peer> peerSet() {
		return requests.keySet();
	}

	public synchronized Multiset<Peer> peers() {
		return requests.keys();
	}

	public synchronized Collection<ChunkRequest> requests() {
		return requests.values();
	}

	public synchronized Set<ChunkRequest> get(Peer peer) {
		return requests.get(peer);
	}

	public synchronized Long getTimestamp(Peer peer, ChunkRequest request) {
		return timestamps.get(new ChunkRequestWithPeer(request, peer));
	}

	/**
	 * Works from a copy of the peer's live set so that removals do not disturb iteration; the
	 * result holds only requests actually removed, and is empty for a peer with none.
	 */
	public synchronized Set<ChunkRequest> removeAll(Object key) {
		Set<ChunkRequest> requestSet = new HashSet<ChunkRequest>(requests.get((Peer)key));
		Set<ChunkRequest> removedSet = new HashSet<ChunkRequest>();
		
		for(ChunkRequest request : requestSet) {
			if (requests.remove(key, request)) {
				removedSet.add(request);
			}
			timestamps.remove(new ChunkRequestWithPeer(request, (Peer)key));
		}
		return removedSet;
	}

	public synchronized Set<Map.Entry<Peer, ChunkRequest>> entries() {
		return requests.entries();
	}
	
	/**
	 * Pair key for the timestamp map. Example hash: a peer hash of 2 and a request hash of 5 give
	 * (31*1+2)*31+5 = 1028.
	 */
	private static class ChunkRequestWithPeer implements Serializable {
		private static final long serialVersionUID = 1L;
		private final ChunkRequest request;
		private final Peer peer;
		
		ChunkRequestWithPeer(ChunkRequest request, Peer peer) {
			this.request = request;
			this.peer = peer;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + (peer == null ? 0 : peer.hashCode());
			result = prime * result + (request != null ? request.hashCode() : 0);
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			} else if (!(obj instanceof ChunkRequestWithPeer)) {
				return false;
			} 
			
			ChunkRequestWithPeer other = (ChunkRequestWithPeer)obj;
			if (!peer.equals(other.peer)) {
				return false;
			} else if (!request.equals(other.request)) {
				return false;
			}
			
			return true;
		}
	}
}
