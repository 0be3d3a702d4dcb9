/*
 * Holds one recipient's copy of a content's symmetric key, encrypted with that recipient's public
 * key, and recovers such keys from a content header. The constructor encrypts the encoded key once
 * through the CryptoManager, and getContentKey reverses it with a private key and rebuilds a
 * SecretKey. getContentKeyFromHeader first uses an unencrypted key stored in the header's shared
 * properties. Only when that key is absent or empty does it deserialize the stored wrappers one by
 * one and decrypt the first one addressed to the given peer.
 */
package edu.mit.media.ie.shair.middleware.content;

import com.google.common.base.Preconditions;

import edu.mit.media.ie.shair.middleware.common.ByteArray;
import edu.mit.media.ie.shair.middleware.common.ContentHeader;
import edu.mit.media.ie.shair.middleware.common.FilteredObjectInputStream;
import edu.mit.media.ie.shair.middleware.common.Peer;
import edu.mit.media.ie.shair.middleware.crypto.CryptoManager;
import edu.mit.media.ie.shair.middleware.crypto.WrongKeyException;

import java.io.Serializable;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Set;

import javax.crypto.SecretKey;

public class ContentKeyWrapper implements Serializable {

	private static final long serialVersionUID = 4181579557260264982L;

	private final Peer peer;
	/**
	 * Only the encrypted bytes are kept as state, so a serialized wrapper carries the key solely
	 * in its encrypted form.
	 */
	private ByteArray cryptedContentKey;

	public ContentKeyWrapper(Peer peer, CryptoManager cryptoManager, SecretKey contentKey, PublicKey publicKey) {
		this.peer = peer;

		cryptedContentKey =  new ByteArray(cryptoManager.encryptAsymmetric(contentKey.getEncoded(), publicKey));
	}

	public Peer getPeer() {
		return peer;
	}

	/**
	 * A WrongKeyException raised by the CryptoManager passes straight through to the caller.
	 */
	public SecretKey getContentKey(CryptoManager cryptoManager, PrivateKey privateKey) throws WrongKeyException {
		Preconditions.checkNotNull(cryptoManager);
		Preconditions.checkNotNull(privateKey);

		byte[] decryptedContentKey = cryptoManager.decryptAsymmetric(cryptedContentKey.getByteArray(), privateKey);
		return cryptoManager.createSymmetricKey(decryptedContentKey);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Mixes both fields with the usual 31 multiplier, matching equals, which compares the same
		// two fields.
		result = prime * result + cryptedContentKey.hashCode();
		result = prime * result + peer.hashCode();
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (!(obj instanceof ContentKeyWrapper)) {
			return false;
		}
		ContentKeyWrapper other = (ContentKeyWrapper) obj;
		if (!cryptedContentKey.equals(other.cryptedContentKey)) {
			return false;
		}
		if (!peer.equals(other.peer)) {
			return false;
		}
		return true;
	}

	public static SecretKey getContentKeyFromHeader(ContentHeader header, Peer peer, CryptoManager cryptoManager, PrivateKey privateKey) {
		SecretKey result = null;

		Preconditions.checkNotNull(header);
		Preconditions.checkNotNull(peer);
		Preconditions.checkNotNull(cryptoManager);
		Preconditions.checkNotNull(privateKey);

		//First check if a single contentKey is available
		ByteArray byteKey = header.getSharedProperty(ContentManagerPlugin.CONTENT_PUBLIC_KEY_PROPERTY);
		// A present but zero-length value counts as no shared key, so that case falls through to
		// the per-recipient wrappers.
		if (byteKey != null && byteKey.getByteArray().length > 0) {
			result = cryptoManager.createSymmetricKey(byteKey.getByteArray());
		} else {

			//Otherwise, iterate over the key wrappers until a match for the peer is found
			Set<ByteArray> byteWrappers = header.getSharedPropertySet(ContentManagerPlugin.CONTENT_RECIPIENTS_PROPERTY);
			for (ByteArray byteArray : byteWrappers) {
				ContentKeyWrapper wrapper = (ContentKeyWrapper) FilteredObjectInputStream.SERIALIZER.byteArrayToObject(byteArray.getByteArray());

				// Only the first wrapper for this peer is tried. A decryption failure returns null
				// at once rather than trying later wrappers, and a peer with no wrapper also ends
				// with null.
				if (wrapper.getPeer().equals(peer)) {
					try {
						result = wrapper.getContentKey(cryptoManager, privateKey);
					} catch (WrongKeyException e) {
						//Could not get the content key
						return null;
					}
					break;
				}
			}
		}

		return result;
	}

}
