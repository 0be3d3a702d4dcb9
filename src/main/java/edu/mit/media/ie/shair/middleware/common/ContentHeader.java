package edu.mit.media.ie.shair.middleware.common;

import com.google.common.collect.SetMultimap;

import java.io.Serializable;
import java.util.Set;

/**
 * Per the merge documentation, merging returns a new header instead of changing this one.
 */
public interface ContentHeader extends Serializable {

	public boolean isSerializable();

	public ContentId getContentId();

	public Class<? extends Object> getContentType();

	public String getCheckSum();

	public boolean isInputStream();

	public long getContentSize();

	public long getCreationTimestamp();

	/**
	 * Get shared property.
	 * 
	 * @return an object of the property
	 */
	public ByteArray getSharedProperty(String string);

	/**
	 * Get shared property set
	 * 
	 * @return set of objects with the given property
	 */
	public Set<ByteArray> getSharedPropertySet(String string);

	/**
	 * Get shared properties.
	 * 
	 * @return map of shared properties
	 */
	public SetMultimap<String, ByteArray> getSharedProperties();
	
	/**
	 * Merges the shared properties sent as parameters with current properties.
	 * 
	 * @param newProperties
	 * @return a new instance of the current content header with properties set
	 * accordingly.
	 */
	public ContentHeader mergeSharedProperties(
			SetMultimap<String, ByteArray> newProperties);
	
	/**
	 * Merges the local properties sent as parameters with current properties.
	 * 
	 * @param newProperties
	 * @return a new instance of the current content header with properties set
	 * accordingly.
	 */
	public ContentHeader mergeLocalProperties(
			SetMultimap<String, ByteArray> newProperties);

	/**
	 * Get local property
	 * 
	 * @return local property, or an empty one when it is absent
	 */
	public ByteArray getLocalProperty(String string);

	/**
	 * Get local property set
	 * 
	 * @return set of objects with the given property set
	 */
	public Set<ByteArray> getLocalPropertySet(String string);

	/**
	 * Get local properties.
	 * 
	 * @return map of local properties
	 */
	public SetMultimap<String, ByteArray> getLocalProperties();

	/**
	 * Transfer state is kept on the header itself.
	 */
	public boolean isBeingTransferred();

	public TransferStatus getTransferStatus();

	/**
	 * Returns a header. Keep the returned value, as with the merge methods.
	 */
	public ContentHeader updateTransferStatus(TransferStatus transferStatus);
}
