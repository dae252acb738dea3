/*
 * Shared singleton that builds SRTP counter-mode IVs from a session salt, SSRC and packet index,
 * and applies AES-CTR with a new Cipher on each call. A caller builds the IV with buildCtrIv and
 * then passes it to encrypt or decrypt. Since CTR is an XOR with keystream, both methods give the
 * same output for equal inputs. Failures inside the JCE are printed and yield null.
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
import javax.crypto.spec.IvParameterSpec;

public class AesEngine {

    private static final String TAG = "SrtpAesCtrCipher";
    private static final String CIPHER_TRANSFORMATION = "AES/CTR/NoPadding";

    private final static AesEngine INSTANCE = new AesEngine();

    private AesEngine() {
        // Blocking private constructor
    }

    public static AesEngine getInstance() {
        return INSTANCE;
    }


    /**
     * rfc 3711
     * @param salt
     * @param ssrc
     * @param index
     * @return
     */
    public synchronized byte[] buildCtrIv(byte[] salt, long ssrc, long index) {
        // The salt must hold at least 14 bytes, or indexing throws ArrayIndexOutOfBoundsException.
        // The method touches only locals, and synchronized just serialises callers on the shared
        // instance.
        byte iv[] = new byte[16];

        iv[0] = salt[0];
        iv[1] = salt[1];
        iv[2] = salt[2];
        iv[3] = salt[3];
        // The SSRC's four low bytes, big-endian, are XORed into salt bytes 4 to 7. For example,
        // ssrc 0x11223344 gives iv[4] = 0x11 ^ salt[4] through iv[7] = 0x44 ^ salt[7].
        iv[4] = (byte) (((ssrc >> 24) & 0xFF) ^ salt[4]);
        iv[5] = (byte) (((ssrc >> 16) & 0xFF) ^ salt[5]);
        iv[6] = (byte) (((ssrc >> 8) & 0xFF) ^ salt[6]);
        iv[7] = (byte) ((ssrc & 0xFF) ^ salt[7]);
        iv[8] = salt[8];
        iv[9] = salt[9];
        // Only the low 32 bits of index are mixed in, at bytes 10 to 13, while bytes 8 and 9 keep
        // the salt unchanged. Index 0x00010005 (ROC 1, sequence 5) XORs 00 01 00 05 into
        // salt[10..13].
        iv[10] = (byte) (((index >> 24) & 0xFF) ^ salt[10]);
        iv[11] = (byte) (((index >> 16) & 0xFF) ^ salt[11]);
        iv[12] = (byte) (((index >> 8) & 0xFF) ^ salt[12]);
        iv[13] = (byte) ((int) (index & 0xFF) ^ salt[13]);

        // Double 0 bytes.
        iv[14] = 0x00;
        // These low bytes act as the block counter: the CTR Cipher increments the IV once per
        // 16-byte block, so a 40-byte payload uses counters 0, 1 and 2.
        iv[15] = 0x00;

        return iv;
    }


    /**
     * Encrypt / Decrypt (XOR) data buf with IV.
     *
     * @param data
     * @param key
     * @param iv
     * @return
     */
    public byte[] encrypt(byte[] data, SecretKey key, byte[] iv) {
        try {
            Cipher aesCipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
            aesCipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
            byte[] result = aesCipher.doFinal(data);

            return result;

        } catch (NoSuchAlgorithmException | NoSuchPaddingException | BadPaddingException | IllegalBlockSizeException | InvalidAlgorithmParameterException | InvalidKeyException e) {
            e.printStackTrace();
        }
        return null;
    }

    public byte[] decrypt(byte[] data, SecretKey key, byte[] iv) {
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
