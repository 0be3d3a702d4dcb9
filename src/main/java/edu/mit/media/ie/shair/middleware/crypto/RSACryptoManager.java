/*
 * Creates and decodes RSA key pairs, makes AES keys, builds SHA1withRSA signatures, and encrypts
 * byte arrays with RSA or AES, letting the cipher add the standard padding. It also wraps streams
 * in AES. The constructor sets up the generators and the key factory once, and every later call
 * reuses them. Each encrypt or decrypt call builds a fresh Cipher. Most failures are logged and
 * return null, while decryption turns a bad key or bad padding into WrongKeyException. The stream
 * pair works together: the encrypting side puts the raw key bytes before the plaintext, and the
 * decrypting side reads them back and compares them before handing out the stream.
 */
package edu.mit.media.ie.shair.middleware.crypto;

import com.google.inject.Singleton;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A crypto manager to generate and use RSA encryption.
 */
@Singleton
public class RSACryptoManager implements CryptoManager {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * The constructor fills these in once and each later call shares them; the same SecureRandom
     * drives RSA key generation.
     */
    private SecureRandom rand = new SecureRandom();
    private KeyPairGenerator keyGen;
    private KeyFactory keyFactory;
    private KeyGenerator secretKeyGen;

    /**
     * Looks up the RSA pair generator (set to 1024 bits), then the RSA key factory, then the AES
     * generator (set to 128 bits). At the first algorithm that cannot be found it logs at debug
     * level and returns, so that field and all later ones stay null.
     */
    public RSACryptoManager() {
        try {
            keyGen = KeyPairGenerator.getInstance("RSA");
        } catch (NoSuchAlgorithmException e) {
            logger.debug(e.getMessage());
            return;
        }
        keyGen.initialize(1024, rand);
        try {
            keyFactory = KeyFactory.getInstance("RSA");
        } catch (NoSuchAlgorithmException e) {
            logger.debug(e.getMessage());
            return;
        }
        try {
            secretKeyGen = KeyGenerator.getInstance("AES");
        } catch (NoSuchAlgorithmException e) {
            logger.debug(e.getMessage());
            return;
        }
        secretKeyGen.init(128);
    }

    public KeyPair createKeyPair() {
        return keyGen.generateKeyPair();
    }

    @Override
    public KeyPair createKeyPair(byte[] encodedPublicKey, byte[] encodedPrivateKey) {
        // A half whose bytes do not parse is null in the pair, because both helpers below log the
        // error and return null instead of throwing.
        return new KeyPair(createPublicKey(encodedPublicKey), createPrivateKey(encodedPrivateKey));
    }

    public PublicKey createPublicKey(byte[] encoded) {
        PublicKey key;
        try {
            // Expects the X.509 SubjectPublicKeyInfo encoding, the form PublicKey.getEncoded()
            // gives for RSA.
            key = keyFactory.generatePublic(new X509EncodedKeySpec(encoded));
        } catch (InvalidKeySpecException e) {
            logger.error("Invalid public key specification: " + e.getMessage());
            key = null;
        }
        return key;
    }

    public PrivateKey createPrivateKey(byte[] encoded) {
        PrivateKey key;
        try {
            // Expects PKCS#8 bytes, the form PrivateKey.getEncoded() gives for RSA.
            key = keyFactory.generatePrivate(new PKCS8EncodedKeySpec(encoded));
        } catch (InvalidKeySpecException e) {
            logger.error("Invalid private key specification: " + e.getMessage());
            key = null;
        }
        return key;
    }

    @Override
    public SecretKey createSymmetricKey() {
        return secretKeyGen.generateKey();
    }

    @Override
    public SecretKey createSymmetricKey(byte[] encoded) {
        // Uses the bytes as they are. A wrong key length only shows up at cipher init, as
        // InvalidKeyException.
        return new SecretKeySpec(encoded, "AES");
    }

    /**
     * Returns the Signature still in signing state with the data already fed in, not the signature
     * bytes. The caller gets the bytes by calling sign().
     */
    public Signature createSignature(byte[] data, PrivateKey privateKey) throws NoSuchAlgorithmException, InvalidKeyException, SignatureException {
        Signature instance = Signature.getInstance("SHA1withRSA");
        instance.initSign(privateKey);
        instance.update(data);
        return instance;
    }

