/*
 * Wraps a byte array so that equality and hashing follow its contents rather than its identity,
 * which lets byte values sit in sets and multimaps.
 */
package edu.mit.media.ie.shair.middleware.common;

import java.io.Serializable;
import java.util.Arrays;

public class ByteArray implements Serializable {
	
	private static final long serialVersionUID = -4770463854405312346L;
	
	private final byte[] byteArray;
	
	public ByteArray(byte[] byteArray) {
		// The array is kept without copying, so changing it afterwards also changes the hash and
		// equality of this wrapper.
		this.byteArray = byteArray;
	}
	
	public byte[] getByteArray() {
		return byteArray;
	}
	
	@Override
	public int hashCode() {
		return Arrays.hashCode(byteArray);
	}
	
	@Override
	public boolean equals(Object object) {
		if ( ! (object instanceof ByteArray) || object == null ) return false;
		ByteArray other = (ByteArray) object;
		return Arrays.equals(byteArray, other.byteArray);
	}
}
