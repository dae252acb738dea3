/*
 * Wraps a javax.crypto AES/CBC/PKCS7Padding cipher pair for E2EE payloads. One encrypt and one
 * decrypt Cipher are built lazily from the current key and IV, or rebuilt together by resetKey.
 * Each encrypt or decrypt is a single doFinal, which returns the Cipher to its initialized state,
 * so every payload is processed on its own with the same IV. Failures are only printed and show up
 * as a null result.
 */
package com.norvato.tlsipsdk.a.crypto;

import com.norvato.tlsipsdk.util.Log;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher {
    private static String LOG_TAG = "SipSDK_AesUtil";
    private byte[] key = "PLACEHOLDER_KEY_0123456789ABCDEF".getBytes();
    /**
     * Shared by every cipher this instance creates; resetKey changes the key but not this IV.
     */
    private final byte[] iv = new byte[16];
    {
        Arrays.fill(iv, (byte) 0x00);
    }
    private Cipher encryptCipher = null;
    private Cipher decryptCipher = null;

    private String transformation = "AES/CBC/PKCS7Padding";

    // performance test
    long encryptTimeMillis = 0, encryptCount = 0, decryptTimeMillis = 0, decryptCount = 0;

    private Cipher getEncryptCipher(String transformation) {
        // Compares by reference. encrypt and decrypt pass the field itself, so a cached cipher is
        // reused whenever one exists.
        if (this.transformation == transformation && encryptCipher != null)
            return encryptCipher;

        try {
            IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
            SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");
            encryptCipher = Cipher.getInstance(transformation);
            encryptCipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, ivParameterSpec);
            Log.e(LOG_TAG, "20190306 4");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Stays null if creation failed; the caller's doFinal then throws inside its own try block
        // and the caller returns null.
        return encryptCipher;
    }

    private Cipher getDecryptCipher(String transformation) {
        if (this.transformation == transformation && decryptCipher != null)
            return decryptCipher;

        try {
            Log.e(LOG_TAG, "20190306");
            IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
            SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");
            decryptCipher = Cipher.getInstance(transformation);
            decryptCipher.init(Cipher.DECRYPT_MODE, secretKeySpec, ivParameterSpec);
            Log.e(LOG_TAG, "20190306 2");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return decryptCipher;
    }

    /**
     * Stores the caller's array and rebuilds both ciphers immediately, so the next call uses the
     * new key. AES accepts only 16, 24 or 32-byte keys; any other length makes init throw, and the
     * exception is only printed.
     */
    public void resetKey(byte[] key) {
        try {
            Log.e(LOG_TAG, "Aes resetCipherKey");
            this.key = key;
            IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
            SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");
            encryptCipher = Cipher.getInstance(transformation);
            encryptCipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, ivParameterSpec);
            decryptCipher = Cipher.getInstance(transformation);
            decryptCipher.init(Cipher.DECRYPT_MODE, secretKeySpec, ivParameterSpec);

            Log.e(LOG_TAG, "Aes resetCipherKey Done");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public byte[] encrypt(byte[] data) {
        byte[] encrypted = null;
        try {
            encryptCount++;
            long encryptionStart = java.lang.System.currentTimeMillis();
            encrypted = getEncryptCipher(transformation).doFinal(data);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return encrypted;
    }

    public byte[] decrypt(byte[] data) {
        byte[] decrypted = null;
        try {
            decryptCount++;
            long decryptionStart = System.currentTimeMillis();
            decrypted = getDecryptCipher(transformation).doFinal(data);
            long decryptionTimeMillis = System.currentTimeMillis() - decryptionStart;
            // decryptTimeMillis divided by decryptCount gives the average decrypt time.
            decryptTimeMillis += decryptionTimeMillis;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return decrypted;
    }

    public static void main(String[] args) {
    }
}
