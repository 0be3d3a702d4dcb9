package edu.mit.media.ie.shair.emergency_app.utility;

import android.content.Context;

import com.google.common.io.ByteStreams;

import edu.mit.media.ie.shair.emergency_app.ShAirApplication;
import edu.mit.media.ie.shair.emergency_app.object.Location;
import edu.mit.media.ie.shair.emergency_app.object.Thumbnail;
import edu.mit.media.ie.shair.middleware.common.ByteArray;
import edu.mit.media.ie.shair.middleware.common.ContentHeader;
import edu.mit.media.ie.shair.middleware.common.ContentId;
import edu.mit.media.ie.shair.middleware.common.DataNotReadyException;
import edu.mit.media.ie.shair.middleware.common.Peer;
import edu.mit.media.ie.shair.middleware.common.SerializationUtils;
import edu.mit.media.ie.shair.middleware.control.ContentController;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.UUID;

/**
 * The app's only bridge to the content middleware. The app's fields of a content are header
 * properties: shared ones travel with the content to every peer, local ones stay on this device.
 * Values are serialized objects; an absent property reads as an empty byte array.
 */
public class ContentUtil {

	// shared properties
	private static final String TYPE = "type";
	private static final String CREATOR_NAME = "creatorName";
	private static final String COMMENT = "comment";
	private static final String CREATION_TIME = "creationTime";
	private static final String FILE_NAME = "fileName";
	private static final String PRIORITY = "priority";
	private static final String LOCATION = "location";
	private static final String ITEM = "item";
	private static final String ITEM_ID = "itemId";
	private static final String QUANTITY = "quantity";
	private static final String THUMBNAIL = "thumbnail";
	private static final String APPROVED = "approved";

	// local properties
	private static final String RECEIPT_TIME = "receiptTime";
	private static final String READ = "read";

	private static ContentController getContentController() {
		return ShAirApplication.getInstance().getContentController();
	}

	private static Peer getLocalPeer() {
		return ShAirApplication.getInstance().getMiddlewareController().getLocalPeer();
	}

	/* store and read */

	public static ContentHeader getContentHeader(ContentId cid) throws IOException {
		return getContentController().getContentHeader(cid);
	}

	public static ContentHeader putFile(File file) throws IOException {
		InputStream is = new FileInputStream(file);
		try {
			return getContentController().putStreamContent(newContentId(), is);
		} finally {
			is.close();
		}
	}

	public static ContentHeader putSerializable(Serializable object) throws IOException {
		return getContentController().putSerializableContent(newContentId(), object);
	}

	private static ContentId newContentId() {
		return new ContentId(getLocalPeer(), UUID.randomUUID().toString());
	}

	/**
	 * Writes the content to a file in the external files directory that other apps can open, and
	 * marks the content read. An existing file of that name is reused. Only stream content (photo,
	 * video) has a file; for other content null is returned.
	 */
	public static File getFile(Context context, ContentId cid) throws DataNotReadyException, IOException {
		ContentHeader ch = getContentHeader(cid);
		File file = null;
		if (ch.isInputStream()) {
			String name = getFileName(ch);
			file = new File(context.getExternalFilesDir(null), name.isEmpty() ? cid.getId() : name);
			if (!file.exists()) {
				InputStream is = getContentController().getStreamContent(cid);
				File tmp = new File(file.getParentFile(), file.getName() + ".part");
				OutputStream os = new FileOutputStream(tmp);
				try {
					ByteStreams.copy(is, os);
				} finally {
					os.close();
					is.close();
				}
				if (!tmp.renameTo(file)) {
					throw new IOException("failed to write " + file);
				}
			}
		}
		if (!isContentRead(ch)) {
			markMessageRead(ch);
		}
		return file;
	}

	/* identities */

	public static String getLocalId() {
		return getLocalPeer().getPeerId();
	}

	/**
	 * Goes by the content id's creator, so it also works on the bare header of a new content.
	 */
	public static boolean isCreatedBySelf(ContentHeader ch) {
		return ch.getContentId().getCreator().equals(getLocalPeer());
	}

	public static String getCreatorId(ContentHeader ch) {
		return ch.getContentId().getCreator().getPeerId();
	}

	/* shared fields */

	public static String getCreatorName(ContentHeader ch) {
		return getString(ch, CREATOR_NAME);
	}

	public static String getCreatorComment(ContentHeader ch) {
		return getString(ch, COMMENT);
	}

	/**
	 * Falls back to the middleware's creation time stamp until the creation is marked.
	 */
	public static Long getCreationTime(ContentHeader ch) {
		Long time = (Long) getShared(ch, CREATION_TIME);
		return time != null ? time : ch.getCreationTimestamp();
	}

	/**
	 * One of "photo", "video", "message", "supply" or "pickup"; "" until the type is set.
	 */
	public static String getContentType(ContentHeader ch) {
		return getString(ch, TYPE);
	}

	public static String getFileName(ContentHeader ch) {
		return getString(ch, FILE_NAME);
	}

	public static String getItem(ContentHeader ch) {
		return getString(ch, ITEM);
	}

