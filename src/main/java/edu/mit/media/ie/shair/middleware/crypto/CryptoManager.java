/*
 * Declares the crypto operations: creating key pairs, secret keys and single keys from random or
 * encoded bytes, encrypting and decrypting byte arrays symmetrically or asymmetrically, and
 * wrapping streams for symmetric encryption. Guice uses RSACryptoManager unless another binding is
 * given.
 */
package edu.mit.media.ie.shair.middleware.crypto;

import com.google.inject.ImplementedBy;

import java.io.IOException;
import java.io.InputStream;
import java.security.Key;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;

import javax.crypto.SecretKey;

@ImplementedBy(RSACryptoManager.class)
public interface CryptoManager {
    
    KeyPair createKeyPair();
    KeyPair createKeyPair(byte[] encodedPublicKey, byte[] encodedPrivateKey);
    SecretKey createSymmetricKey();
    SecretKey createSymmetricKey(byte[] encoded);
    PrivateKey createPrivateKey(byte[] encoded);
    PublicKey createPublicKey(byte[] encoded);

    byte[] encryptSymmetric(byte[] content, SecretKey key);
    byte[] encryptAsymmetric(byte[] content, Key key);

    /**
     * Decryption reports a key that does not fit the content through WrongKeyException, not
     * through an unchecked error.
     */
    byte[] decryptSymmetric(byte[] content, SecretKey key) throws WrongKeyException;
    byte[] decryptAsymmetric(byte[] content, Key key) throws WrongKeyException;

    InputStream cryptedInputStream(InputStream unencrypted, SecretKey key) throws IOException;
    InputStream decryptedInputStream(InputStream encrypted, SecretKey key) throws IOException, WrongKeyException;

}
