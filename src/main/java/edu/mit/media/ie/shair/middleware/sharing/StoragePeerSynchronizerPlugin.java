package edu.mit.media.ie.shair.middleware.sharing;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.google.inject.Inject;

import edu.mit.media.ie.shair.middleware.common.AbstractLoggableEventExchanger;
import edu.mit.media.ie.shair.middleware.common.ContentHeader;
import edu.mit.media.ie.shair.middleware.common.ContentId;
import edu.mit.media.ie.shair.middleware.common.DataAccessException;
import edu.mit.media.ie.shair.middleware.common.DataNotReadyException;
import edu.mit.media.ie.shair.middleware.common.FilteredObjectInputStream;
import edu.mit.media.ie.shair.middleware.common.Peer;
import edu.mit.media.ie.shair.middleware.common.SerializationUtils;
import edu.mit.media.ie.shair.middleware.content.ContentManagerPlugin;
import edu.mit.media.ie.shair.middleware.event.LostStoragePeerEvent;
import edu.mit.media.ie.shair.middleware.event.NetworkStorageStoppedEvent;
import edu.mit.media.ie.shair.middleware.event.NewStoragePeerEvent;
import edu.mit.media.ie.shair.middleware.event.SharedContentEvent;
import edu.mit.media.ie.shair.middleware.event.UpdatedContentEvent;
import edu.mit.media.ie.shair.middleware.netstorage.NetworkStorageDriver;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Synchronizes shared content and headers with the storage peers of the
 * network storage.
 * 
 */

public class StoragePeerSynchronizerPlugin extends AbstractLoggableEventExchanger{

	public static final String DATA_FILE_EXTENSION = ".DAT";

	/** The Constant FILE_LENGTH. */
	private static final int FILE_LENGTH = 8;

	/** The Constant HEADER_FILE_EXTENSION. */
	public static final String HEADER_FILE_EXTENSION = ".HEA";

	private ScheduledExecutorService executor;
	
	private volatile RemoteResources networkStorageResources;

	private NetworkStorageDriver networkStorage;

	private ContentManagerPlugin contentManager;

	@Inject
	public StoragePeerSynchronizerPlugin(EventBus bus, Peer localPeer, ScheduledExecutorService executor, NetworkStorageDriver networkStorage, ContentManagerPlugin contentManager) {
		super(bus, localPeer);
		
		this.executor = executor;
		this.networkStorageResources = new RemoteResources();
		this.networkStorage = networkStorage;
		this.contentManager = contentManager;
	}

	@Subscribe
	public void newStoragePeerEvent(NewStoragePeerEvent event) {
		StoragePeerFileListRetriever retriever = new StoragePeerFileListRetriever(event.getStoragePeer());
		
		executor.submit(retriever);
	}
	
	@Subscribe
	public void lostStoragePeerEvent(LostStoragePeerEvent event) {
		networkStorageResources.removePeer(event.getStoragePeer());
	}
	
	@Subscribe
	public void networkStorageStoppedEvent(NetworkStorageStoppedEvent event) {
		networkStorageResources = new RemoteResources();
	}

	/**
	 * A new content has been shared. Then we need to try to upload its header.
	 * 
	 * @param event
	 */
	@Subscribe
	public void sharedContentEvent(SharedContentEvent event) {
		tryToUploadHeader(event.getContentHeader());
	}

	/**
	 * Content has been updated. We need to update the new header.
	 * 
	 * @param event
	 */
	@Subscribe
	public void updatedContentEvent(UpdatedContentEvent event) {
		tryToUploadHeader(event.getContentHeader());
	}

	private void tryToUploadHeader(ContentHeader header) {
		if (networkStorage.isStarted()) {
			try {
				if (header.isBeingTransferred() || !contentManager.isShared(header.getContentId())) {
					// content is being transferred from remote storage peer to
					// local, or it is not shared
					return;
				}
				
				if (contentManager.isIgnored(header)) {
					return;
				}
			} catch (DataAccessException e) {
				// forget about this.
				return;
			}

			for (Peer peer : networkStorage.getStoragePeers()) {
				try {
					uploadFile(peer, header);
				} catch (IOException e) {
					// forget about this.
				}
			}
		}
	}

	private class StoragePeerFileListRetriever implements Runnable{
		private Peer peer;

		StoragePeerFileListRetriever(Peer peer) {
			this.peer = peer;
		}

