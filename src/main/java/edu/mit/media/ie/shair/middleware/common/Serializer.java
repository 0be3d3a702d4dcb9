package edu.mit.media.ie.shair.middleware.common;

import java.io.IOException;
import java.io.InputStream;

/**
 * This is the interface to centralize all the serialization procedure used by the infrastructure.
 */
public interface Serializer {

	byte[] objectToByteArray(Object object);

	/**
	 * Convert a byte array into an object
	 * @param readByteArray array of bytes
	 * @return an object linked to the bytes
	 */
	Object byteArrayToObject(byte[] readByteArray);

	/**
	 * Generate an input stream from a specific object
	 * @param object the object to serialize in a stream
	 * @return a stream containing the object
	 */
	InputStream objectToStream(Object object);

	/**
	 * Generate on object from a specific stream
	 * @param stream stream containing the object
	 * @return a matching object
	 * @throws IOException encapsulate all the possible errors
	 */
	Object streamToObject(InputStream stream) throws IOException;

}