    public boolean verifySignature(byte[] data, PublicKey publicKey, Signature signature) throws InvalidKeyException, SignatureException {
        // Gets the expected bytes by finishing the signing state of the passed object, so it must
        // come from createSignature and not yet have been signed. It is then re-initialised to
        // verify data against those bytes.
        byte[] signatureBytes = signature.sign();
        signature.initVerify(publicKey);
        signature.update(data);
        return signature.verify(signatureBytes);
    }


    public byte[] encryptAsymmetric(byte[] data, java.security.Key key) {
        byte[] cipherData;
        try {
            // PKCS#1 v1.5 padding leaves room for at most 117 bytes of input with a 1024-bit key
            // (128 - 11). Longer input throws, which is caught here, so the method returns null.
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            cipherData = cipher.doFinal(data);
        } catch (Exception e) {
            logger.debug(e.getMessage());
            e.printStackTrace();
            return null;
        }
        return cipherData;
    }

    public byte[] decryptAsymmetric(byte[] data, java.security.Key key) throws WrongKeyException {
        byte[] plainData;
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, key);
            plainData = cipher.doFinal(data);
        } catch (InvalidKeyException e) {
            throw new WrongKeyException("Malformed key.");
        } catch (BadPaddingException e) {
            throw new WrongKeyException("Bad padding due to wrong key.");
        } catch (Exception e) {
            logger.debug(e.getMessage());
            return null;
        }
        return plainData;
    }

    @Override
    public byte[] encryptSymmetric(byte[] data, javax.crypto.SecretKey key) {
        byte[] cryptedInfo;
        try {
            // PKCS5 padding rounds the output up to the next multiple of 16 and always adds at
            // least one byte, so 20 bytes become 32 and 16 bytes also become 32.
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            cryptedInfo = cipher.doFinal(data);
        } catch (Exception e) {
            logger.error("Error while encrypting", e);
            e.printStackTrace();
            return null;
        }
        return cryptedInfo;
    }

    @Override
    public byte[] decryptSymmetric(byte[] data, SecretKey key) throws WrongKeyException {
        byte[] plainMessage;
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, key);
            plainMessage = cipher.doFinal(data);
        } catch (InvalidKeyException e) {
            throw new WrongKeyException("Malformed key.");
        } catch (BadPaddingException e) {
            throw new WrongKeyException("Bad padding due to wrong key.");
        } catch (Exception e) {
            logger.error("Error decrypting symmetric", e);
            return null;
        }

        return plainMessage;
    }

    // The encoded key is prepended to the plain stream so the receiver can check it was given the right key
    public InputStream cryptedInputStream(InputStream inputStream, SecretKey key) throws IOException {
        CipherInputStream encryptedStream;
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key);

            // The pushback buffer is exactly one key long so that unread() of the whole key fits;
            // a 16-byte AES key gives a 16-byte buffer. Readers then get the key bytes first and
            // the source bytes after, encrypted lazily as they are read.
            PushbackInputStream inputStreamPadded = new PushbackInputStream(inputStream, key.getEncoded().length);
            inputStreamPadded.unread(key.getEncoded());
            encryptedStream =  new CipherInputStream(inputStreamPadded, cipher);
        } catch (Exception e) {
            e.printStackTrace();
            logger.debug("Error in cryptedInputStream", e);
            return null;
        }
        return encryptedStream;
    }

    /**
     * Reads and checks the key prefix right away, so the returned stream starts just after it and
     * yields only the original data.
     */
    public InputStream decryptedInputStream(InputStream cryptedInputStream, SecretKey key) throws IOException, WrongKeyException {
        DataInputStream decryptingStream;
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, key);


            InputStream decryptedRaw = new CipherInputStream(cryptedInputStream, cipher);

            decryptingStream = new DataInputStream(decryptedRaw);
            byte[] streamKey = new byte[key.getEncoded().length];
            // A stream shorter than the key throws EOFException, which is passed on as
            // IOException. Key bytes that do not match become WrongKeyException.
            decryptingStream.readFully(streamKey);

            if(!Arrays.equals(streamKey, key.getEncoded())) {
                throw new InvalidKeyException("Wrong key detected");
            }
        } catch (InvalidKeyException e1) {
            throw new WrongKeyException(e1);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            // Any other failure, such as a missing algorithm, gives null instead of a stream.
            logger.debug("Error in cryptedInputStream", e);
            return null;
        }
        return decryptingStream;
    }
}
