package edu.mit.media.ie.shair.middleware.storage;

import static com.google.common.base.Preconditions.checkNotNull;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import edu.mit.media.ie.shair.middleware.common.SerializationUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;

/**
 * Accesses the protocol storage.
 *
 */
@Singleton
public class StorageAccessorImpl implements StorageAccessor {

    /**
     * Prefix of the stored object file names.
     */
    public static final String OBJECT_PREFIX = ".";

    /**
     * Suffix of the stored object file names.
     */
    public static final String OBJECT_SUFFIX = ".object";

    /**
     * Low level protocol storage.
     */
    private final StorageDriver storage;

    /**
     * Creates a new storage accessor based on <code>storage</code>.
     * 
     * @param storage
     *            the storage driver to use.
     */
    @Inject
    public StorageAccessorImpl(StorageDriver storage) {
        this.storage = storage;
    }

    /**
     * @param objectName
     *            the requested object name.
     * @return the stored file name for <code>objectName</code>.
     */
    private static String objectFileName(String objectName) {
        // Maps an object name to its file name, e.g. "peers" becomes ".peers.object".
        checkNotNull(objectName);
        return OBJECT_PREFIX + objectName + OBJECT_SUFFIX;
    }

    @Override
    public synchronized Serializable readObject(String objectName) throws IOException {
        return this.readFromFile(objectFileName(checkNotNull(objectName)));
    }

    @Override
    public synchronized Serializable readFromFile(String fileName) throws IOException {
        InputStream is = this.storage.getInputStreamFromFile(checkNotNull(fileName));
        try {
            // Content that does not deserialize to a Serializable fails with ClassCastException.
            return (Serializable) SerializationUtils.streamToObject(is);
        }
        finally {
            // The stream is closed even when deserialization throws.
            is.close();
        }
    }

    @Override
    public synchronized Serializable writeObject(String objectName, Serializable object)
            throws IOException {
        // Returns the same instance that was passed in, not a copy read back from storage.
        this.writeToFile(objectFileName(checkNotNull(objectName)), checkNotNull(object));
        return object;
    }

    @Override
    public synchronized void writeToFile(String fileName, Serializable object) throws IOException {
        checkNotNull(fileName);
        checkNotNull(object);

        // Saves the object
        byte[] serializedObject = SerializationUtils.objectToByteArray(object);
        // writeNewRawFile replaces any file of the same name.
        this.storage.writeNewRawFile(fileName, serializedObject);
    }

    /**
     * The object is read first so its value can be returned. A missing or unreadable object throws
     * before any delete is attempted.
     */
    @Override
    public synchronized Serializable deleteObject(String objectName) throws IOException {
        // Reads the current object
        Serializable object = this.readObject(checkNotNull(objectName));

        // Attempts to delete the file
        this.storage.deleteFile(objectFileName(objectName));

        return object;
    }

    @Override
    public synchronized boolean haveObject(String objectName) {
        // The argument is an object name and is mapped to its file name like the other object
        // methods.
        return this.storage.haveFile(objectFileName(objectName));
    }

    @Override
    public StorageDriver getStorage() {
        return this.storage;
    }
}
