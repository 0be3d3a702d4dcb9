package edu.mit.media.ie.shair.middleware.common;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Which chunks of a content of a given size are at hand. The number of chunks is
 * the content size divided by the chunk size, rounded up; the last chunk may be short.
 */
public final class TransferStatus implements Serializable {

	private static final long serialVersionUID = -2386624981931300612L;
	private final int chunkSize;
	private final long contentSize;
	private final boolean[] chunksCompleted;

	/**
	 * A status with no chunk yet.
	 */
	public TransferStatus(int chunkSize, long contentSize) {
		this(chunkSize, contentSize, false);
	}

	public TransferStatus(int chunkSize, long contentSize, boolean completed) {
		this.chunkSize = chunkSize;
		this.contentSize = contentSize;
		this.chunksCompleted = new boolean[(int) ((contentSize + chunkSize - 1) / chunkSize)];
		Arrays.fill(chunksCompleted, completed);
	}

	/**
	 * A copy of previous with the given chunk marked as done.
	 */
	public TransferStatus(TransferStatus previous, int chunkNumber) {
		this.chunkSize = previous.chunkSize;
		this.contentSize = previous.contentSize;
		this.chunksCompleted = previous.chunksCompleted.clone();
		this.chunksCompleted[chunkNumber] = true;
	}

	public int getChunkSize() {
		return chunkSize;
	}

	public boolean[] getChunksCompleted() {
		return chunksCompleted.clone();
	}

	public boolean haveChunk(int chunkNumber) {
		return chunksCompleted[chunkNumber];
	}

	public long getTransferredBytes() {
		long bytes = 0;
		for (int i = 0; i < chunksCompleted.length; i++) {
			if (chunksCompleted[i]) {
				bytes += Math.min(chunkSize, contentSize - (long) i * chunkSize);
			}
		}
		return bytes;
	}

	/**
	 * @return 0 to 100
	 */
	public int getPercentageCompleted() {
		return contentSize == 0 ? 100 : (int) (getTransferredBytes() * 100 / contentSize);
	}

	public boolean isCompleted() {
		for (boolean completed : chunksCompleted) {
			if (!completed) {
				return false;
			}
		}
		return true;
	}

	@Override
	public int hashCode() {
		return 31 * Long.valueOf(contentSize).hashCode() + Arrays.hashCode(chunksCompleted);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof TransferStatus))
			return false;
		TransferStatus other = (TransferStatus) obj;
		return chunkSize == other.chunkSize && contentSize == other.contentSize
				&& Arrays.equals(chunksCompleted, other.chunksCompleted);
	}

	@Override
	public String toString() {
		return getPercentageCompleted() + "% of " + contentSize + " bytes";
	}
}
