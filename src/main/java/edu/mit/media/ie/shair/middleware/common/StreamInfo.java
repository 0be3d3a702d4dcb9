package edu.mit.media.ie.shair.middleware.common;

import static com.google.common.base.Preconditions.checkNotNull;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Helper class to wrap the basic separate data associated to a certain data stream:
 * - length of the stream (in bytes)
 * - digest (in hexadecimal encoding) 
 */
public class StreamInfo {

	private final long streamSize;
	private final String checksum;
	
	private static final String DIGEST_ALGORITHM = "MD5";
	private static final int BUFFER_SIZE = 8192;

	/**
	 * Create basic stream information
	 * @param binaryData content in bytes
	 */
	public StreamInfo(byte[] binaryData)	{
		MessageDigest md5 = getDigestAlgorithm();
		BigInteger bi = new BigInteger(1, md5.digest(binaryData));
		this.checksum = String.format("%1$032X", bi);
		this.streamSize = binaryData.length;
	}

	/**
	 * Create stream information without a checksum
	 * @param streamSize dimension of the stream
	 */
	public StreamInfo(long streamSize) {
		this.checksum = null;
		this.streamSize = streamSize;
	}

	/**
	 * Create stream information from a known checksum
	 * @param checksum
	 * @param streamSize dimension of the stream
	 */
	public StreamInfo(String checksum, long streamSize) {
		this.checksum = checkNotNull(checksum);
		this.streamSize = streamSize;
	}

	/**
	 * Create stream information
	 * @param serializableObject an object which has been serialized
	 * @throws IOException in case of errors
	 */
	public StreamInfo(Serializable serializableObject) throws IOException {
		byte[] binaryData = SerializationUtils.objectToByteArray(serializableObject);
		MessageDigest md5 = getDigestAlgorithm();
		md5.update(binaryData);
		BigInteger bi = new BigInteger(1, md5.digest());
		this.streamSize = binaryData.length;
		this.checksum =  String.format("%1$032X", bi);
	}
	
	/**
	 * Create stream information
	 * @param inputStream contents in an input stream
	 * @throws IOException in case of errors
	 */
	public StreamInfo(InputStream inputStream) throws IOException	{
		checkNotNull(inputStream);
		MessageDigest md5 = getDigestAlgorithm();
		int readBytes = 0;
		long totalBytes = 0;
		byte[] buffer = new byte[BUFFER_SIZE];
			while ( (readBytes=inputStream.read(buffer) ) > 0 )	{
				totalBytes += readBytes;
				md5.update(buffer, 0, readBytes);
			}
		BigInteger bi = new BigInteger(1, md5.digest());
		this.checksum =  String.format("%1$032X", bi);
		this.streamSize = totalBytes;
	}

	/**
	 * @return the streamSize
	 */
	public long getStreamSize() {
		return streamSize;
	}

	/**
	 * @return the checksum
	 */
	public String getStreamChecksum() {
		return checksum;
	}

	public static MessageDigest getDigestAlgorithm() {
		MessageDigest md5 = null;
		try {
			md5 = MessageDigest.getInstance(DIGEST_ALGORITHM);
		} catch ( NoSuchAlgorithmException noSuchAlgorithmException ) { }
		return md5;
	}
	
}
