/*
 * Exposes the local content store to a client: storing, reading, deleting, searching, properties,
 * subscriptions and sharing, mostly as synchronized calls passed to ContentManagerPlugin and
 * SubscriptionManager. It listens on a local event bus and forwards content events to the client
 * bus only when the local peer is subscribed to the content and a key for it is available.
 * Contents without an obtainable key are kept in a hidden set, so search and listing leave them
 * out. Once an update makes such a content readable, it is announced as newly added and shared.
 */
package edu.mit.media.ie.shair.middleware.control;

import com.google.common.base.Preconditions;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.SetMultimap;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import edu.mit.media.ie.shair.middleware.common.ByteArray;
import edu.mit.media.ie.shair.middleware.common.ContentFilter;
import edu.mit.media.ie.shair.middleware.common.ContentHeader;
import edu.mit.media.ie.shair.middleware.common.ContentId;
import edu.mit.media.ie.shair.middleware.common.Control;
import edu.mit.media.ie.shair.middleware.common.DataAccessException;
import edu.mit.media.ie.shair.middleware.common.DataNotReadyException;
import edu.mit.media.ie.shair.middleware.common.FilteredObjectInputStream;
import edu.mit.media.ie.shair.middleware.common.Peer;
import edu.mit.media.ie.shair.middleware.content.ContentKeyWrapper;
import edu.mit.media.ie.shair.middleware.content.ContentManagerPlugin;
import edu.mit.media.ie.shair.middleware.content.SubscriptionManager;
import edu.mit.media.ie.shair.middleware.event.AddedContentEvent;
import edu.mit.media.ie.shair.middleware.event.RemovedContentEvent;
import edu.mit.media.ie.shair.middleware.event.SharedContentEvent;
import edu.mit.media.ie.shair.middleware.event.UnsharedContentEvent;
import edu.mit.media.ie.shair.middleware.event.UpdatedContentEvent;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

@Singleton
class ContentBridge implements ContentController {
    
    /**
     * Matches every header; subscribeAll registers it to receive all content.
     */
    private static final ContentFilter ANY_FILTER = new ContentFilter() {
        private static final long serialVersionUID = 1119873351409484296L;

        @Override
        public boolean match(ContentHeader contentHeader) {
            return true;
        }
    };

    private Set<ContentId> hiddenContents = Collections.synchronizedSet(new HashSet<ContentId>());

    private final Peer peer;
    private final ContentManagerPlugin contentManager;
    private final SubscriptionManager subscriptionManager;
    private final EventBus clientBus;

    @Inject
    public ContentBridge(Peer peer, ContentManagerPlugin contentManager, SubscriptionManager subscriptionManager, @Control EventBus clientBus, EventBus localBus) {
        super();

        this.peer = Preconditions.checkNotNull(peer);
        this.contentManager = Preconditions.checkNotNull(contentManager);
        this.subscriptionManager = Preconditions.checkNotNull(subscriptionManager);

        this.clientBus = Preconditions.checkNotNull(clientBus);
        // Registration comes before the store is given the bus, so the bridge is already listening
        // when the store starts posting to it.
        localBus.register(this);
        contentManager.addEventBus(localBus);

        // Seeds the hidden set from contents already stored. An entry whose header read throws
        // IOException is not added, so listings still return its id.
        for (ContentId contentId : contentManager.getContentIds()) {
            try {
                ContentHeader header = contentManager.retrieveContentHeader(contentId);
                if (contentManager.getContentKey(header) == null) {
                    hiddenContents.add(contentId);
                }
            } catch (IOException ex) {
                // Content could not be read therefore the entry is invalid
            }
        }
    }

    @Override
    synchronized public ContentHeader putSerializableContent(ContentId contentId, Serializable object) throws IOException {
        // The existence check and the store happen under this bridge's monitor only; an id that
        // already exists is rejected with IOException instead of being overwritten.
        if (haveContent(contentId)) {
            throw new IOException("Cannot add a content that already exists");
        }
        return contentManager.storeContent(contentId, object);
    }

    @Override
    synchronized public ContentHeader putStreamContent(ContentId contentId, InputStream stream) throws IOException {
        if (haveContent(contentId)) {
            throw new IOException("Cannot add a content that already exists");
        }
        return contentManager.storeContent(contentId, stream);
    }

    @Override
    synchronized public Serializable getSerializableContent(ContentId cid) throws DataNotReadyException, IOException {
        // The cast assumes the stored content was put as a Serializable; a stream-stored content
        // would fail here with ClassCastException.
        return (Serializable) contentManager.retrieveContent(cid);
    }

    @Override
    synchronized public InputStream getStreamContent(ContentId cid) throws DataNotReadyException, IOException {
        return (InputStream) contentManager.retrieveContent(cid);
    }

    @Override
    synchronized public ContentHeader getContentHeader(ContentId cid) throws IOException {
        return contentManager.retrieveContentHeader(cid);
    }

    @Override
    synchronized public ContentHeader delete(ContentId cid) throws IOException {
        return contentManager.deleteContent(Preconditions.checkNotNull(cid));
    }

