package edu.mit.media.ie.shair.middleware.common;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

/**
 * An object input stream for bytes that can hold only ShAir's own types: the content key wrappers
 * in a content header's recipients and the data files that a storage peer serves. It reads ShAir's
 * own classes, the strings they hold, primitive arrays and arrays of these. Any other class, and
 * any proxy, is refused before an object of it is made, which fails the read.
 */
public class FilteredObjectInputStream extends ObjectInputStream {

	private static final String SHAIR_PACKAGE = "edu.mit.media.ie.shair.";

	/** A serializer whose reads go through this stream, failing as SerializationUtils' reads do. */
	public static final Serializer SERIALIZER = new JavaSerializer() {
		@Override
		protected ObjectInputStream newObjectInputStream(InputStream stream) throws IOException {
			return new FilteredObjectInputStream(stream);
		}
	};

	public FilteredObjectInputStream(InputStream in) throws IOException {
		super(in);
	}

	@Override
	protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
		if (!isAllowed(desc.getName())) {
			throw new InvalidClassException(desc.getName(), "class not allowed");
		}
		return super.resolveClass(desc);
	}

	@Override
	protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
		throw new InvalidClassException("proxy classes are not allowed");
	}

	private static boolean isAllowed(String name) {
		// an array is allowed when its element type is: "[[B", "[Ljava.lang.String;"
		String element = name.replaceFirst("^\\[+", "");
		if (element.length() < name.length()) {
			if (element.length() == 1) {
				return true;
			}
			element = element.substring(1, element.length() - 1);
		}
		return element.startsWith(SHAIR_PACKAGE) || element.equals(String.class.getName());
	}
}
