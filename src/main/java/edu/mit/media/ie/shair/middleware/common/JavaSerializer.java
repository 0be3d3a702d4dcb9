/*
 * Converts objects to and from bytes or streams with Java's built-in object streams.
 * byteArrayToObject and objectToStream both reuse the other paths (stream reading and byte
 * writing). Subclasses can swap in their own ObjectInputStream through newObjectInputStream.
 */
package edu.mit.media.ie.shair.middleware.common;

import static com.google.common.base.Preconditions.checkNotNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Default implementation of a serializer based on the
 * native Java serialization engine.
 */
public class JavaSerializer implements Serializer {

	@Override
	public byte[] objectToByteArray(Object object) {
		checkNotNull(object);
		byte[] r = null;
		ByteArrayOutputStream bOut = null;
		ObjectOutputStream oOut = null;
		try {
			bOut = new ByteArrayOutputStream();
			oOut = new ObjectOutputStream(bOut);
			oOut.writeObject(object);
			// Flush before toByteArray so bytes still buffered in the object stream reach bOut.
			oOut.flush();
			r = bOut.toByteArray();
		} catch ( IOException e ) {
			// The interface method declares no checked exception, so I/O failures surface as an
			// unchecked IllegalArgumentException.
			throw new IllegalArgumentException(e);
		} finally {
			if ( oOut != null ) try {
				oOut.close();
			} catch ( IOException eIgnored ) { }
			if ( bOut != null ) try {
				bOut.close();
			} catch ( IOException eIgnored ) { }
		}		
		return r;
	}

	@Override
	public Object byteArrayToObject(byte[] readByteArray) {
		checkNotNull(readByteArray);
		Object r = null;
		try	{
			r = streamToObject(new ByteArrayInputStream(readByteArray));
		} catch ( IOException e ) {
			// streamToObject turns an unknown class into an IOException, so unknown classes and
			// bad bytes both end up here.
			throw new IllegalArgumentException(e);
		}		
		return r;
	}

	@Override
	public InputStream objectToStream(Object object) {
		checkNotNull(object);
		return new ByteArrayInputStream(objectToByteArray(object));
	}

	@Override
	public Object streamToObject(InputStream stream) throws IOException {
		checkNotNull(stream);
		Object r = null;
		ObjectInputStream oIn = null;
		try {
			oIn = newObjectInputStream(stream);
			r = oIn.readObject();
		} catch ( ClassNotFoundException e ) {
			throw new IOException(e);
		} finally {
			// Closing the object stream also closes the stream passed in by the caller.
			if ( oIn != null ) oIn.close();
		}		
		return r;
	}

	/**
	 * Hook for subclasses to return a customized ObjectInputStream; streamToObject uses it for
	 * every read.
	 */
	protected ObjectInputStream newObjectInputStream(InputStream stream) throws IOException {
		return new ObjectInputStream(stream);
	}

}