    private Collection<ContentId> getVisibleContents(Collection<ContentId> contents) {
        // Copies into a new set, so the caller's collection is left untouched and duplicates
        // collapse. Example: contents {a, b, c} with hidden {b} gives {a, c}.
        Set<ContentId> visibleContents = new HashSet<>(contents);
        visibleContents.removeAll(hiddenContents);
        return visibleContents;
    }

    @Override
    synchronized public Collection<ContentId> search(ContentFilter filter) {
        return getVisibleContents(contentManager.getContentIds(Preconditions.checkNotNull(filter)));
    }

    @Override
    synchronized public Collection<ContentId> getAllContent() {
        return getVisibleContents(contentManager.getContentIds());
    }

    @Override
    synchronized public boolean haveContent(ContentId cid) {
        return contentManager.contentExists(Preconditions.checkNotNull(cid));
    }

    @Override
    synchronized public ContentHeader addLocalProperty(ContentId contentId, String propertyName, byte[]... propertyValues) throws IOException {
        Preconditions.checkNotNull(contentId);
        Preconditions.checkNotNull(propertyName);
        Preconditions.checkNotNull(propertyValues);

        // Each raw array is wrapped in a ByteArray before merging; an empty varargs list yields an
        // empty property map.
        ByteArray[] propertyValuesByteArray = new ByteArray[propertyValues.length];
        for (int i = 0; i < propertyValues.length; i++) {
            propertyValuesByteArray[i] = new ByteArray(propertyValues[i]);
        }

        // The store lock spans the existence check, the header read, the merge and the write, so
        // other lock holders cannot change the header between reading it and storing it.
        contentManager.lock();
        try {
            if (!contentManager.contentExists(contentId)) {
                throw new IOException("Content " + contentId + " does not exist");
            }

            // Merging returns a header object that is then written back and handed to the caller.
            ContentHeader header = contentManager.retrieveContentHeader(contentId).mergeLocalProperties(
                    createPropertyMap(propertyName, propertyValuesByteArray));
            contentManager.storeContentHeader(header);

            return header;
        } finally {
            contentManager.unlock();
        }
    }

    @Override
    synchronized public ContentHeader addSharedProperty(ContentId contentId, String propertyName, byte[]... propertyValues) throws IOException {
        Preconditions.checkNotNull(contentId);
        Preconditions.checkNotNull(propertyName);
        Preconditions.checkNotNull(propertyValues);

        ByteArray[] propertyValuesByteArray = new ByteArray[propertyValues.length];
        for (int i = 0; i < propertyValues.length; i++) {
            propertyValuesByteArray[i] = new ByteArray(propertyValues[i]);
        }

        // Same steps as addLocalProperty, but the values go into the shared properties.
        contentManager.lock();
        try {
            if (!contentManager.contentExists(contentId)) {
                throw new IOException("Content " + contentId + " does not exist");
            }

            ContentHeader header = contentManager.retrieveContentHeader(contentId).mergeSharedProperties(
                    createPropertyMap(propertyName, propertyValuesByteArray));
            contentManager.storeContentHeader(header);

            return header;
        } finally {
            contentManager.unlock();
        }
    }

    private SetMultimap<String, ByteArray> createPropertyMap(String propertyName, ByteArray... propertyValues) {
        // A SetMultimap keeps one copy of each value under the name, so values equal by
        // ByteArray.equals are stored once.
        SetMultimap<String, ByteArray> map = HashMultimap.create();
        for (ByteArray value : propertyValues) {
            map.put(propertyName, value);
        }
        return map;
    }

    /* Subscription */
    @Override
    synchronized public void subscribe(ContentFilter filter) {
        subscriptionManager.subscribe(Preconditions.checkNotNull(filter), peer);
    }

    @Override
    synchronized public void unsubscribe(ContentFilter filter) throws DataAccessException {
        subscriptionManager.unsubscribe(Preconditions.checkNotNull(filter), peer);
    }

    @Override
    synchronized public Collection<ContentFilter> getSubscriptions() {
        return subscriptionManager.getSubscriptions(peer);
    }

    @Override
    synchronized public boolean unshareContent(ContentId cid) throws IOException {
        return contentManager.unshareContent(Preconditions.checkNotNull(cid));
    }

    /* Convenience */
    @Override
    public void subscribeAll() {
        subscribe(ANY_FILTER);
    }

    /**
     * Returns true at the first filter that matches; with no subscriptions it returns false.
     */
    synchronized private boolean subscribedTo(ContentHeader content) {
        Preconditions.checkNotNull(content);

        Collection<ContentFilter> subscriptions = subscriptionManager.getSubscriptions(peer);
        for (ContentFilter filter : subscriptions) {
            if (filter.match(content)) {
                return true;
            }
        }

        return false;
    }

    synchronized private boolean contentIsReadable(ContentHeader content) {
        // A content counts as readable exactly when the store can produce a key for its header.
        return contentManager.getContentKey(content) != null;
    }

    @Override
    synchronized public boolean shareContent(ContentId cid) throws IOException {
        return contentManager.shareContentToAll(Preconditions.checkNotNull(cid));
    }

