/*
 * Stores content objects and their transfer chunks through a storage driver, encrypting each item
 * with its own symmetric key, and tracks every known item in an index that maps its id to a shared
 * flag and is persisted as "shair-index". Each stored item gets a header file next to its data
 * file. The header's shared properties carry either per-peer wrapped copies of the content key
 * (recipients) or the raw key (share to all), and the sharing methods switch between these two
 * modes. Headers are cached in memory, and headers of deleted items are kept in a persisted ignore
 * set. Most public methods take one fair reentrant lock and queue event runnables, which unlock
 * dispatches once the outermost hold is released.
 */
package edu.mit.media.ie.shair.middleware.content;

import static com.google.common.base.Preconditions.checkNotNull;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.SetMultimap;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import edu.mit.media.ie.shair.middleware.base.PropertyManagerPlugin;
import edu.mit.media.ie.shair.middleware.common.AbstractEventExchanger;
import edu.mit.media.ie.shair.middleware.common.ByteArray;
import edu.mit.media.ie.shair.middleware.common.Chunk;
import edu.mit.media.ie.shair.middleware.common.ContentFilter;
import edu.mit.media.ie.shair.middleware.common.ContentHeader;
import edu.mit.media.ie.shair.middleware.common.ContentHeaderImpl;
import edu.mit.media.ie.shair.middleware.common.ContentId;
import edu.mit.media.ie.shair.middleware.common.DataAccessException;
import edu.mit.media.ie.shair.middleware.common.DataNotReadyException;
import edu.mit.media.ie.shair.middleware.common.Peer;
import edu.mit.media.ie.shair.middleware.common.SerializationUtils;
import edu.mit.media.ie.shair.middleware.common.StreamInfo;
import edu.mit.media.ie.shair.middleware.common.TransferStatus;
import edu.mit.media.ie.shair.middleware.common.TypeUtil;
import edu.mit.media.ie.shair.middleware.crypto.CryptoManager;
import edu.mit.media.ie.shair.middleware.crypto.WrongKeyException;
import edu.mit.media.ie.shair.middleware.event.AddedContentEvent;
import edu.mit.media.ie.shair.middleware.event.RemovedContentEvent;
import edu.mit.media.ie.shair.middleware.event.SharedContentEvent;
import edu.mit.media.ie.shair.middleware.event.UnsharedContentEvent;
import edu.mit.media.ie.shair.middleware.event.UpdatedContentEvent;
import edu.mit.media.ie.shair.middleware.profile.ProfilePlugin;
import edu.mit.media.ie.shair.middleware.storage.StorageAccessor;
import edu.mit.media.ie.shair.middleware.storage.StorageDriver;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.security.KeyPair;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantLock;

import javax.crypto.SecretKey;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Guice keeps one instance per injector, so the index, caches and lock are shared by every client
 * of that injector; events go out through sendEvent inherited from AbstractEventExchanger.
 */
@Singleton
public class ContentManagerPlugin extends AbstractEventExchanger {

	private final Logger logger = LoggerFactory.getLogger(ContentManagerPlugin.class);
		
	/**
	 * Values are serialized ContentKeyWrapper byte arrays, one per peer able to unwrap the content
	 * key; rawWriteContent and unshareContent always put the local peer's own wrapper here.
	 */
	public static final String CONTENT_RECIPIENTS_PROPERTY = "shair.recipients";
	/**
	 * Holds the raw encoded content key once content is shared to all; the sharing methods treat a
	 * non-empty value as the share-to-all mode.
	 */
	public static final String CONTENT_PUBLIC_KEY_PROPERTY = "shair.contentkey";
	
	/**
	 * 128 * 1024 = 131072 bytes; chunk n sits at byte offset n * 131072 of the content file, so
	 * chunk 3 starts at 393216.
	 */
	public static final int CHUNK_SIZE_BYTES = 128 * 1024;
	public static final String HEADER_SUFFIX = ".header";
	public static final String HEADER_PREFIX = ".";
	private static final String IGNORE_FILE = "shair-ignore";
	private static final String INDEX_FILE = "shair-index";


	/**
	 * Fair and reentrant, because public methods call each other while already holding it
	 * (shareContentToSome reaches contentExists through retrieveContentHeader and checkContent);
	 * unlock relies on the hold count.
	 */
	private ReentrantLock localLock;
	private Peer localPeer;
	private CryptoManager cryptoManager;

	private ProfilePlugin profilePlugin;
	