		@Override
		public void run() {
			logger().debug(getLocalPeer() + " is TRYING to download from " + peer);
			
			try {
				List<String> fileList = downloadFileList(peer);
				Map<String, ContentHeader> headers = downloadHeaders(peer, fileList);

				for (ContentHeader h : headers.values()) {
					networkStorageResources.putContent(peer, h);
				}
				
				downloadFiles(peer, headers);
		
				uploadFiles(peer, headers);
				
				logger().debug(getLocalPeer() + " download COMPLETED from " + peer);
			} catch (IOException e) {
				// unable to download file list from peer. ABORT...
				logger().debug(getLocalPeer() + " CANNOT download from " + peer + ". ABORTING!: " + e + " (" + e.getMessage() + ")");
			}
		}
	}

	private List<String> downloadFileList(Peer peer) throws IOException {
		List<String> fileList = new ArrayList<String>(networkStorage.listFiles(peer));
		List<String> fileListCopy = new ArrayList<String>(fileList);

		// check data and header files. only keep them when both exist
		for (String file : fileListCopy) {
			if (!file.endsWith(DATA_FILE_EXTENSION)) {
				// not a data file. no need to further investigate it
				fileList.remove(file);
				continue;
			}

			if (!fileListCopy.contains(file.replace(DATA_FILE_EXTENSION, HEADER_FILE_EXTENSION))) {
				// this is a data file and complement header does not exists! :-( the file is corrupted or our design is ill
				// remove the file from list
				fileList.remove(file);
			}
		}
		
		return fileList;
	}


	private Map<String, ContentHeader> downloadHeaders(Peer peer, List<String> fileList) throws IOException {
		Map<String, ContentHeader> headers = new HashMap<String, ContentHeader>();

		for (String file : fileList) {
			String fileNameHeader = file.replace(DATA_FILE_EXTENSION, HEADER_FILE_EXTENSION);
			InputStream fileInputStream = networkStorage.getFile(peer, fileNameHeader);
			try {
				headers.put(file, (ContentHeader) SerializationUtils.streamToObject(fileInputStream));
			} finally {
				fileInputStream.close();
			}
		}

		return headers;
	}

	private void downloadFiles(Peer peer, Map<String, ContentHeader> headers) {
		// now let's look at what exists there as content in order to import what we do not have and share the same stuff
		for (Map.Entry<String, ContentHeader> entry : headers.entrySet()) {
			ContentHeader remoteHeader = entry.getValue();

			ContentHeader localHeader = null;
			try {
				localHeader = contentManager.retrieveContentHeader(remoteHeader.getContentId());
			} catch (IOException e) {
				// nothing to do here
			}

			if (contentManager.isIgnored(remoteHeader)) {
				// ignore this file
				continue;
			}

			if (checkIfTagsMayBeUpdated(localHeader, remoteHeader)) {
				updateTagsIfNeeded(peer, localHeader, remoteHeader);
			} else {
				// no shared properties merging is needed. let's try to download
				// the file....
				if (checkIfFileShouldBeDownloaded(localHeader, remoteHeader)) {
					downloadFile(peer, entry.getKey(), remoteHeader);
				}
			}

		}
	}
	
	/**
	 * Check if tags may be updated.
	 *
	 * @param localHeader the local header
	 * @param remoteHeader the remote header
	 */
	private boolean checkIfTagsMayBeUpdated(ContentHeader localHeader, ContentHeader remoteHeader) {
		return localHeader!= null && localHeader.getCheckSum().equals(remoteHeader.getCheckSum()) &&
			!localHeader.getSharedProperties().equals(remoteHeader.getSharedProperties());
	}
	
	/**
	 * Check if file should be downloaded.
	 *
	 * @param localHeader the local header
	 * @param remoteHeader the remote header
	 */
	private boolean checkIfFileShouldBeDownloaded(ContentHeader localHeader, ContentHeader remoteHeader){
		return localHeader == null || (localHeader.getCreationTimestamp() < remoteHeader.getCreationTimestamp() && !localHeader.getCheckSum().equals(remoteHeader.getCheckSum()));
	}

	/**
	 * Update tags if needed.
	 *
	 * @param peer the peer
	 * @param localHeader the local header
	 * @param remoteHeader the remote header
	 */
	private void updateTagsIfNeeded(Peer peer, ContentHeader localHeader, ContentHeader remoteHeader) {
		ContentHeader newRemoteHeader = remoteHeader.mergeSharedProperties(localHeader.getSharedProperties());
		ContentHeader newLocalHeader = localHeader.mergeSharedProperties(remoteHeader.getSharedProperties());

		if (!newRemoteHeader.getSharedProperties().equals(remoteHeader.getSharedProperties())) {
			// need to update remote header
			try {
				uploadFile(peer, newRemoteHeader);
			} catch (IOException e) {
				logger().debug("Unable to update remote header in storage peer " + peer);
			}
		}
		
		if(!newLocalHeader.getSharedProperties().equals(localHeader.getSharedProperties())){
			try {
				contentManager.storeContentHeader(newLocalHeader);
			} catch (IOException e) {
				logger().debug("Unable to update update content header");
			}
		}
	}

