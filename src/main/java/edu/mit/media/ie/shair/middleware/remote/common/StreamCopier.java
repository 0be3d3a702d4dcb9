/*
 * Copies an exact number of bytes from one stream to another in chunks of at most 32768 bytes,
 * then flushes the output; the SizedInputStream overload takes the length from the stream's size.
 */
package edu.mit.media.ie.shair.middleware.remote.common;

import edu.mit.media.ie.shair.middleware.common.SizedInputStream;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// Class to copy a stream to another one
public final class StreamCopier {
	private static int BUFFER = 32768;
	
	private final static Logger logger = LoggerFactory.getLogger(StreamCopier.class);
	
	private StreamCopier() {
		
	}
	
	public static void copy(SizedInputStream input, OutputStream output) throws IOException {
		copy(input, output, input.getSize());
	}
	
	public static void copy(InputStream input, OutputStream output, long length) throws IOException {
		long remainingData = length;
		byte[] buffer = new byte[BUFFER ];
	    try {
			while(remainingData > 0) {
				// Each read asks for at most the remaining count, so no byte past length is
				// consumed; e.g. length 70000 with full reads copies 32768, 32768, then 4464. A
				// source ending early raises EOFException, which is logged and rethrown.
				int read = input.read(buffer, 0, (int) Math.min(BUFFER, remainingData));
				if (read < 0) {
					throw new EOFException();
				} else if (read > 0) {
	    			remainingData -= read;
	    			
	    			// write read data to the output stream
					output.write(buffer, 0, read);
	    		}
	    	}
		} catch (EOFException e) {
			if (remainingData != 0) {
				logger.error("Unexpected end of stream: " + e.getMessage() + " (remaining bytes: " + remainingData + ")");
				throw e;
			}
		} catch (IOException e) {
			logger.error("Unexpected exception while reading stream: " + e.getMessage() + " (remaining bytes: " + remainingData + ")");
			throw e;
		}
	    output.flush();
	}
}
