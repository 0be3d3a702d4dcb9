package edu.mit.media.ie.shair.middleware.netstorage;

import edu.mit.media.ie.shair.middleware.common.EventExchanger;
import edu.mit.media.ie.shair.middleware.common.Peer;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;

/**
 * Gives access to the files of storage peers. Implementations send
 * NetworkStorageStartedEvent, NetworkStorageStoppedEvent, NewStoragePeerEvent and
 * LostStoragePeerEvent, and throw FileNotFoundException for a missing file.
 */
public interface NetworkStorageDriver extends EventExchanger {

	void start();

	void stop();

	boolean isStarted();

	Collection<Peer> getStoragePeers();

	Collection<String> listFiles(Peer storagePeer) throws IOException;

	InputStream getFile(Peer storagePeer, String fileName) throws IOException;

	void putFile(Peer storagePeer, String fileName, InputStream stream) throws IOException;

	void deleteFile(Peer storagePeer, String fileName) throws IOException;
}
