/*
 * Static helpers that run AES in counter mode without padding, using a caller-supplied key and
 * 16-byte IV. Each call builds and initialises its own Cipher, so calls share no state and can run
 * in any order. Because CTR mode XORs data with a keystream, encrypt and decrypt yield the same
 * bytes for the same key and IV. JCE exceptions are printed, and encrypt and decrypt then return
 * null.
 */
package com.norvato.tlsipsdk.communication.srtp.cipher;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;

public class AesCtrUtil {

    private static final String TAG = "AesCryptoUtil";
    private static final String CIPHER_TRANSFORMATION = "AES/CTR/NoPadding";


    /**
     * Encrypt 1 block of data to sourceBuf to targetBuf.
     *
     * @param sourceBuf source data to be encrypted.
     * @param targetBuf mutated after encryption.
     * @param key       128bit AES key.
     * @param iv        128bit IV.
     */
    @Deprecated
    public static void encryptBlock(byte[] sourceBuf, byte[] targetBuf, SecretKey key, byte[] iv) {
        try {
            Cipher aesCipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
            aesCipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
            // Processes exactly 16 bytes from offset 0 of each buffer. A shorter sourceBuf makes
            // Cipher.update throw IllegalArgumentException, which is not caught here, while a
            // shorter targetBuf raises the caught ShortBufferException. With an all-zero 16-byte
            // source, as deriveKeyInto passes, targetBuf receives the bare keystream block for
            // this key and IV.
            aesCipher.update(sourceBuf, 0, 16, targetBuf, 0);   //TODO: Should be 14?

        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidAlgorithmParameterException | InvalidKeyException | ShortBufferException e) {
            e.printStackTrace();
        }
    }


    /**
     * Encrypt / Decrypt (XOR) data buf with IV.
     *
     * @param data
     * @param key
     * @param iv
     * @return
     */
    public static byte[] encrypt(byte[] data, SecretKey key, byte[] iv) {
        try {
            Cipher aesCipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
            aesCipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
            // Output length equals input length, so 160 bytes in gives 160 bytes out, and an empty
            // array gives an empty result.
            byte[] result = aesCipher.doFinal(data);

            return result;

        } catch (NoSuchAlgorithmException | NoSuchPaddingException | BadPaddingException | IllegalBlockSizeException | InvalidAlgorithmParameterException | InvalidKeyException e) {
            e.printStackTrace();
        }
        // Reached only after a caught exception, so callers must handle a null result.
        return null;
    }

    public static byte[] decrypt(byte[] data, SecretKey key, byte[] iv) {
        try {
            IvParameterSpec ivSpec = new IvParameterSpec(iv);
            Cipher aesCipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
            aesCipher.init(Cipher.DECRYPT_MODE, key, ivSpec);
            byte[] result = aesCipher.doFinal(data);

            return result;
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | BadPaddingException | IllegalBlockSizeException | InvalidAlgorithmParameterException | InvalidKeyException e) {
            e.printStackTrace();
        }
        return null;
    }


}