	private void downloadFile(Peer peer, String name, ContentHeader remoteHeader) {
		try {
			InputStream stream = networkStorage.getFile(peer, name);
			try {
				if(InputStream.class.isAssignableFrom(remoteHeader.getContentType())) {
					contentManager.storeCryptedContent(remoteHeader.getContentId(), stream);
				} else {
					contentManager.storeCryptedContent(remoteHeader.getContentId(), FilteredObjectInputStream.SERIALIZER.streamToObject(stream));
				}
			} finally {
				stream.close();
			}
			contentManager.storeContentHeader(remoteHeader);
			contentManager.shareContent(remoteHeader);
		} catch (FileNotFoundException e) {
			logger().debug(getLocalPeer().getPeerId() + ": file '" + name + "' with content " + remoteHeader.getContentId() + " not found in storage peer " + peer.getPeerId());
		} catch (IOException e) {
			logger().debug(getLocalPeer().getPeerId() + ": file '" + name + "' with content " + remoteHeader.getContentId() + " cannot be downloaded from peer " + peer.getPeerId());
		}
	}




	private void uploadFiles(Peer peer, Map<String, ContentHeader> headers) throws IOException {
		Map<ContentId, ContentHeader> mapIdHeader = new HashMap<ContentId, ContentHeader>();

		for (Map.Entry<String, ContentHeader> entry : headers.entrySet()) {
			mapIdHeader.put(entry.getValue().getContentId(), entry.getValue());
		}

		// now check what content we have which has not been uploaded yet, then upload it
		for (ContentId id : contentManager.getContentIds()) {
			if (contentManager.isShared(id)) {
				ContentHeader localHeader = contentManager.retrieveContentHeader(id);
				ContentHeader remoteHeader = mapIdHeader.get(id);

				if (checkIfFileShouldBeUploaded(localHeader, remoteHeader)) {
					uploadFile(peer, localHeader);
				}
			}
		}
	}


	private boolean checkIfFileShouldBeUploaded(ContentHeader localHeader, ContentHeader remoteHeader) {
		boolean shouldUpload = false;

		if (!localHeader.isBeingTransferred()) {
			if (remoteHeader == null) {
				shouldUpload = true;
			} else if (remoteHeader.getCreationTimestamp() < localHeader.getCreationTimestamp() && !remoteHeader.getCheckSum().equals(localHeader.getCheckSum())) {
				shouldUpload = true;
			}
		}

		return shouldUpload;
	}

	private void uploadFile(Peer peer, ContentHeader localHeader) throws IOException {
		// check if the storage already has this version of the content with the same tags
		ContentHeader remoteHeader = networkStorageResources.getContentHeader(peer, localHeader.getContentId());

		if (checkIfFileShouldBeUploaded(localHeader, remoteHeader) || (checkIfTagsMayBeUpdated(remoteHeader, localHeader)
				&& remoteHeader.getCreationTimestamp() == localHeader.getCreationTimestamp())) {
			// ok let's upload this file to the given peer
			String name = headerToFileName(localHeader);
			InputStream stream = null;
			Object data;
			try {
				data = contentManager.retrieveCryptedContent(localHeader.getContentId());
			} catch (DataNotReadyException e) {
				// data is not available yet, so it cannot be uploaded
				return;
			}
			
			//we store InputStream instead of content itself
			if(data instanceof InputStream){
				stream = (InputStream) data;
			} else if(data instanceof Serializable){
				try{
					stream = SerializationUtils.objectToStream(data);
				} catch(Exception e){
					throw new IOException(e);
				} 
			}
			
			// store data file first
			networkStorage.putFile(peer, name + DATA_FILE_EXTENSION, stream);

			// then store the header as well
			stream = SerializationUtils.objectToStream(localHeader);
			networkStorage.putFile(peer, name + HEADER_FILE_EXTENSION, stream);
		
			//then, register this content as stored at storage
			networkStorageResources.putContent(peer, localHeader);
		}
	}
	
	static String headerToFileName(ContentHeader header) {
		String name = Math.abs(header.getContentId().getId().hashCode() + header.getCreationTimestamp() + header.getContentId().getCreator().hashCode()) + "";
		if (name.length() > FILE_LENGTH) {
			name = name.substring(name.length() - FILE_LENGTH, name.length());
		}
		return name;
	}

}
