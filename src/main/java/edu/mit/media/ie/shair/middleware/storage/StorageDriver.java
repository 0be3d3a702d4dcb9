/*
 * Declares raw-file storage addressed by file name: reads and writes of a whole file or at a byte
 * position, writes from a stream, reads as a stream, existence checks and deletion. Both writeNew
 * methods return a StreamInfo.
 */
package edu.mit.media.ie.shair.middleware.storage;

import edu.mit.media.ie.shair.middleware.common.StreamInfo;

import java.io.IOException;
import java.io.InputStream;

/**
 * Low level storage of raw files, addressed by name.
 */
public interface StorageDriver {

	StreamInfo writeNewRawFileFromStream(String fileName, InputStream stream) throws IOException;

	void writeRawFile(String fileName, long position, byte[] data) throws IOException;

	StreamInfo writeNewRawFile(String fileName, byte[] data) throws IOException;

	InputStream getInputStreamFromFile(String fileName) throws IOException;

	/**
	 * maxData caps how many bytes this read returns.
	 */
	byte[] readRawFile(String fileName, long position, int maxData) throws IOException;

	byte[] readRawFile(String fileName) throws IOException;

	boolean haveFile(String fileName);

	void deleteFile(String fileName) throws IOException;
}