	/**
	 * Filled while the lock is held and replaced by a fresh list in unlock on the outermost
	 * release, so each batch of events runs exactly once.
	 */
	private CopyOnWriteArrayList<Runnable> pendingNotifications;
	private StorageAccessor storageAccessor;
	private StorageDriver storage;
	/**
	 * Keys are the content this peer knows; a value of true means shared. The map is written to
	 * INDEX_FILE by saveIndex.
	 */
	private Map<ContentId, Boolean> index;
	/**
	 * Filled at construction and by notifyWrittenContent; retrieveContentHeader answers from here
	 * before going to storage.
	 */
	private Map<ContentId, ContentHeader> contentHeaders;
	/**
	 * Headers of content deleted here; isIgnored matches entries by content id plus checksum.
	 */
	private Set<ContentHeader> ignoredContent;

	/**
	 * The private key unwraps content keys addressed to the local peer; the public key wraps new
	 * content keys for it.
	 */
	private final KeyPair keyPair;

	@Inject
	public ContentManagerPlugin(final Peer peer, final StorageAccessor storageAccessor, 
			final CryptoManager cryptoManager, PropertyManagerPlugin propertyManager, ProfilePlugin profilePlugin) {
		localLock = new ReentrantLock(true);
		localPeer = peer;
		this.cryptoManager = cryptoManager;
		this.profilePlugin = profilePlugin;
		pendingNotifications = new CopyOnWriteArrayList<Runnable>();
		this.storageAccessor=checkNotNull(storageAccessor);
		storage=storageAccessor.getStorage();


		// The index has to be loaded before the header loop, because that loop only reads headers
		// of indexed ids.
		index=new HashMap<>();
		loadIndex();
		contentHeaders=new HashMap<>();

		// Iterates a copy because entries with unreadable headers are removed from index inside
		// the loop, which would otherwise break the live iterator.
		for (ContentId contentId : new HashSet<>(index.keySet())) {
			try {
				contentHeaders.put(contentId,rawReadContentHeader(contentId));
			} catch (IOException e) {
				logger.warn("Unable to read corrupted content: "+contentId);
				index.remove(contentId);
				try {
					saveIndex();
				} catch (IOException e1) {
					logger.warn("Unable to save index");
				}
			}
		}	
		ignoredContent=new HashSet<>();
		loadIgnoredContent();
		
		byte[] encodedPrivateKey = (byte[]) propertyManager.getProperty(PropertyManagerPlugin.PRIVATEKEY_PROPERTY);
		byte[] encodedPublicKey = (byte[]) propertyManager.getProperty(PropertyManagerPlugin.PUBLICKEY_PROPERTY);
		
		// Both encoded keys must exist as properties, otherwise construction fails with
		// NullPointerException before the key pair is built.
		checkNotNull(encodedPrivateKey);
		checkNotNull(encodedPublicKey);
		
		keyPair = cryptoManager.createKeyPair(encodedPublicKey, encodedPrivateKey);
		checkNotNull(keyPair);
	}
	
	private void loadIndex() {
		try {
			// Any IOException while reading, such as a missing file on first start, falls back to
			// an empty index.
			index=TypeUtil.uncheckedCast(storageAccessor.readObject(INDEX_FILE), null);
		} catch (IOException e) {
			index=new HashMap<>();
		}
	}
	
	private void saveIndex() throws IOException {
		storageAccessor.writeObject(INDEX_FILE, (HashMap<ContentId, Boolean>) index);
	}
	
	private void loadIgnoredContent() {
		try {
			// Same fallback as loadIndex: an unreadable ignore file yields an empty set.
			ignoredContent=TypeUtil.uncheckedCast(storageAccessor.readObject(IGNORE_FILE), null);
		} catch (IOException e) {
			ignoredContent=new HashSet<>();
		}
	}
	
	private void saveIgnoredContent() throws IOException {
		storageAccessor.writeObject(IGNORE_FILE, (HashSet<ContentHeader>) ignoredContent);
	}
	
	/**
	 * Encrypts with a freshly created key, writes data and header, then caches the header and
	 * queues an Added or Updated event that runs after the final unlock.
	 */
	public ContentHeader storeContent(ContentId contentId, Object content)
			throws IOException {
		lock();
		try {
			ContentHeader contentHeader = rawWriteContent(contentId, content, true);
			logger.debug("Storing full content for "+contentId+" ("+contentHeader.getTransferStatus().getPercentageCompleted()+")");
			notifyWrittenContent(contentHeader);
			return contentHeader;
		} finally {
			unlock();
		}
	}

	/**
	 * Writes the content as given, without encrypting it; non-stream content goes through a cast
	 * to byte[] in rawWriteContent, so it must already be a byte array.
	 */
	public ContentHeader storeCryptedContent(ContentId contentId, Object content)
			throws IOException {
		lock();
		try {
			ContentHeader contentHeader = rawWriteContent(contentId, content, false);
			logger.debug("Storing full content for "+contentId+" ("+contentHeader.getTransferStatus().getPercentageCompleted()+")");
			notifyWrittenContent(contentHeader);
			return contentHeader;
		} finally {
			unlock();
		}
	}