	public static int getItemId(ContentHeader ch) {
		return getInt(ch, ITEM_ID);
	}

	public static int getQuantity(ContentHeader ch) {
		return getInt(ch, QUANTITY);
	}

	public static int getPriority(ContentHeader ch) {
		return getInt(ch, PRIORITY);
	}

	public static Location getLocation(ContentHeader ch) {
		return (Location) getShared(ch, LOCATION);
	}

	public static Thumbnail getThumbnail(ContentHeader ch) {
		return (Thumbnail) getShared(ch, THUMBNAIL);
	}

	public static boolean isRequestApproved(ContentHeader ch) {
		return getShared(ch, APPROVED) != null;
	}

	/* transfer */

	public static int getPercentageDownloaded(ContentHeader ch) {
		return ch.getTransferStatus().getPercentageCompleted();
	}

	public static boolean isContentComplete(ContentHeader ch) {
		return !ch.isBeingTransferred();
	}

	/* local marks */

	public static boolean isContentRead(ContentHeader ch) {
		return getLocal(ch, READ) != null;
	}

	public static boolean isMessageRead(ContentHeader ch) {
		return isContentRead(ch);
	}

	public static void markMessageRead(ContentHeader ch) throws IOException {
		addLocal(ch.getContentId(), READ, Boolean.TRUE);
	}

	/**
	 * Local receipt time; null for content not received yet.
	 */
	public static Long getReceiptTime(ContentHeader ch) {
		return (Long) getLocal(ch, RECEIPT_TIME);
	}

	public static boolean isReceiptMarked(ContentHeader ch) {
		return getReceiptTime(ch) != null;
	}

	public static void markReceipt(ContentHeader ch) throws IOException {
		addLocal(ch.getContentId(), RECEIPT_TIME, System.currentTimeMillis());
	}

	/* marks made by the creator */

	public static void markApproval(ContentHeader ch) throws IOException {
		addShared(ch.getContentId(), APPROVED, Boolean.TRUE);
	}

	public static void addRequestProperties(ContentHeader ch, String type, String item, int itemId, int quantity)
			throws IOException {
		ContentId cid = ch.getContentId();
		addShared(cid, TYPE, type);
		addShared(cid, ITEM, item);
		addShared(cid, ITEM_ID, itemId);
		addShared(cid, QUANTITY, quantity);
	}

	/**
	 * A photo or video that can't be decoded is shared without a thumbnail.
	 */
	public static void addPhotoProperties(ContentHeader ch, File file) throws IOException {
		addShared(ch.getContentId(), TYPE, "photo");
		Thumbnail thumbnail = new Thumbnail(file, Thumbnail.SOURCE_PHOTO);
		if (thumbnail.getBytes() != null) {
			addShared(ch.getContentId(), THUMBNAIL, thumbnail);
		}
	}

	public static void addVideoProperties(ContentHeader ch, File file) throws IOException {
		addShared(ch.getContentId(), TYPE, "video");
		Thumbnail thumbnail = new Thumbnail(file, Thumbnail.SOURCE_VIDEO);
		if (thumbnail.getBytes() != null) {
			addShared(ch.getContentId(), THUMBNAIL, thumbnail);
		}
	}

	/**
	 * Stores who, when and where, then shares the content with everyone. The location goes last, as
	 * the map shows a content once it has one. The creator's receipt time is the creation time.
	 */
	public static void markCreationAndShare(ContentHeader ch, String comment, String fileName, int priority,
			Location location) throws IOException {
		ContentId cid = ch.getContentId();
		long now = System.currentTimeMillis();
		addShared(cid, CREATOR_NAME, ShAirApplication.getInstance().getCreatorName());
		addShared(cid, COMMENT, comment);
		addShared(cid, CREATION_TIME, now);
		addShared(cid, FILE_NAME, fileName);
		addShared(cid, PRIORITY, priority);
		addShared(cid, LOCATION, location);
		addLocal(cid, RECEIPT_TIME, now);
		getContentController().shareContent(cid);
	}

	/* property encoding */

	private static void addShared(ContentId cid, String key, Serializable value) throws IOException {
		getContentController().addSharedProperty(cid, key, SerializationUtils.objectToByteArray(value));
	}

	private static void addLocal(ContentId cid, String key, Serializable value) throws IOException {
		getContentController().addLocalProperty(cid, key, SerializationUtils.objectToByteArray(value));
	}

	private static Object getShared(ContentHeader ch, String key) {
		return decode(ch.getSharedProperty(key));
	}

	private static Object getLocal(ContentHeader ch, String key) {
		return decode(ch.getLocalProperty(key));
	}

	private static Object decode(ByteArray value) {
		if (value == null || value.getByteArray().length == 0) {
			return null;
		}
		return SerializationUtils.byteArrayToObject(value);
	}

	private static String getString(ContentHeader ch, String key) {
		String value = (String) getShared(ch, key);
		return value != null ? value : "";
	}

	private static int getInt(ContentHeader ch, String key) {
		Integer value = (Integer) getShared(ch, key);
		return value != null ? value : 0;
	}
}
