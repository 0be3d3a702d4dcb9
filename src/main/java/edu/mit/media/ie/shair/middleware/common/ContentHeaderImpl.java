package edu.mit.media.ie.shair.middleware.common;

import static com.google.common.base.Preconditions.checkNotNull;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.SetMultimap;

import java.io.InputStream;
import java.io.Serializable;
import java.util.Iterator;
import java.util.Set;

/**
 * Implementation of the shared header
 */
public final class ContentHeaderImpl implements ContentHeader {
	
	private final static long serialVersionUID = 3409239046867366766L;
	
	private final ContentId contentId;
	private final SetMultimap<String,ByteArray> localProperties;
	private final SetMultimap<String,ByteArray> sharedProperties;
	private final long creationTimestamp;
	private final long contentSize;
	private final String checksum;
	private final Class<? extends Object> contentType;
	private final TransferStatus transferStatus;

	/**
	 * Create a new shared header from the given set of properties
	 * @param contentId content id associated to the shared header
	 * @param localProperties local properties (an empty set if null)
	 * @param sharedProperties shared properties (an empty set if null)
	 * @param creationTimestamp creation timestamp of the header
	 * @param contentSize size of the content associated to the header
	 * @param checksum checksum of the content associated to the header
	 * @param contentType class of serialized content
	 * @param transferStatus transfer status
	 */
	public ContentHeaderImpl(	ContentId contentId,
							 	SetMultimap<String,ByteArray> localProperties,
								SetMultimap<String,ByteArray> sharedProperties, 
								long creationTimestamp, 
								long contentSize, 
								String checksum,
								Class<? extends Object> contentType,
								TransferStatus transferStatus) {
		
		this.contentId = checkNotNull(contentId);
		if ( localProperties != null )
			this.localProperties = localProperties;
		else this.localProperties = HashMultimap.create();
		if ( sharedProperties != null )
			this.sharedProperties = sharedProperties;
		else this.sharedProperties = HashMultimap.create();
		this.creationTimestamp = checkNotNull(creationTimestamp);
		this.contentSize = checkNotNull(contentSize);
		this.checksum = checksum;
		this.contentType = checkNotNull(contentType);
		this.transferStatus = checkNotNull(transferStatus);
	}

	@Override
	public ContentId getContentId() {
		return contentId;
	}

	@Override
	public boolean isBeingTransferred() {
		return ! transferStatus.isCompleted();
	}

	@Override
	public TransferStatus getTransferStatus() {
		return transferStatus;
	}

	@Override
	public long getCreationTimestamp() {
		return creationTimestamp;
	}

	@Override
	public String getCheckSum() {
		return checksum;
	}

	@Override
	public long getContentSize() {
		return contentSize;
	}

	@Override
	public Class<? extends Object> getContentType() {
		return contentType;
	}

	/**
	 * Fetch the hash code based on the checksum of the contents of the shared header
	 */
	@Override
	public int hashCode() {
		return checksum.hashCode();
	}

	/** Checks if two shared headers are equals.
	 * The equality may involve a non optimized comparison between the entire set of properties
	 * in order first between the shared properties, and then the local ones.
	 * As such, it should be used ONLY if really necessary!
	 */
	@Override
	public boolean equals(Object obj) {
		boolean isEquals = true;
		if ( obj == this ) {
			isEquals = true;
		} else if (! (obj instanceof ContentHeader ) ) {
			isEquals = super.equals(obj);
		} else {
			ContentHeader other = (ContentHeader) obj;
			
			// compare the cheap fields first
			if ( ! this.checksum.equals(other.getCheckSum())
					||
				 ! this.contentId.equals(other.getContentId())
					||
				 this.contentSize != other.getContentSize()
					||
				 this.creationTimestamp != other.getCreationTimestamp()
					||
				! this.sharedProperties.equals(other.getSharedProperties())	
					||
				! this.localProperties.equals(other.getLocalProperties())
					||
				! this.transferStatus.equals(other.getTransferStatus())
			) {
				isEquals = false;
			}
		}
		
		return isEquals;
	}

	@Override
	public boolean isSerializable() {
		return Serializable.class.isAssignableFrom(contentType);
	}

	@Override
	public boolean isInputStream() {
		return InputStream.class.isAssignableFrom(contentType);
	}

	@Override
	public String toString() {
		String r = "[header " + contentId;
		r += " localProperties=" + localProperties;
		r += " sharedProperties=" + sharedProperties;
		r += " ts=" + creationTimestamp;
		r += " size=" + contentSize;
		r += " cs=" + checksum;
		r += " type=" + contentType.getSimpleName();
		r += " status=" + transferStatus;
		return r;
	}

	@Override
	public ContentHeader updateTransferStatus(TransferStatus state) {
		return new ContentHeaderImpl(contentId, localProperties, sharedProperties, creationTimestamp, contentSize, checksum, contentType, state);
	}

	@Override
	public SetMultimap<String,ByteArray> getSharedProperties() {
		return HashMultimap.create(sharedProperties);
	}

	@Override
	public ContentHeader mergeSharedProperties(SetMultimap<String, ByteArray> sharedProperties) {
		SetMultimap<String,ByteArray> newSharedProperties = HashMultimap.create(this.sharedProperties);
		newSharedProperties.putAll(sharedProperties);
		return new ContentHeaderImpl(contentId, localProperties, newSharedProperties, creationTimestamp, contentSize, checksum, contentType, transferStatus);
	}

	@Override
	public SetMultimap<String,ByteArray> getLocalProperties() {
		return HashMultimap.create(localProperties);
	}

	@Override
	public ContentHeader mergeLocalProperties(SetMultimap<String, ByteArray> localProperties) {
		SetMultimap<String,ByteArray> newLocalProperties = HashMultimap.create(this.localProperties);
		newLocalProperties.putAll(localProperties);
		return new ContentHeaderImpl(contentId, newLocalProperties, sharedProperties, creationTimestamp, contentSize, checksum, contentType, transferStatus);
	}

	@Override
	public ByteArray getLocalProperty(String name) {
		Iterator<ByteArray> it = getLocalPropertySet(name).iterator();
		return it.hasNext() ? it.next() : new ByteArray(new byte[0]);
	}

	@Override
	public Set<ByteArray> getLocalPropertySet(String name) {
		return ImmutableSet.copyOf(localProperties.get(name));
	}

	@Override
	public ByteArray getSharedProperty(String name) {
		Iterator<ByteArray> it = getSharedPropertySet(name).iterator();
		return it.hasNext() ? it.next() : new ByteArray(new byte[0]);
	}

	@Override
	public Set<ByteArray> getSharedPropertySet(String name) {
		return ImmutableSet.copyOf(sharedProperties.get(name));
	}

}
