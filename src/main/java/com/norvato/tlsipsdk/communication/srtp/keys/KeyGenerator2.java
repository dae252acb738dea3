/*
 * Static helpers that produce random material: a string drawn from SecureRandom, a 128-bit AES key
 * from the JCE KeyGenerator, and the first 14 bytes of such a key. The key helpers print a
 * missing-algorithm error and return null.
 */
package com.norvato.tlsipsdk.communication.srtp.keys;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

public class KeyGenerator2 {

    private static final String TAG = "AesCryptoUtil";
    private static final String ALGORITHM = "AES";
    private static final int KEY_BITS = 128;


    public static String randomString(int n) {
        SecureRandom random = new SecureRandom();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            // nextInt(128) yields 0 to 127, so the characters can include control codes. An n of
            // zero or less gives an empty string.
            sb.append((char) random.nextInt(128));
        }
        return sb.toString();
    }

    @Deprecated
    public static SecretKey generateKey() {
        try {
            KeyGenerator keyGen = KeyGenerator.getInstance(ALGORITHM);
            keyGen.init(KEY_BITS);  //IMPORTANT
            return keyGen.generateKey();    //Default 128 bits.

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Deprecated
    public static byte[] generateKeyBytes() {
        try {
            KeyGenerator keyGen = KeyGenerator.getInstance(ALGORITHM);
            keyGen.init(KEY_BITS);  //IMPORTANT
            SecretKey key = keyGen.generateKey();    //Default 128 bits.

            // A 128-bit AES key encodes to 16 bytes, and keeping 14 matches the master salt length
            // that SrtpKeyDeriver's constructor demands.
            byte[] keyBuf = Arrays.copyOfRange(key.getEncoded(), 0, 14);    //128bits / 8 = 16 bytes, use 14
            return keyBuf;

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return null;
    }
}