	/**
	 * A cache hit returns without checking the index. A miss needs the id in the index, or
	 * DataAccessException is thrown, and the header read from storage is not added to the cache.
	 */
	public ContentHeader retrieveContentHeader(ContentId contentId)
			throws IOException {
		checkNotNull(contentId);
		lock();
		try {
			ContentHeader contentHeader = contentHeaders.get(contentId);
			if (contentHeader != null) {
				return contentHeader;
			} else {
				checkContent(contentId);
				contentHeader = rawReadContentHeader(contentId);
			}
			return contentHeader;
		} finally {
			unlock();
		}
	}


	/**
	 * Declared exceptions pass through unchanged; anything else, including WrongKeyException when
	 * no wrapper opens with the local key, comes out wrapped in an IOException.
	 */
	public Object retrieveContent(ContentId contentId)
			throws DataNotReadyException, IOException {
		lock();
		try {
			checkContent(checkNotNull(contentId));
			return rawReadContent(contentId, true);
		} catch(IOException e) {
			throw e;
		} catch(DataNotReadyException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException(e);
		} finally {
			unlock();
		}
	}
	
	/**
	 * Returns the stored stream or bytes still encrypted, so the caller needs the content key to
	 * use them.
	 */
	public Object retrieveCryptedContent(ContentId contentId)
			throws DataNotReadyException, IOException {
		lock();
		try {
			checkContent(checkNotNull(contentId));
			return rawReadContent(contentId, false);
		} catch(IOException e) {
			throw e;
		} catch(DataNotReadyException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException(e);
		} finally {
			unlock();
		}
	}

	/**
	 * The header enters the ignore set and that set is saved before the files are deleted, so
	 * isIgnored can recognise the same id and checksum if offered again. notifyDeletedContent runs
	 * after this method's unlock; it takes the lock itself, and its event is dispatched by its own
	 * unlock.
	 */
	public ContentHeader deleteContent(ContentId contentId) throws IOException {
		ContentHeader ret;
		lock();
		try {
			checkContent(checkNotNull(contentId));
			ret = rawReadContentHeader(contentId);
			ignoredContent.add(ret);
			saveIgnoredContent();
			ret = rawDeleteContent(contentId);
		} finally {
			unlock();
		}
		logger.debug("Deleted content "+contentId);
		notifyDeletedContent(ret);
		return ret;
	}

	public List<ContentId> getContentIds() {
		lock();
		try {
			// Returns a copy so callers can iterate without holding the lock.
			return new ArrayList<ContentId>(index.keySet());
		} finally {
			unlock();
		}
	}

	/**
	 * Ids whose header cannot be read are silently left out of the result instead of failing the
	 * whole query.
	 */
	public List<ContentId> getContentIds(ContentFilter filter) {
		lock();
		try {
			checkNotNull(filter);
			List<ContentId> ret = new ArrayList<ContentId>();
			Iterator<ContentId> it = index.keySet().iterator();
			while (it.hasNext()) {
				try {
					ContentId contentId = it.next();
					ContentHeader contentHeader = retrieveContentHeader(contentId);
					if (filter.match(contentHeader)) {
						ret.add(contentId);
					}
				} catch(IOException e) { /* Swallow */ }
			}
			return ret;
		} finally {
			unlock();
		}
	}

	public boolean contentExists(ContentId contentId) {
		lock();
		try {
			// Consults only the in-memory index, not storage; see haveContent for the file check.
			return index.containsKey(checkNotNull(contentId));
		} finally {
			unlock();
		}
	}
	
