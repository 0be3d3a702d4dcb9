/*
 * Pairs a StreamId with a SizedInputStream whose size is captured once at construction; send
 * writes it as a handshake plus raw bytes, and the read loop builds one over a local temp file.
 */
package edu.mit.media.ie.shair.middleware.remote.common;

import edu.mit.media.ie.shair.middleware.common.SizedInputStream;

public final class StreamHandler {
	private final StreamId streamId;
	private final SizedInputStream sizedInputStream;
	private final long streamSize;
	
	public StreamHandler(StreamId streamId, SizedInputStream sizedInputStream) {
		this.streamId = streamId;
		this.sizedInputStream = sizedInputStream;
		this.streamSize = sizedInputStream.getSize();
	}
	
	public SizedInputStream getSizedInputStream() {
		return sizedInputStream;
	}
	
	public StreamId getStreamId() {
		return streamId;
	}
	
	public long getStreamSize() {
		return streamSize;
	}
	
	@Override
	public String toString() {
		return "[StreamHandler: id=" + streamId + "/size=" + streamSize + "b]";
	}
}
