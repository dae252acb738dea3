/*
 * Computes and checks 80-bit HMAC-SHA1 authentication tags. The MAC runs over the given bytes
 * followed by a 32-bit big-endian index, and the 20-byte result is cut to its first 10 bytes.
 * verifyAuthTag treats the last 10 bytes of a packet as the tag and recomputes it over the rest.
 * The static Mac is replaced and re-keyed on every computeAuthTag call, and that method is
 * synchronized on the class so calls do not interleave on it.
 */
package com.norvato.tlsipsdk.communication.srtp.hmac;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Hash-based Message Authentication Code using SHA1 Util
 */
public class SrtpCipher {

    private static final String TAG = "HmacSha1Util";
    private static final String ALGORITHM = "HmacSHA1";
    private static Mac mac;


    public static synchronized byte[] computeAuthTag(byte[] rtpPayload, byte[] authKey, long index) {
        try {
            SecretKeySpec signingKey = new SecretKeySpec(authKey, ALGORITHM);
            mac = Mac.getInstance(ALGORITHM);
            mac.init(signingKey);

            byte[] inputBuf = new byte[rtpPayload.length+4];
            System.arraycopy(rtpPayload, 0, inputBuf, 0, rtpPayload.length);
            // The (byte) casts keep only the low 32 bits of index, so index 0x102 appends 00 00 01
            // 02.
            inputBuf[rtpPayload.length] = (byte)(index>>24);
            inputBuf[rtpPayload.length + 1] = (byte)(index>>16);
            inputBuf[rtpPayload.length + 2] = (byte)(index>>8);
            inputBuf[rtpPayload.length + 3] = (byte)index;

            byte[] rawHmac = mac.doFinal(inputBuf);
            byte[] result = Arrays.copyOfRange(rawHmac, 0, 10);

            return result;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        }
        return null;
    }


    public static boolean verifyAuthTag(byte[] packet, byte[] authKey, long index) {
        if (packet.length < 10) {
            throw new IllegalArgumentException("Wrong packet length.");
        }

        byte[] pl = new byte[packet.length - 10];
        System.arraycopy(packet, 0, pl, 0, packet.length - 10);
        // If computeAuthTag returns null, Arrays.equals against the 10-byte tag is false, so a
        // failure reads as a mismatch. A packet of exactly 10 bytes is checked over the index
        // alone.
        byte[] tag1 = computeAuthTag(pl, authKey, index);
        byte[] tag2 = new byte[10];
        System.arraycopy(packet, packet.length - 10, tag2, 0, 10);

        return Arrays.equals(tag1, tag2);
    }
}
