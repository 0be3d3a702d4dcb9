package edu.mit.media.ie.shair.middleware.storage;

import com.google.inject.ImplementedBy;

import java.io.IOException;
import java.io.Serializable;

/**
 * Stores serialized objects, by object name or by raw file name, on a {@link StorageDriver}.
 */
@ImplementedBy(StorageAccessorImpl.class)
public interface StorageAccessor {

	Serializable readObject(String objectName) throws IOException;

	Serializable readFromFile(String fileName) throws IOException;

	Serializable writeObject(String objectName, Serializable object) throws IOException;

	void writeToFile(String fileName, Serializable object) throws IOException;

	Serializable deleteObject(String objectName) throws IOException;

	boolean haveObject(String objectName);

	StorageDriver getStorage();
}