	/**
	 * Returns false when no recipients are given, when the content is already shared to all, or
	 * when the recipients add no new wrapper. It throws IOException when the local private key
	 * cannot unwrap the content key.
	 */
	public boolean shareContentToSome(ContentId contentId, Peer... recipients) throws IOException {
		lock();
		try {
			checkContent(checkNotNull(contentId));
			if (recipients.length == 0) {
				return false;
			}
			ContentHeader contentHeader=retrieveContentHeader(contentId);
			
			SecretKey contentKey = ContentKeyWrapper.getContentKeyFromHeader(contentHeader, localPeer, cryptoManager, keyPair.getPrivate());
			if (contentKey == null) {
				throw new IOException("This content is not locally owned");
			}
			
			// Already shared to all: restricting to some recipients is refused rather than
			// narrowing the audience.
			if (contentHeader.getSharedProperty(CONTENT_PUBLIC_KEY_PROPERTY).getByteArray().length > 0 && isShared(contentId)) {
				return false;
			}
			Set<ByteArray> existingKeyWrappersByte = new HashSet<ByteArray>(contentHeader.getSharedPropertySet(CONTENT_RECIPIENTS_PROPERTY));
			// Share-to-all mode removed the recipient wrappers, so the local peer's wrapper is
			// rebuilt before switching back to per-recipient mode.
			if (contentHeader.getSharedProperty(CONTENT_PUBLIC_KEY_PROPERTY).getByteArray().length > 0) {
				existingKeyWrappersByte.add(new ByteArray(SerializationUtils.objectToByteArray(new ContentKeyWrapper(localPeer, cryptoManager, contentKey, keyPair.getPublic()))));

			}
			Set<ByteArray> newExistingKeyWrappersByte = new HashSet<ByteArray>(existingKeyWrappersByte);
			
			for (Peer peer : recipients) {
				byte[] publicKeyEncoded = (byte[]) profilePlugin.retrieveProfileProperty(peer, ProfilePlugin.PROFILE_PUBLICKEY_PROPERTY);
				// Peers whose profile has no public key are skipped silently; they get no wrapper.
				if (publicKeyEncoded != null) {
					PublicKey publicKey = cryptoManager.createPublicKey(publicKeyEncoded);
					ContentKeyWrapper keyWrapper = new ContentKeyWrapper(peer, cryptoManager, contentKey, publicKey);
					newExistingKeyWrappersByte.add(new ByteArray(SerializationUtils.objectToByteArray(keyWrapper)));
				}
			}
			// The set sizes are equal only when every new serialized wrapper equalled one already
			// present, so nothing is written and no event is sent.
			if (existingKeyWrappersByte.size() == newExistingKeyWrappersByte.size()) {
				return false;
			}
			SetMultimap<String, ByteArray> sharedProperties = HashMultimap.create(contentHeader.getSharedProperties());
			// Removing the raw key leaves the content in per-recipient mode; putAll merges into
			// the recipient wrappers already in the multimap.
			sharedProperties.removeAll(CONTENT_PUBLIC_KEY_PROPERTY);
			sharedProperties.putAll(CONTENT_RECIPIENTS_PROPERTY, newExistingKeyWrappersByte);
			contentHeader = new ContentHeaderImpl(contentId, contentHeader.getLocalProperties(), 
					sharedProperties, contentHeader.getCreationTimestamp(), contentHeader.getContentSize(), contentHeader.getCheckSum(),
					contentHeader.getContentType(), contentHeader.getTransferStatus());
			// storeContentHeader queues an Updated event, and shareContent then marks the id
			// shared and queues a Shared event; both run after the outer unlock.
			storeContentHeader(contentHeader);
			shareContent(contentHeader);
			logger.debug("Shared content to some "+contentHeader.getContentId());
			return true;
		} finally {
			unlock();
		}
	}

	/**
	 * Puts the raw content key into the shared properties so any receiver can decrypt, and drops
	 * the per-peer wrappers. Returns false only when the content is already shared to all and
	 * marked shared.
	 */
	public boolean shareContentToAll(ContentId contentId) throws IOException {
		lock();
		try {
			checkContent(checkNotNull(contentId));
			ContentHeader contentHeader=retrieveContentHeader(contentId);
			if (contentHeader.getSharedProperty(CONTENT_PUBLIC_KEY_PROPERTY).getByteArray().length > 0 && isShared(contentId)) {
				return false;
			}
			SecretKey contentKey = ContentKeyWrapper.getContentKeyFromHeader(contentHeader, localPeer, cryptoManager, keyPair.getPrivate());
			if (contentKey == null) {
				throw new IOException("This content is not locally owned");
			}
			SetMultimap<String, ByteArray> sharedProperties = HashMultimap.create(contentHeader.getSharedProperties());
			sharedProperties.put(CONTENT_PUBLIC_KEY_PROPERTY, new ByteArray(contentKey.getEncoded()));
			sharedProperties.removeAll(CONTENT_RECIPIENTS_PROPERTY);
			contentHeader = new ContentHeaderImpl(contentId, contentHeader.getLocalProperties(), 
					sharedProperties, contentHeader.getCreationTimestamp(), contentHeader.getContentSize(), contentHeader.getCheckSum(),
					contentHeader.getContentType(), contentHeader.getTransferStatus());
			
			storeContentHeader(contentHeader);
			shareContent(contentHeader);
			logger.debug("Shared content to all "+contentHeader.getContentId());
		} finally {
			unlock();
		}
		return true;
	}


	/**
	 * isShared throws DataAccessException for ids not in the index, so the header's content must
	 * already be indexed. The Shared event is queued even when the id was already marked shared.
	 */
	public void shareContent(ContentHeader contentHeader) throws IOException {
		lock();
		try {
			checkNotNull(contentHeader);
			if (!isShared(contentHeader.getContentId())) {
				index.put(contentHeader.getContentId(), true);
				saveIndex();
			}
			pendingNotifications.add(new NotifySharedContent(contentHeader));
		} finally {
			unlock();
		}
	}

