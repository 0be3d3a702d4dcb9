/*
 * Wraps a stream and caps it at a known length, counting down remainingData on each read and skip.
 * Once it reaches zero, reads return -1 and available returns 0. create(in, size) takes the size
 * as given. create(in) finds it from a FileInputStream's channel, returns an existing
 * SizedInputStream unchanged, or otherwise buffers the whole stream in memory.
 */
package edu.mit.media.ie.shair.middleware.common;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class SizedInputStream extends FilterInputStream {

	private final long size;
	private long remainingData;

	private SizedInputStream(InputStream in, long size) {
		super(in);
		this.size = size;
		this.remainingData = size;
	}

	public static SizedInputStream create(InputStream in, long size) {
		return new SizedInputStream(in, size);
	}

	/**
	 * Fast in case of a passed-in file.
	 * Slow otherwise, because it pulls the entire stream
	 * into memory.
	 */
	public static SizedInputStream create(InputStream in) throws IOException {
		SizedInputStream ret = null;
		if ( in instanceof FileInputStream ) {
			// The channel reports the file's total length.
			long size = ( (FileInputStream)in ).getChannel().size();
			ret = new SizedInputStream(in, size);
		} else if ( in instanceof SizedInputStream ) {
			ret = (SizedInputStream)in;
		} else {
			byte[] array = fromStreamToByteArray(in);
			in.close();
			ret = new SizedInputStream(new ByteArrayInputStream(array), array.length);
		}
		return ret;
	}

	private static byte[] fromStreamToByteArray(InputStream in) throws IOException {
		byte[] ret = null;
		final byte[] buffer = new byte[8192];
		int bytes = 0;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			// The loop ends only through the EOFException thrown when read returns -1. The catch
			// then collects the bytes. A read of zero bytes just loops again.
			while ( true ) {
				bytes = in.read(buffer);
				if ( bytes > 0 ) {
					out.write(buffer, 0, bytes);
				}
				if ( bytes < 0 ) {
					throw new EOFException("EOF");
				}
			}
		} catch ( EOFException e ) {
			ret = out.toByteArray();
		} finally {
			in.close();
			out.close();
		}
		return ret;
	}


	public long getSize() {
		return size;
	}

	@Override
	public int read() throws IOException {
		int readData = 0;
		if ( remainingData <= 0 ) {
			readData = -1;
		} else {
			readData = super.read();
			if ( readData >= 0 ) 
				remainingData--;
		}
		return readData;
	}

	@Override
	public int read(byte[] b) throws IOException {
		// Routes through the three-argument read so the length cap applies here too.
		return this.read(b, 0, b.length);
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		int readData = 0;
		if ( remainingData <= 0 ) {
			readData = -1;
		} else {
			// Never request more than remains. For example, len 8192 with 100 bytes remaining
			// reads at most 100. The cast cannot overflow because the minimum is at most len.
			int myLen = (int) Math.min(len, remainingData);
			readData = super.read(b, off, myLen);
			if ( readData > 0 )
				remainingData -= readData;
		}
		return readData;
	}

	@Override
	public long skip(long n) throws IOException {
		// The same cap keeps skip from moving past the declared size.
		long skipped = super.skip(Math.min(n, remainingData));
		remainingData -= skipped;
		return skipped;
	}

	@Override
	public int available() {
		// Clamped to int; this reports bytes left under the cap, not what the inner stream can
		// deliver without blocking.
		return (int) Math.min(Integer.MAX_VALUE,remainingData);
	}	

}
