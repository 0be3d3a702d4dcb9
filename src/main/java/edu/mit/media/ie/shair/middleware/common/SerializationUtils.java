package edu.mit.media.ie.shair.middleware.common;

import static com.google.common.base.Preconditions.checkNotNull;

import java.io.IOException;
import java.io.InputStream;

/**
 * This is a facade to centralize all the serialization procedure used by the infrastructure.
 * All calls are delegated to a single, replaceable serializer instance.
 */
public final class SerializationUtils {

	private static Serializer serializer = new JavaSerializer();

	/**
	 * Set the new serializer to use
	 * @param serializer
	 */
	public static void setSerializer(Serializer serializer) {
		SerializationUtils.serializer = checkNotNull(serializer);
	}

	public static byte[] objectToByteArray(Object object) {
		checkNotNull(object);
		return serializer.objectToByteArray(object);
	}

	/**
	 * Convert a byte array into an object
	 * @param readByteArray array of bytes
	 * @return an object linked to the bytes
	 */
	public static Object byteArrayToObject(byte[] readByteArray) {
		checkNotNull(readByteArray);
		return serializer.byteArrayToObject(readByteArray);
	}

	/**
	 * Convert a wrapped byte array into an object
	 * @param byteObj wrapped array of bytes
	 * @return an object linked to the bytes
	 */
	public static Object byteArrayToObject(ByteArray byteObj) {
		checkNotNull(byteObj);
		return serializer.byteArrayToObject(byteObj.getByteArray());
	}

	/**
	 * Generate an input stream from a specific object
	 * @param object the object to serialize in a stream
	 * @return a stream containing the object
	 */
	public static InputStream objectToStream(Object object) {
		checkNotNull(object);
		return serializer.objectToStream(object);
	}

	/**
	 * Generate on object from a specific stream
	 * @param stream stream containing the object
	 * @return a matching object
	 * @throws IOException encapsulate all the possible errors
	 */
	public static Object streamToObject(InputStream stream) throws IOException {
		checkNotNull(stream);
		return serializer.streamToObject(stream);
	}

}