	/**
	 * Returns false when the content is not shared. Otherwise it marks it unshared, saves the
	 * index, and rewrites the header so that only the local peer's wrapper remains.
	 */
	public boolean unshareContent(ContentId contentId) throws IOException {
		lock();
		try {
			checkContent(checkNotNull(contentId));
			if (!isShared(contentId)) {
				return false;
			}
			ContentHeader contentHeader = retrieveContentHeader(contentId);
			SecretKey contentKey = ContentKeyWrapper.getContentKeyFromHeader(contentHeader, localPeer, cryptoManager, keyPair.getPrivate());
			if (contentKey == null) {
				throw new IOException("This content is not locally owned");
			}
			
			index.put(contentId, false);
			saveIndex();
			SetMultimap<String, ByteArray> sharedProperties = HashMultimap.create(contentHeader.getSharedProperties());
			sharedProperties.removeAll(CONTENT_RECIPIENTS_PROPERTY);
			sharedProperties.removeAll(CONTENT_PUBLIC_KEY_PROPERTY);
			sharedProperties.put(CONTENT_RECIPIENTS_PROPERTY, 
					new ByteArray(SerializationUtils.objectToByteArray(new ContentKeyWrapper(localPeer, cryptoManager, contentKey, keyPair.getPublic()))));
			contentHeader = new ContentHeaderImpl(contentId, contentHeader.getLocalProperties(), 
					sharedProperties, contentHeader.getCreationTimestamp(), contentHeader.getContentSize(), contentHeader.getCheckSum(),
					contentHeader.getContentType(), contentHeader.getTransferStatus());
			storeContentHeader(contentHeader);
			
			logger.debug("Unshared content "+contentId);
			pendingNotifications.add(new NotifyUnsharedContent(contentHeader));
		} finally {
			unlock();
		}
		return true;
	}


	public boolean isShared(ContentId contentId) throws DataAccessException  {
		lock();
		try {
			checkContent(checkNotNull(contentId));
			// The value is unboxed from the index; checkContent above guarantees the key is
			// present.
			return index.get(contentId);
		} finally {
			unlock();
		}
	}

	private void checkContent(ContentId contentId) throws DataAccessException {
		lock();
		try {
			if (!contentExists(checkNotNull(contentId))) {
				throw new DataAccessException("Content "+contentId+" not found in the index");
			}
		} finally {
			unlock();
		}
	}

	/**
	 * The chunk must already be marked complete in the header's transfer status, as rawReadChunk
	 * enforces.
	 */
	public Chunk retrieveChunk(ContentId contentId, int chunkIndex)
			throws IOException {
		lock();
		try {
			checkContent(checkNotNull(contentId));
			return rawReadChunk(contentId, chunkIndex);
		} finally {
			unlock();
		}
	}

	/**
	 * The content id must already be indexed, so a receiver stores the header first
	 * (storeContentHeader) and then the chunks.
	 */
	public ContentHeader storeChunk(Chunk chunk) throws IOException {
		lock();
		try {
			checkContent(checkNotNull(chunk).getContentId());
			ContentHeader contentHeader = rawWriteChunk(chunk);
			logger.debug("Written chunk "+chunk.getChunkNumber()+" of "+chunk.getContentId()+" ("+contentHeader.getTransferStatus().getPercentageCompleted()+"%)");
			notifyWrittenContent(contentHeader);
			return contentHeader;
		} finally {
			unlock();
		}
	}

	/**
	 * Does not require the id to be indexed: a new id is added to the index as unshared and
	 * produces an Added event instead of Updated.
	 */
	public void storeContentHeader(ContentHeader contentHeader)
			throws IOException {
		lock();
		try {
			checkNotNull(contentHeader);
			logger.debug("Storing header content for "+contentHeader.getContentId()+" ("+contentHeader.getTransferStatus().getPercentageCompleted()+")");
			rawWriteContentHeader(contentHeader);
			notifyWrittenContent(contentHeader);
		} finally {
			unlock();
		}
	}

	/**
	 * Linear scan over the ignore set. A header counts as ignored only when both id and checksum
	 * match, so a same-id header with a different checksum is accepted.
	 */
	public boolean isIgnored(ContentHeader contentHeader) {
		checkNotNull(contentHeader);
		lock();
		try {
			for (ContentHeader ch : ignoredContent) {
				if (ch.getContentId().equals(contentHeader.getContentId()) && contentHeader.getCheckSum().equals(ch.getCheckSum())) {
					return true;
				}
			}
			return false;
		} finally {
			unlock();
		}
	}


	private void notifyDeletedContent(final ContentHeader contentHeader) {
		lock();
		try {
			// Only ids still in the index are dropped from it and from the cache, so a repeated
			// delete notification queues no second event.
			if (index.containsKey(contentHeader.getContentId())) {
				index.remove(contentHeader.getContentId());
				contentHeaders.remove(contentHeader.getContentId());
				pendingNotifications.add(new NotifyRemovedContent(contentHeader));
			}
		} finally {
			unlock();
		}
	}

