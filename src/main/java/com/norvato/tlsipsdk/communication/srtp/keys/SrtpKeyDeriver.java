package com.norvato.tlsipsdk.communication.srtp.keys;

import com.norvato.tlsipsdk.communication.srtp2.CryptoContext;
import com.norvato.tlsipsdk.communication.srtp.cipher.AesCtrUtil;

import java.util.Arrays;

import javax.crypto.spec.SecretKeySpec;

/**
 * rfc 3711
 * key ID + packet index; 48bits; AES CRT
 * 0x00 RTP encryption key;
 * 0x01 RTP authentication key;
 * 0x02 RTP salt key;
 * 0x03 RTCP encryption key;
 * 0x04 RTCP authentication key;
 * 0x05 RTCP salt key;
 */
public class SrtpKeyDeriver {

    private CryptoContext context;

    public SrtpKeyDeriver(CryptoContext context) {
        // The key must be 16 bytes and the salt 14. A null key or salt throws from .length before
        // this check.
        if (context.getMasterKey().length != 16 || context.getMasterSalt().length != 14) {
            throw new NullPointerException("Invalid master key or master salt...");
        }
        this.context = context;
    }

    /**
     * (label << 48 | index / rate) XOR salt, followed by 16 zero bits. SDES's key derivation rate
     * is 0, and RFC 3711 (4.3.1) takes index / 0 as 0: only the label is mixed in.
     * @param salt
     * @param keyId
     * @param index
     * @return
     */
    private byte[] computeIv(byte[] salt, long keyId, long index) {
        byte[] iv = new byte[16];

        // Puts the label in bits 48-55. For label 0x02, i = 7 shifts by 48, so iv[7] = 0x02 XOR
        // salt[7].
        keyId = keyId << 48;
        System.arraycopy(salt, 0, iv, 0, 7);
        for (int i = 7; i < 14; i++) {
            iv[i] = (byte) (((keyId >> ((13 - i) * 8)) & 0xFF) ^ salt[i]);
        }
        iv[14] = 0x00;
        iv[15] = 0x00;

        return iv;
    }

    @Deprecated
    public void deriveKeyInto(byte[] key, byte[] masterKey, byte[] masterSalt, long keyId, long index) {
        byte[] iv = computeIv(masterSalt, 0x0, index);
        AesCtrUtil.encryptBlock(new byte[16], key, new SecretKeySpec(masterKey, "AES"), iv);
    }

    /**
     * Output length follows the label: 16, 20 or 14 bytes. Returns null if AesCtrUtil.encrypt
     * fails.
     */
    public byte[] deriveKey(long keyId, long index) {
        byte[] key = null;
        byte[] iv = computeIv(context.getMasterSalt(), keyId, index);
        // labels outside 0x00 ~ 0x05 fall through to the default branch
        switch (keyId >= 0x00 && keyId <= 0x05 ? (int) keyId : -1) {
            case 0x00:
                key = new byte[16]; // RTP encryption key
                break;
            case 0x01:
                key = new byte[20];   // RTP authentication key
                break;
            case 0x02:
                key = new byte[14]; // RTP salt key
                break;
            case 0x03:
                key = new byte[16]; // RTCP encryption key
                break;
            case 0x04:
                key = new byte[20];   // RTCP authentication key
                break;
            case 0x05:
                key = new byte[14]; // RTCP salt key
                break;
            default:
                throw new IllegalArgumentException("Invalid label. Label MUST in 0x00 ~ 0x05.");
        }
        // Encrypting zeros in CTR mode yields the raw keystream, so the derived key is the first
        // key.length keystream bytes.
        Arrays.fill(key, (byte)0x0);
        return AesCtrUtil.encrypt(key, new SecretKeySpec(context.getMasterKey(), "AES"), iv);

    }
}
