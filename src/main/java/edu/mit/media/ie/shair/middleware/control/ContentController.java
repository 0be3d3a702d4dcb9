package edu.mit.media.ie.shair.middleware.control;

import com.google.inject.ImplementedBy;

import edu.mit.media.ie.shair.middleware.common.ContentFilter;
import edu.mit.media.ie.shair.middleware.common.ContentHeader;
import edu.mit.media.ie.shair.middleware.common.ContentId;
import edu.mit.media.ie.shair.middleware.common.Controller;
import edu.mit.media.ie.shair.middleware.common.DataAccessException;
import edu.mit.media.ie.shair.middleware.common.DataNotReadyException;
import edu.mit.media.ie.shair.middleware.common.Peer;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.Collection;

@ImplementedBy(ContentBridge.class)
public interface ContentController extends Controller {
	ContentHeader putSerializableContent(ContentId cid, Serializable object) throws IOException;
	ContentHeader putStreamContent(ContentId cid, InputStream stream) throws IOException;

	Serializable getSerializableContent(ContentId cid) throws DataNotReadyException, IOException;

	InputStream getStreamContent(ContentId cid)
			throws DataNotReadyException, IOException;

	ContentHeader getContentHeader(ContentId cid) throws IOException;

	ContentHeader delete(ContentId cid) throws IOException;

	Collection<ContentId> search(ContentFilter filter);

	Collection<ContentId> getAllContent();

	boolean haveContent(ContentId cid);

	ContentHeader addLocalProperty(ContentId contentId, String propertyName,
									byte[]... propertyValues) throws IOException;

	ContentHeader addSharedProperty(ContentId contentId, String propertyName, byte[]... propertyValues)
			throws IOException;

	void subscribe(ContentFilter filter);

	void unsubscribe(ContentFilter filter) throws DataAccessException;

	Collection<ContentFilter> getSubscriptions();

	/**
	 * Shares the content with every user
	 * @throws IOException
	 */
	boolean shareContent(ContentId cid) throws IOException;

	/**
	 * Shares the content with specified peers
	 * @param recepients peers to share the content with
	 * @throws IOException in case of failure
	 */
	boolean shareContentTo(ContentId cid, Peer... recepients) throws IOException;

	/**
	 * Removes all sharing
	 * @throws IOException
	 */
	boolean unshareContent(ContentId cid) throws IOException;

	/**
	 * Indicates if the content is shared in any manner
	 * @throws DataAccessException 
	 */
	boolean isShared(ContentId cid) throws DataAccessException;
	
	/**
	 * Indicates if the content is shared with everyone
	 * @throws DataAccessException 
	 */
	boolean isSharedToAll(ContentId cid) throws DataAccessException;
	
	/**
	 * Gets all the recepients the content was shared with
	 * @throws DataAccessException if the content was not shared, or was shared with everyone
	 */
	Collection<Peer> getRecipients(ContentId cid) throws DataAccessException;

	/**
	 * Convenience method to subscribe to everything
	 */
	void subscribeAll();
}
