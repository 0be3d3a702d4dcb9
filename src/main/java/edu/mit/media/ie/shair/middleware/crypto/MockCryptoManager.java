/*
 * Implements CryptoManager without changing content: encryption prepends one key byte, and
 * decryption checks that byte and strips it. Secret keys are one byte and asymmetric keys two
 * bytes, taken from a shared Random or from the leading bytes of an encoding. A key pair holds the
 * same two bytes in swapped order. A prefix written with one half's first byte therefore matches
 * the other half's second byte, which decryptAsymmetric checks.
 */
package edu.mit.media.ie.shair.middleware.crypto;

import com.google.inject.Singleton;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.security.Key;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Random;

import javax.crypto.SecretKey;

/**
 * A mock crypto manager that does not encrypt: it prefixes the data
 * with a key byte and checks that byte when decrypting.
 */
@Singleton
public class MockCryptoManager implements CryptoManager {

    private Random random = new Random();

    @Override
    public KeyPair createKeyPair() {
        // With random bytes 5 and 9, the private key encodes {5, 9} and the public key {9, 5}.
        byte[] b = new byte[2];
        random.nextBytes(b);
        PrivateKey privateKey = new MockAsymmetricKey(b[0], b[1]);
        PublicKey publicKey = new MockAsymmetricKey(b[1], b[0]);
        return new KeyPair(publicKey, privateKey);
    }

    @Override
    public KeyPair createKeyPair(byte[] encodedPublicKey, byte[] encodedPrivateKey) {
        return new KeyPair(createPublicKey(encodedPublicKey), createPrivateKey(encodedPrivateKey));
    }

    @Override
    public PrivateKey createPrivateKey(byte[] encoded) {
        // Only the first two bytes are read; an encoding shorter than two bytes throws
        // ArrayIndexOutOfBoundsException.
        return new MockAsymmetricKey(encoded[0], encoded[1]);
    }

    @Override
    public PublicKey createPublicKey(byte[] encoded) {
        return new MockAsymmetricKey(encoded[0], encoded[1]);
    }

    @Override
    public SecretKey createSymmetricKey() {
        byte[] b = new byte[1];
        random.nextBytes(b);
        return new MockSecretKey(b[0]);
    }

    @Override
    public SecretKey createSymmetricKey(byte[] encoded) {
        // Only the first byte of the encoding is used; the rest is ignored.
        return new MockSecretKey(encoded[0]);
    }
    
    public static SecretKey createStaticSymmetricKey() {
        // Every call returns a key with encoding {0}, so data encrypted with one such key decrypts
        // with any other.
        return new MockSecretKey((byte)0);
    }
    
    @Override
    public byte[] encryptSymmetric(byte[] data, SecretKey key) {
        // Data {1, 2} with key byte 7 becomes {7, 1, 2}.
        byte[] cryptedData = new byte[data.length + 1];  // Add the first byte for the KEY
        cryptedData[0] = key.getEncoded()[0];
        for (int i = 0; i < data.length; i++) {
            cryptedData[i + 1] = data[i];
        }
        return cryptedData;
    }

    @Override
    public byte[] encryptAsymmetric(byte[] data, Key key) {
        byte[] cryptedData = new byte[data.length + 1];  // Add the first byte for the KEY
        // The prefix is the key's own first byte, so for a public key {9, 5} the prefix is 9.
        cryptedData[0] = key.getEncoded()[0];
        for (int i = 0; i < data.length; i++) {
            cryptedData[i + 1] = data[i];
        }
        return cryptedData;
    }

    @Override
    public byte[] decryptSymmetric(byte[] data, SecretKey key) throws WrongKeyException {
        // An empty array throws ArrayIndexOutOfBoundsException here instead of WrongKeyException.
        // The message shows the key byte as "Wrong key" and the data byte as "Expected".
        if (data[0] != key.getEncoded()[0]) {
            throw new WrongKeyException("Wrong key " + key.getEncoded()[0] + ". Expected: " + data[0] + ".");
        }
        byte[] decryptedData = new byte[data.length - 1]; // ignore the first byte (KEY);
        for (int i = 1; i < data.length; i++) {
            decryptedData[i-1] = data[i];
        }
        return decryptedData;
    }

    @Override
    public byte[] decryptAsymmetric(byte[] data, Key key) throws WrongKeyException {
        // The check uses the key's second byte. Data {9, 1, 2} encrypted with public key {9, 5}
        // passes with private key {5, 9} and yields {1, 2}.
        if (data[0] != key.getEncoded()[1]) {
            throw new WrongKeyException("Wrong key " + key.getEncoded()[1] + ". Expected: " + data[0] + ". Symmetric is : " + key.getEncoded()[0] + ".");
        }
        byte[] decryptedData = new byte[data.length - 1]; // ignore the first byte (KEY);
        for (int i = 1; i < data.length; i++) {
            decryptedData[i-1] = data[i];
        }
        return decryptedData;
    }

    @Override
    public InputStream cryptedInputStream(InputStream inputStream, SecretKey key) throws IOException {
        PushbackInputStream pushBackStream = new PushbackInputStream(inputStream);
        // PushbackInputStream's default buffer holds one byte, which is exactly the key byte
        // pushed here. The first read returns the key byte, and later reads return the wrapped
        // stream's data.
        pushBackStream.unread(key.getEncoded(), 0, 1);
        return pushBackStream;
    }

    @Override
    public InputStream decryptedInputStream(InputStream cryptedInputStream, SecretKey key) throws IOException, WrongKeyException {
        // read returns -1 at end of stream, so an empty stream is rejected before any key
        // comparison.
        int b = cryptedInputStream.read();  // Read the key byte prefix
        if (b < 0) {
            throw new IOException("Invalid stream");
        }
        byte expectedKey = (byte)b;
        if (expectedKey != key.getEncoded()[0]) {
            throw new WrongKeyException("Wrong key " + expectedKey + ". Expected: " + key.getEncoded()[0] + ".");
        }
        // The same stream object comes back, positioned just after the prefix.
        return cryptedInputStream;  // The key byte has already been consumed
    }

    /**
     * One class serves as both private and public key. getEncoded returns a new two-byte array on
     * each call.
     */
    private static class MockAsymmetricKey implements PrivateKey, PublicKey {

        private static final long serialVersionUID = -4759817019766800009L;
        private final byte key1;
        private final byte key2;

        MockAsymmetricKey(byte key1, byte key2) {
            this.key1 = key1;
            this.key2 = key2;
        }

        @Override
        public String getAlgorithm() {
            return "MockAlgoritm";
        }

        @Override
        public byte[] getEncoded() {
            return new byte[] {key1, key2};
        }

        @Override
        public String getFormat() {
            return "MockFormat";
        }

    }

    private static class MockSecretKey implements SecretKey {

        private static final long serialVersionUID = 5361310315803786230L;
        private final byte key;

        MockSecretKey(byte key) {
            this.key = key;
        }

        @Override
        public String getAlgorithm() {
            return "MockAlgoritm";
        }

        @Override
        public byte[] getEncoded() {
            return new byte[] {key};
        }

        @Override
        public String getFormat() {
            return "MockFormat";
        }

    }

}
