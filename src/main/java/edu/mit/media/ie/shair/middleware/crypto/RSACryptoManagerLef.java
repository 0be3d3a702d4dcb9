/*
 * Offers the same key, signature and stream operations, but pads byte arrays itself. RSA and AES
 * run with NoPadding on data that padWithOnes has prefixed with a length byte and a 0xFF fill up
 * to a whole number of blocks. On decryption, unpadWithOnes recovers the length, checks the fill
 * and strips it, and a broken fill is reported as WrongKeyException. The stream methods still use
 * PKCS5 padding with the raw key bytes placed in front of the plaintext and checked when read
 * back. The generators and key factory are static, so all instances share them.
 */
package edu.mit.media.ie.shair.middleware.crypto;

import com.google.inject.Singleton;

import java.io.ByteArrayOutputStream;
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

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A crypto manager to generate and use RSA encryption. Block data is not padded by the cipher; instead it is
 * prefixed with a length byte followed by 0xFF bytes up to the block size.
 */
@Singleton
public class RSACryptoManagerLef implements CryptoManager {



    /**
     * Static, so each construction replaces the generators and random source that every instance
     * uses.
     */
    private static KeyPairGenerator keyGen = null;
    private static SecureRandom rand = null;
    private static KeyGenerator secretKeyGen = null;
    private static KeyFactory keyFactory = null;
    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Creates a new SecureRandom, then looks up the RSA generator (1024 bits), the RSA key factory
     * and the AES generator (128 bits). A missing RSA algorithm logs and returns early.
     */
    public RSACryptoManagerLef() {
        rand = new SecureRandom();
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
        }
        secretKeyGen.init(128 );
    }

    /**
     * Returns the shared random number generator.
     */
    public SecureRandom getRNG(){
        return rand;
    }

    public KeyPair createKeyPair() {
        return keyGen.generateKeyPair();
    }

    public KeyPair createKeyPair(byte[] encodedPublicKey, byte[] encodedPrivateKey) {
        return new KeyPair(createPublicKey(encodedPublicKey), createPrivateKey(encodedPrivateKey));
    }

    public PublicKey createPublicKey(byte[] encoded) {
        PublicKey key;
        try {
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
            key = keyFactory.generatePrivate(new PKCS8EncodedKeySpec(encoded));
        } catch (InvalidKeySpecException e) {
            logger.error("Invalid private key specification: " + e.getMessage());
            key = null;
        }
        return key;
    }

    public SecretKey createSymmetricKey() {
        return secretKeyGen.generateKey();
    }

    public SecretKey createSymmetricKey(byte[] encoded) {
        // Wraps the whole array, the same as passing offset 0 and the full length.
        return new SecretKeySpec(encoded, 0, encoded.length, "AES");
    }

    /**
     * The returned Signature has the data fed in and is still signing; verifySignature finishes it
     * with sign() and then reuses it to verify.
     */
    public Signature createSignature(byte[] data, PrivateKey privateKey) throws NoSuchAlgorithmException, InvalidKeyException, SignatureException {
        Signature instance = Signature.getInstance("SHA1withRSA");
        instance.initSign(privateKey);
        instance.update(data);
        return instance;
    }

    public boolean verifySignature(byte[] data, PublicKey publicKey, Signature signature) throws InvalidKeyException, SignatureException {
        byte[] signatureBytes = signature.sign();
        signature.initVerify(publicKey);
        signature.update(data);
        return signature.verify(signatureBytes);
    }


    public byte[] encryptAsymmetric(byte[] data, java.security.Key key) {
        byte[] cipherData;
        try {
            // Raw RSA needs exactly one modulus-sized block, 128 bytes for 1024-bit keys. Data
            // under 128 bytes pads to one block whose first byte, the length (below 128), is under
            // 0x80, so the block value stays below the modulus. Data of 128 bytes or more pads to
            // 256 or more bytes, throws, and returns null.
            Cipher cipher = Cipher.getInstance("RSA/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            byte[] paddedData = padWithOnes(data,128);
            cipherData = cipher.doFinal(paddedData);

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
            Cipher cipher = Cipher.getInstance("RSA/ECB/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key);
            // An InvalidKeyException from init or from a broken pad becomes WrongKeyException
            // without a message. Other errors return null.
            byte[] paddedData = cipher.doFinal(data);
            plainData = unpadWithOnes(paddedData);

        } catch (InvalidKeyException e) {
            throw new WrongKeyException();
        } catch (Exception e) {
            logger.debug(e.getMessage());
            e.printStackTrace();
            return null;
        }
        return plainData;
    }
    // Pad with 0xFF
    private byte[] padWithOnes(byte[] data, int size) {

        // Example with 20 bytes and size 16: padSize = 16 - 4 = 12, and the output is the byte 20,
        // eleven 0xFF bytes, then the data, 32 bytes in all. Data whose length is already a
        // multiple of size still gets a full block of pad, so padSize is between 1 and size. The
        // length byte keeps only data.length mod 256.
        int padSize =  size - (data.length % size);

        ByteArrayOutputStream padded = new ByteArrayOutputStream();
        padded.write((byte) data.length);

        // NOTE: The header that stores the length is included as part of the pad
        for(int i = 1; i < padSize; i++){
            padded.write((byte) 0xFF);
        }

        padded.write(data,0,data.length);
        // Both sizes used here, 16 and 128, give totals that are multiples of 16.
        assert padded.size() % 16 == 0;
        return padded.toByteArray();

    }

    private byte[] unpadWithOnes(byte[] paddedData) throws InvalidKeyException {
        // The length byte keeps the data length modulo 256; as the pad is at most 256 bytes long,
        // the data length is the largest one below the padded length that matches it.
        int length = paddedData.length - 1 - ((paddedData.length - 1 - (paddedData[0] & 0xFF)) & 0xFF);
        // Example: 16 bytes with first byte 200 give (15 - 200) & 0xFF = 71 and length = -56,
        // which is how a decryption with the wrong key is detected here.
        if(length < 0){
            throw new InvalidKeyException("Invalid pad, the wrong key has been used");
        }
        int padSize = paddedData.length - length;

        byte[] pad = Arrays.copyOfRange(paddedData, 0,  padSize);
        byte[] original = Arrays.copyOfRange(paddedData, padSize, paddedData.length);
        // Starts at 1 because pad[0] is the length byte. Every other pad byte must be exactly
        // 0xFF.
        for( int i = 1; i < padSize; i++){
            if(pad[i]!= (byte) 0xFF){
                throw new InvalidKeyException("The pad does not match, the wrong key has been used");
            }
        }

        return original;
    }
    public byte[] encryptSymmetric(byte[] data, javax.crypto.SecretKey key) {

        byte[] cryptedInfo;
        try {
            // AES with NoPadding accepts only multiples of 16 bytes, which padWithOnes with size
            // 16 guarantees.
            byte[] paddedData = padWithOnes(data, 16);

            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            cryptedInfo = cipher.doFinal(paddedData);
        } catch (Exception e) {
            logger.error("Error while encrypting", e);
            e.printStackTrace();
            return null;
        }
        return cryptedInfo;
    }

    public byte[] decryptSymmetric(byte[] data, SecretKey key) throws WrongKeyException {
        byte[] plainMessage;
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key);

            // Ciphertext that is not a multiple of 16 bytes throws here and returns null instead
            // of WrongKeyException.
            byte[] paddedData = cipher.doFinal(data);
            assert paddedData.length % 16 ==0;
            // A wrong key gives random-looking plaintext, so the length or fill check here usually
            // fails with InvalidKeyException, which becomes WrongKeyException.
            plainMessage = unpadWithOnes(paddedData);

        } catch (InvalidKeyException e) {
            throw new WrongKeyException(e);
        } catch (Exception e) {
            logger.error("Error decrypting symmetric", e);
            e.printStackTrace();
            return null;
        }

        return plainMessage;
    }

    /**
     * For streaming this code will stream the data. It attaches the key onto the stream to be decoded at the other end.
     */
    public InputStream cryptedInputStream(InputStream inputStream, SecretKey key) throws IOException {

        CipherInputStream encryptedStream;
        try {
            // The stream methods rely on the cipher's own PKCS5 padding rather than padWithOnes.
            // The pushback buffer is one key long so that unread() of the whole key fits ahead of
            // the source data.
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");

            cipher.init(Cipher.ENCRYPT_MODE, key);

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

    public InputStream decryptedInputStream(InputStream cryptedInputStream, SecretKey key) throws IOException, WrongKeyException {
        DataInputStream decryptingStream;
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, key);


            InputStream decryptedRaw = new CipherInputStream(cryptedInputStream, cipher);

            decryptingStream = new DataInputStream(decryptedRaw);
            byte[] streamKey = new byte[key.getEncoded().length];
            // Reads and compares the key prefix before returning. A short stream throws
            // EOFException, and a mismatch becomes WrongKeyException.
            decryptingStream.readFully(streamKey);

            if(!Arrays.equals(streamKey, key.getEncoded())) {
                throw new InvalidKeyException("Wrong key detected");
            }
        } catch (InvalidKeyException e1) {
            throw new WrongKeyException(e1);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            logger.debug("Error in cryptedInputStream", e);
            return null;
        }
        return decryptingStream;
    }
}