	/**
	 * Caches the header, then queues Updated for known ids; an unknown id is added as unshared and
	 * saved, with a save failure only logged, before Added is queued.
	 */
	private void notifyWrittenContent(final ContentHeader contentHeader) {
		lock();
		try {
			contentHeaders.put(contentHeader.getContentId(), contentHeader);
			if (index.containsKey(contentHeader.getContentId())) {
				pendingNotifications.add(new NotifyUpdatedContent(contentHeader));
			} else {
				index.put(contentHeader.getContentId(), false);
				try {
					saveIndex();
				} catch (IOException e) {
					logger.warn("Unable to update the index: "+e.getMessage());
				}
				pendingNotifications.add(new NotifyAddedContent(contentHeader));
			}
		} finally {
			unlock();
		}
	}

	public void lock() {
		localLock.lock();
	}

	/**
	 * Releases the lock; when the outermost hold is released, the queued
	 * notifications are dispatched outside the lock.
	 */
	public void unlock() {
		List<Runnable> pendingEvents=null;
		// A hold count above 1 means a nested call: the queue is left alone, so events from inner
		// calls such as storeContentHeader wait for the outermost unlock.
		if (localLock.getHoldCount() == 1) {
			pendingEvents=pendingNotifications;
			// Swapped before release so runnables queued by another thread after the release go
			// into the new list, not the one being dispatched.
			pendingNotifications=new CopyOnWriteArrayList<>();
		}
		localLock.unlock();
		if (pendingEvents != null) {
			// Runs on the calling thread with the lock released; a listener that calls back into
			// this manager takes the lock anew, and its events go out with its own unlock.
			for (Runnable r : pendingEvents) {
				r.run();
			}
		}
	}

	/**
	 * Reads the header first so it can still be returned after both files are gone; the caller is
	 * expected to hold the lock.
	 */
	private ContentHeader rawDeleteContent(ContentId contentId) throws IOException {
		ContentHeader contentHeader=rawReadContentHeader(contentId);
		storage.deleteFile(headerFileName(contentId));
		storage.deleteFile(contentFileName(contentId));
		return contentHeader;
	}

	/**
	 * Checks the header file in storage without taking the lock and without consulting the index.
	 */
	public boolean haveContent(ContentId contentId) {
		return storage.haveFile(headerFileName(contentId));
	}


	/**
	 * Creator peer id, a dot, then the content id: creator "abc" with id "42" gives "abc.42", and
	 * headerFileName turns that into ".abc.42.header".
	 */
	private static String contentFileName(ContentId contentId) {
		checkNotNull(contentId);
		return new StringBuilder().append(contentId.getCreator().getPeerId()).append(".").append(contentId.getId()).toString();
	}

	private static String headerFileName(ContentId contentId) {
		checkNotNull(contentId);
		return HEADER_PREFIX+contentFileName(contentId)+HEADER_SUFFIX;
	}
	
	

	private ContentHeader rawReadContentHeader(ContentId contentId)
			throws  IOException {
		checkNotNull(contentId);
		try {
			// A file that holds some other type is reported as DataAccessException instead of a
			// ClassCastException.
			return (ContentHeader) storageAccessor.readFromFile(headerFileName(contentId));
		} catch(ClassCastException e) {
			throw new DataAccessException(e.getMessage(), e);
		} 
	}

	/**
	 * Callers treat a null result as content not owned locally, meaning no wrapper in the header
	 * opens with the local private key.
	 */
	public SecretKey getContentKey(ContentHeader contentHeader) {
		checkNotNull(contentHeader);
		
		return ContentKeyWrapper.getContentKeyFromHeader(contentHeader, localPeer, cryptoManager, keyPair.getPrivate());
	}
	
	private Object rawReadContent(ContentId contentId, boolean decrypt)
			throws DataNotReadyException, 
			IOException, WrongKeyException {
		checkNotNull(contentId);
		ContentHeader contentHeader = rawReadContentHeader(contentId);
		// Content still arriving is refused, and the exception carries the current transfer
		// status.
		if (contentHeader.isBeingTransferred()) {
			throw new DataNotReadyException(contentHeader.getTransferStatus());
		}
		
		SecretKey contentKey = null;
		
		if (decrypt) {
			contentKey = getContentKey(contentHeader);
			
			if (contentKey == null) {
				throw new WrongKeyException();
			}
		}
		
		// The branch follows the content type recorded by rawWriteContent. Streams are returned
		// open for the caller to consume, while serializable content is read whole, decrypted and
		// deserialized.
		if (contentHeader.isInputStream()) {
			InputStream stream = storage.getInputStreamFromFile(contentFileName(contentId));
			if (decrypt) {
				return cryptoManager.decryptedInputStream(stream, contentKey);
			} else {
				return stream;
			}
		} else if (contentHeader.isSerializable()) {
			if (decrypt) {
				byte[] cryptedObject = storage.readRawFile(contentFileName(contentId));
				byte[] byteObject = cryptoManager.decryptSymmetric(cryptedObject, contentKey);
				
				return SerializationUtils.byteArrayToObject(byteObject);
			} else {
				return storage.readRawFile(contentFileName(contentId));
			}
		} else {
			throw new IOException("The content "+contentId+" contains a reference to an invalid class: "+contentHeader.getContentType());

		}

	}

