/*
 * Tracks which peers announce which content, and imports announced content into the local store.
 * Each header in an availability message is recorded against its sender in RemoteResources. Unless
 * that content is ignored, the header is then merged into the local header if one loads, or else
 * stored and shared as new content. Unavailability messages and lost-peer events remove the
 * matching records, and every access to RemoteResources is made under that object's monitor.
 */
package edu.mit.media.ie.shair.middleware.sharing;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import edu.mit.media.ie.shair.middleware.common.ContentHeader;
import edu.mit.media.ie.shair.middleware.common.Peer;
import edu.mit.media.ie.shair.middleware.common.RawMessage;
import edu.mit.media.ie.shair.middleware.common.TransferStatus;
import edu.mit.media.ie.shair.middleware.content.ContentManagerPlugin;
import edu.mit.media.ie.shair.middleware.event.LostPeerEvent;
import edu.mit.media.ie.shair.middleware.message.ResourceAvailableMessage;
import edu.mit.media.ie.shair.middleware.message.ResourceUnavailableMessage;
import edu.mit.media.ie.shair.middleware.net.AbstractMessageReceiverPlugin;

import java.io.IOException;

@Singleton
public class RemoteResourceAvailabilityPlugin extends AbstractMessageReceiverPlugin<RawMessage> {
	private RemoteResources remoteContent;
	private ContentManagerPlugin contentManager;
	
	@Inject
	public RemoteResourceAvailabilityPlugin(EventBus bus, Peer localPeer, RemoteResources remoteContent, ContentManagerPlugin contentManager) {
		super(bus, localPeer);
		this.remoteContent = remoteContent;
		this.contentManager = contentManager;
	}

	@Override
	public void messageReceived(Peer from, RawMessage message) throws IOException {
		if (message instanceof ResourceAvailableMessage) {
			messageAvailableReceived(from, (ResourceAvailableMessage)message);
		} else if (message instanceof ResourceUnavailableMessage) {
			messageUnavailableReceived(from, (ResourceUnavailableMessage)message);
		}
	}

	private void messageAvailableReceived(Peer from, ResourceAvailableMessage message) {
		// The sender is recorded even for ignored content; only the local import is skipped.
		for(ContentHeader remoteHeader : message.getContentHeaders()) {
			logger().warn(getLocalPeer() + ": Received from " + from + " availability for " + remoteHeader.getContentId());
			synchronized(remoteContent) {
				remoteContent.putContent(from, remoteHeader);
			}
			
			// Header is ignored! Don't add
			if (contentManager.isIgnored(remoteHeader)) {
				continue;
			}
			
			// Check if the header is already on disk
			contentManager.lock();
			try {
				ContentHeader localHeader = contentManager.retrieveContentHeader(remoteHeader.getContentId());
				mergeRemoteHeaderToLocalHeaderIfNeeded(localHeader, remoteHeader);
			} catch (IOException e) {
				try {
					// We haven't seen this header before!
					ContentHeader newHeader = remoteHeader.updateTransferStatus(
							new TransferStatus(remoteHeader.getTransferStatus().getChunkSize(), remoteHeader.getContentSize()));
					contentManager.storeContentHeader(newHeader);
					// Add to the shared content so we advertise it
					contentManager.shareContent(newHeader);
				} catch (IOException e1) {
					logger().error("Unable to write content header!");
					// A failed store or share stops processing of the remaining headers in this
					// message; the finally block still unlocks.
					break;
				}
			} finally {
				contentManager.unlock();
			}
		}
	}

	/**
	 * Returns without writing when either header is null or the shared properties already match;
	 * otherwise it stores the merged header, and a failed write is only logged at debug level.
	 */
	private void mergeRemoteHeaderToLocalHeaderIfNeeded(ContentHeader localHeader, ContentHeader remoteHeader) throws IOException {
		if (localHeader == null || remoteHeader == null) {
			return;
		}
		
		if (!localHeader.getSharedProperties().equals(remoteHeader.getSharedProperties())) {
			try {
				contentManager.storeContentHeader(
					localHeader.mergeSharedProperties(remoteHeader.getSharedProperties()));
			} catch (IOException e) {
				logger().debug("Trouble merging content header...");
				// Not much we can do at this stage... we'll just keep going 
			}
		} 
	}

	private void messageUnavailableReceived(Peer from, ResourceUnavailableMessage message) {
		for(ContentHeader header : message.getContentHeaders()) {
			logger().warn(getLocalPeer() + ": Received from " + from + " unavailability for " + header.getContentId());
			synchronized(remoteContent) {
				remoteContent.removeContent(from, header.getContentId());
			}	
		}
	}

	@Subscribe
	public void lostPeerEvent(LostPeerEvent event) {
		logger().info("Received event: " + event);
		synchronized(remoteContent) {
			remoteContent.removePeer(event.getPeer());
		}
	}
}