    /**
     * Unlike shareContent, this runs without the bridge monitor.
     */
    @Override
    public boolean shareContentTo(ContentId cid, Peer... recipients) throws IOException {
        return contentManager.shareContentToSome(Preconditions.checkNotNull(cid), recipients);
    }

    @Override
    synchronized public boolean isShared(ContentId cid) throws DataAccessException {
        return contentManager.isShared(Preconditions.checkNotNull(cid));
    }

    @Override
    public boolean isSharedToAll(ContentId cid) throws DataAccessException {
        // Stays false for unshared content. It becomes true only when the header holds a non-empty
        // unencrypted key, which is how share-to-all is told apart from sharing to chosen peers.
        boolean result = false;

        contentManager.lock();
        try {
            boolean shared = contentManager.isShared(cid);
            if (!shared) {
                return result;
            }

            ContentHeader header = contentManager.retrieveContentHeader(cid);
            if (header.getSharedProperty(ContentManagerPlugin.CONTENT_PUBLIC_KEY_PROPERTY).getByteArray().length > 0) {
                result = true;
            }

        } catch (IOException e) {
            // Header read failures are rethrown as DataAccessException with the IOException kept
            // as its cause.
            DataAccessException dataE = new DataAccessException();
            dataE.initCause(e);
            throw dataE;
        } finally {
            contentManager.unlock();
        }

        return result;
    }

    @Override
    public Collection<Peer> getRecipients(ContentId cid) throws DataAccessException {
        // Runs under the store lock, so the shared state, the header and its wrapper set are read
        // together.
        contentManager.lock();
        try {
            boolean shared = contentManager.isShared(cid);
            if (!shared) {
                throw new DataAccessException("Content was not shared");
            }

            ContentHeader header = contentManager.retrieveContentHeader(cid);
            // A non-empty unencrypted key means the content was shared to everyone, so there is no
            // recipient list to return.
            if (header.getSharedProperty(ContentManagerPlugin.CONTENT_PUBLIC_KEY_PROPERTY).getByteArray().length > 0) {
                throw new DataAccessException("Content was shared to all");
            }

            Set<ByteArray> byteArrayKeyWrappers = header.getSharedPropertySet(ContentManagerPlugin.CONTENT_RECIPIENTS_PROPERTY);
            // Deserializes each stored wrapper only to read its peer; collecting into a set means
            // two wrappers for equal peers give one entry.
            Set<Peer> recipients = new HashSet<>();

            for (ByteArray byteArray : byteArrayKeyWrappers) {
                ContentKeyWrapper contentKeyWrapper = (ContentKeyWrapper) FilteredObjectInputStream.SERIALIZER.byteArrayToObject(byteArray.getByteArray());
                recipients.add(contentKeyWrapper.getPeer());
            }

            return recipients;
        } catch (IOException e) {
            DataAccessException dataE = new DataAccessException(e.getMessage());
            dataE.initCause(e);
            throw dataE;
        } finally {
            contentManager.unlock();
        }
    }

    @Subscribe
    public void notifySharedContent(SharedContentEvent event) {
        // Both conditions must hold: the local peer must be subscribed to the header and the store
        // must yield its key.
        if (subscribedTo(event.getContentHeader()) && contentIsReadable(event.getContentHeader())) {
            clientBus.post(event);
        }
    }

    @Subscribe
    public void notifyUnsharedContent(UnsharedContentEvent event) {
        if (subscribedTo(event.getContentHeader()) && contentIsReadable(event.getContentHeader())) {
            clientBus.post(event);
        }
    }

    @Subscribe
    public void notifyAddedContent(AddedContentEvent event) {
        // Unreadable added content is hidden and not forwarded, whatever the subscriptions;
        // readable content is forwarded only to a subscriber.
        if (!contentIsReadable(event.getContentHeader())) {
            hiddenContents.add(event.getContentHeader().getContentId());
        } else if (subscribedTo(event.getContentHeader())) {
            clientBus.post(event);
        }
    }

    @Subscribe
    public void notifyRemovedContent(RemovedContentEvent event) {
        if (subscribedTo(event.getContentHeader()) && contentIsReadable(event.getContentHeader())) {
            clientBus.post(event);
        }
    }

    @Subscribe
    public void notifyUpdatedContent(UpdatedContentEvent event) {
        // Updates to content that is still unreadable are dropped, and the content stays hidden.
        if (contentIsReadable(event.getContentHeader())) {
            if (hiddenContents.contains(event.getContentHeader().getContentId())) {
                // Now that the content is readable consider it as newly added and shared.
                hiddenContents.remove(event.getContentHeader().getContentId());
                if (subscribedTo(event.getContentHeader())) {
                    // Added is posted before Shared, so a client sees the content arrive before it
                    // is marked shared.
                    clientBus.post(new AddedContentEvent(event.getContentHeader()));
                    clientBus.post(new SharedContentEvent(event.getContentHeader()));
                }
            } else if (subscribedTo(event.getContentHeader())) {
                clientBus.post(event);
            }
        }
    }

}