	private ContentHeader rawWriteContentHeader(ContentHeader contentHeader)
			throws IOException {
		checkNotNull(contentHeader);
		storageAccessor.writeToFile(headerFileName(contentHeader.getContentId()), contentHeader);
		return contentHeader;
	}

	private ContentHeader rawWriteContent(ContentId contentId, 
			Object readContent, boolean encrypt)
					throws IOException {
		checkNotNull(contentId);
		checkNotNull(readContent);
		List<Peer> peers = new ArrayList<>();
		peers.add(contentId.getCreator());
		
		// Each call creates a new key, so storing the same id again re-encrypts the data under a
		// different key.
		SecretKey contentKey = cryptoManager.createSymmetricKey();
				
		StreamInfo streamInfo;
		if (readContent instanceof InputStream) {
			InputStream readContentStream;
			if (encrypt) {
				readContentStream = cryptoManager.cryptedInputStream((InputStream) readContent, contentKey);
			} else {
				readContentStream = (InputStream) readContent;
			}
			streamInfo = storage.writeNewRawFileFromStream(contentFileName(contentId), readContentStream);
		} else if (readContent instanceof Serializable) {
			byte[] byteContent;
			if (encrypt) {
				byteContent = cryptoManager.encryptSymmetric(SerializationUtils.objectToByteArray(readContent), contentKey);
			} else {
				byteContent = (byte[]) readContent;
			}

			streamInfo = storage.writeNewRawFile(contentFileName(contentId), byteContent);
		} else {
			throw new IOException("The content of type "+readContent.getClass() + " is not  supported");
		}
		TransferStatus transferStatus = new TransferStatus(CHUNK_SIZE_BYTES, streamInfo.getStreamSize(), true);
		
		// A new header starts with exactly one recipient wrapper, the local peer's, so the content
		// stays private until shared.
		SetMultimap<String, ByteArray> sharedProperties = HashMultimap.create();
		sharedProperties.put(CONTENT_RECIPIENTS_PROPERTY, 
				new ByteArray(SerializationUtils.objectToByteArray(new ContentKeyWrapper(localPeer, cryptoManager, contentKey, keyPair.getPublic()))));
		
		// There are no local properties yet. The recorded class of the input object is what
		// rawReadContent later checks with isInputStream and isSerializable.
		ContentHeader contentHeader = new ContentHeaderImpl(contentId, null, 
				sharedProperties, System.currentTimeMillis(), streamInfo.getStreamSize(), 
				streamInfo.getStreamChecksum(), readContent.getClass(), transferStatus);
			
		rawWriteContentHeader(contentHeader);
		
		return contentHeader;
	}

	private ContentHeader rawWriteChunk(final Chunk chunk)
			throws IOException {
		checkNotNull(chunk);
		ContentHeader contentHeader = rawReadContentHeader(chunk.getContentId());
		TransferStatus status = contentHeader.getTransferStatus();
		verifyChunkCanBeWritten(chunk, contentHeader);
		
		
		// The new status is the old one with this chunk added. Data and header are written only
		// when the transferred byte count grows, so a chunk that adds nothing changes neither
		// file.
		TransferStatus newStatus = new TransferStatus(status, chunk.getChunkNumber());
		if (newStatus.getTransferredBytes() > status.getTransferredBytes()) {
			// The long cast keeps the offset from overflowing: chunk 20000 times 131072 is
			// 2621440000, which is above Integer.MAX_VALUE (2147483647).
			storage.writeRawFile(contentFileName(contentHeader.getContentId()), ((long) CHUNK_SIZE_BYTES)*chunk.getChunkNumber(), chunk.getData());
			contentHeader	= contentHeader
			.updateTransferStatus(newStatus)
			.mergeSharedProperties(chunk.getSharedProperties())
			.mergeLocalProperties(chunk.getLocalProperties());
			rawWriteContentHeader(contentHeader);

		}
		return contentHeader;
	}

