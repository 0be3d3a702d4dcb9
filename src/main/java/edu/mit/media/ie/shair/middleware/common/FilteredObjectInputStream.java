package edu.mit.media.ie.shair.middleware.common;

import com.google.common.collect.ImmutableSet;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.Set;

/**
 * An object input stream that reads only the classes ShAir sends and stores: its own classes,
 * the JDK and Guava classes they hold, primitive arrays and arrays of these. Any other class,
 * and any proxy, is refused before an object of it is made, which fails the read.
 */
public class FilteredObjectInputStream extends ObjectInputStream {

	private static final String SHAIR_PACKAGE = "edu.mit.media.ie.shair.";

	private static final Set<String> ALLOWED_CLASSES = ImmutableSet.of(
			// values, properties and content types
			"java.lang.Object", "java.lang.String", "java.lang.Number", "java.lang.Boolean",
			"java.lang.Byte", "java.lang.Character", "java.lang.Short", "java.lang.Integer",
			"java.lang.Long", "java.lang.Float", "java.lang.Double", "java.lang.Void",
			"java.io.ByteArrayInputStream", "java.io.FileInputStream",
			// collections
			"java.util.ArrayList", "java.util.HashMap", "java.util.HashSet", "java.util.UUID",
			"java.util.Collections$EmptyList", "java.util.Collections$EmptyMap",
			"com.google.common.collect.HashMultimap",
			"com.google.common.collect.HashMultimapGwtSerializationDependencies",
			"com.google.common.collect.AbstractSetMultimap",
			"com.google.common.collect.AbstractMapBasedMultimap",
			"com.google.common.collect.ImmutableList$SerializedForm",
			"com.google.common.collect.ImmutableSet$SerializedForm",
			// exceptions returned to remote clients
			"java.lang.Throwable", "java.lang.StackTraceElement", "java.lang.Exception",
			"java.lang.RuntimeException", "java.lang.IllegalStateException",
			"java.lang.IllegalArgumentException", "java.lang.NullPointerException",
			"java.lang.ReflectiveOperationException", "java.lang.NoSuchMethodException",
			"java.io.IOException", "java.io.EOFException", "java.io.FileNotFoundException");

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
		return element.startsWith(SHAIR_PACKAGE) || ALLOWED_CLASSES.contains(element);
	}
}