	private void verifyChunkCanBeWritten(final Chunk chunk,
			final ContentHeader contentHeader) throws IOException {
		final TransferStatus transferStatus = contentHeader.getTransferStatus();
		String invalidReason = null;
		// The checks run in order and the first failure wins; the index range check comes before
		// the completed-array lookup, so that lookup cannot go out of bounds.
		if (!contentHeader.isBeingTransferred()) {
			invalidReason =  "Cannot write a chunk to a file when the transfer is not in progress";
		} else if (chunk.getChunkNumber() < 0 || chunk.getChunkNumber() >= transferStatus.getChunksCompleted().length) {
			invalidReason = "The received chunk has a wrong index";
		} else if (chunk.getChecksum() != null && !chunk.getChecksum().equals(contentHeader.getCheckSum())) {
			invalidReason = "The received chunk has a wrong checksum";
		} else if (chunk.getData().length > CHUNK_SIZE_BYTES) {
			invalidReason = "The received chunk is too large";
		} else if (contentHeader.getTransferStatus().getChunksCompleted()[chunk.getChunkNumber()]) {
			invalidReason = "The received chunk was already received";
		}
		if (invalidReason != null) {
			throw new IOException(invalidReason);
		}
	}

	private Chunk rawReadChunk(final ContentId contentId, final int chunkNumber) throws IOException {


		ContentHeader contentHeader = rawReadContentHeader(checkNotNull(contentId));

		// The upper bound is inclusive: a size of 300000 gives 300000 / 131072 = 2, allowing
		// chunks 0 to 2. A size of exactly 262144 also allows 2, and the transfer status checks
		// below then decide.
		if (chunkNumber < 0 || chunkNumber > (contentHeader.getContentSize() / CHUNK_SIZE_BYTES)) {
			throw new IOException("Invalid chunk number");
		}
		TransferStatus status = contentHeader.getTransferStatus();
		// With no transfer status, the availability checks are skipped and the range check above
		// is the only guard.
		if (status != null) {
			if (status.getChunksCompleted().length <= chunkNumber) {
				throw new IOException("Transfer information are not coherent with the chunk number");
			} else if (!status.getChunksCompleted()[chunkNumber]) {
				throw new IOException("The specified chunk cannot be read because is not available");
			}
		}
		// The header checksum travels with the chunk so the receiver's verifyChunkCanBeWritten can
		// compare it; the read asks for a full CHUNK_SIZE_BYTES at the chunk's offset.
		return new Chunk(contentHeader.getContentId(), 
				storage.readRawFile(contentFileName(contentHeader.getContentId()), ((long) chunkNumber)*CHUNK_SIZE_BYTES, CHUNK_SIZE_BYTES),
				chunkNumber, contentHeader.getCheckSum(),
				null, // local properties stay on this peer
				contentHeader.getSharedProperties());
	}





	/**
	 * Like the other Notify classes, it captures the header when queued, so the event carries that
	 * header even if a later write replaces it before unlock dispatches.
	 */
	private final class NotifyAddedContent implements Runnable {
		private final ContentHeader contentHeader;
		private NotifyAddedContent(final ContentHeader contentHeader) {
			this.contentHeader=contentHeader;
		}
		@Override
		public void run() {
			sendEvent(new AddedContentEvent(contentHeader));
		}
	}

	/**
	 * Queued by notifyWrittenContent when a header is written for an id already in the index.
	 */
	private final class NotifyUpdatedContent implements Runnable {
		private final ContentHeader contentHeader;
		private NotifyUpdatedContent(final ContentHeader contentHeader) {
			this.contentHeader=contentHeader;
		}
		@Override
		public void run() {
			sendEvent(new UpdatedContentEvent(contentHeader));
		}
	}
	
	/**
	 * Queued by shareContent each time it is called, whether or not the index flag changed.
	 */
	private final class NotifySharedContent implements Runnable {
		private final ContentHeader contentHeader;
		private NotifySharedContent(final ContentHeader contentHeader) {
			this.contentHeader=contentHeader;
		}
		@Override
		public void run() {
			sendEvent(new SharedContentEvent(contentHeader));
		}
	}
	
	/**
	 * Carries the rewritten header whose recipients hold only the local peer's wrapper.
	 */
	private final class NotifyUnsharedContent implements Runnable {
		private final ContentHeader contentHeader;
		private NotifyUnsharedContent(final ContentHeader contentHeader) {
			this.contentHeader=contentHeader;
		}
		@Override
		public void run() {
			sendEvent(new UnsharedContentEvent(contentHeader));
		}
	}

	/**
	 * Queued only when the deleted id was still in the index.
	 */
	private final class NotifyRemovedContent implements Runnable {
		private final ContentHeader contentHeader;
		private NotifyRemovedContent(final ContentHeader contentHeader) {
			this.contentHeader=contentHeader;
		}
		@Override
		public void run() {
			sendEvent(new RemovedContentEvent(contentHeader));
		}
	}
	
}
