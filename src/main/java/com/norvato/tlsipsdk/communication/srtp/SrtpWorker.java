package com.norvato.tlsipsdk.communication.srtp;

import com.norvato.tlsipsdk.communication.srtp2.CryptoContext;
import com.norvato.tlsipsdk.communication.srtp.hmac.SrtpCipher;
import com.norvato.tlsipsdk.communication.srtp.cipher.AesEngine;
import com.norvato.tlsipsdk.communication.srtp.keys.KeyGenerator2;
import com.norvato.tlsipsdk.communication.srtp.keys.SrtpKeyDeriver;

import javax.crypto.spec.SecretKeySpec;

/**
 * Holds a send context with a locally generated master key and salt, and a receive context that is
 * only usable after initRecvContext. Each packet's session keys are derived from a packet index
 * built from the rollover count and the sequence number.
 */
public class SrtpWorker {
    private static final String TAG = "SrtpWorker";

    // encrypt
    private CryptoContext sendContext;
    private SrtpKeyDeriver sendKeys;

    // decrypt
    private CryptoContext recvContext;
    private SrtpKeyDeriver recvKeys;



    public SrtpWorker() {
        sendContext = new CryptoContext();
        recvContext = new CryptoContext();
        initKeys();
    }

    private synchronized long packIndex(long roc, int sequenceNum) {
        // Index = ROC << 16 | seq. For example, roc 2 and seq 5 give 0x20005 (131077). seq must
        // stay within 0..0xFFFF, or its high bits merge into the ROC part.
        return (long)((roc << 16) | sequenceNum); // ROC || SEQ
    }

    private synchronized long estimateIndex(int seq) {
        return (long)((guessRoc(seq) << 16) + seq);
    }

    /**
     * Picks the rollover count for an incoming seq from the last accepted receive seq, using a
     * half-range (0x8000) window. With stored seq 100, an incoming 65500 differs by 65400, which
     * is more than 0x8000, so it is taken as a late packet and gets roc - 1. With stored seq
     * 65000, an incoming 10 is below 65000 - 32768 = 32232, so it gets roc + 1.
     */
    private synchronized long guessRoc(int seq) {
        long guessRoc = 0;
        if (this.getRecvContext().getIndex() < 0x8000) {
            // Check if seq is more than 32768 less than current seq.
            guessRoc = (seq - this.getRecvContext().getIndex()) > 0x8000 ?
                    this.getRecvContext().getRoc() - 1 : this.getRecvContext().getRoc();
        } else {
            // Check if seq is more than 32768 more than current seq.
            guessRoc = (this.getRecvContext().getIndex() - 0x8000) > seq ?
                    this.getRecvContext().getRoc() + 1 : this.getRecvContext().getRoc();
        }
        return guessRoc;
    }


    /**
     * The master key and salt come from random strings of 16 and 14 characters. Their byte lengths
     * follow String.getBytes with the default charset.
     */
    private void initKeys() {
        // Generate Master Key.
        String masterKey = KeyGenerator2.randomString(16);
        this.sendContext.setMasterKey(masterKey.getBytes());

        // Generate Master Salt.
        String masterSalt = KeyGenerator2.randomString(14);
        this.sendContext.setMasterSalt(masterSalt.getBytes());

        // Init key deriver.
        this.sendKeys = new SrtpKeyDeriver(this.sendContext);
    }

    public CryptoContext getSendContext() {
        return this.sendContext;
    }

    /**
     * seq is raised, once the ROC is above 0 only for a packet of the current cycle, before
     * guessRoc runs for the ROC update, so a late packet from the previous cycle never moves the
     * stored seq, and a larger seq in the same cycle never bumps the ROC. A
     * wrap is seen only when the new seq is numerically smaller. For example, stored 65000 and
     * incoming 10 give roc + 1, and the stored seq becomes 10.
     */
    public synchronized void updateRocState(int seq) {
        if (seq > this.getRecvContext().getIndex()
                && (this.getRecvContext().getRoc() == 0 || guessRoc(seq) == this.getRecvContext().getRoc())) {
            this.getRecvContext().setIndex(seq);
        }

        long guessRoc = guessRoc(seq);
        if (guessRoc > this.getRecvContext().getRoc()) {
            this.getRecvContext().setRoc((int) guessRoc); // Update rollover count.
            this.getRecvContext().setIndex(seq); // Update sequence number.
        }
    }

    /**
     * Replaces the whole receive context, so any receive ROC or seq state from before is dropped.
     */
    public void initRecvContext(byte[] masterKey, byte[] masterSalt) {
        this.recvContext = new CryptoContext();
        this.recvContext.setMasterKey(masterKey); // Update Master Key.
        this.recvContext.setMasterSalt(masterSalt); // Update Master Salt.

        // Init key deriver.
        this.recvKeys = new SrtpKeyDeriver(this.recvContext);
    }

    public byte[] encryptRtcp(byte[] input, int sequenceNum) {
        return SrtpCipher.computeAuthTag(input, sendKeys.deriveKey(4L, sequenceNum), 0L);
    }

    public synchronized byte[] encryptRtp(byte[] input, long ssrc, int sequenceNum) {
        if (input == null) {
            throw new IllegalArgumentException("The input data is NULL...");
        }

        // Compute packet index.
        long index = (long)this.packIndex(this.sendContext.getRoc(), sequenceNum);

        // Update encrypt keys.
        this.sendContext.setSessionKey(sendKeys.deriveKey(0L, index));
        this.sendContext.setSessionSalt(sendKeys.deriveKey(2L, index));

        // AES encrypt.
        byte[] ctrIv = AesEngine.getInstance().buildCtrIv(this.sendContext.getSessionSalt(), ssrc, index);
        SecretKeySpec sessionKey = new SecretKeySpec(this.sendContext.getSessionKey(), "AES");

        return AesEngine.getInstance().encrypt(input, sessionKey, ctrIv);
    }

    public CryptoContext getRecvContext() {
        return this.recvContext;
    }

    public synchronized byte[] encryptRtcpIndexed(byte[] input, int sequenceNum) {
        // Compute packet index.
        long index = (long)this.packIndex(this.sendContext.getRoc(), sequenceNum);

        // Update encrypt keys.
        this.sendContext.setAuthKey(sendKeys.deriveKey(1L, index));

        // Authentication.
        byte[] tag = SrtpCipher.computeAuthTag(input, this.sendContext.getAuthKey(),
                this.sendContext.getRoc());

        // Increase ROC after sequence cycle, once the packet's tag is made.
        if (sequenceNum == 0xFFFF) {
            this.sendContext.setRoc(this.sendContext.getRoc() + 1);
        }
        return tag;
    }

    public byte[] decryptRtp(byte[] input, long ssrc, int sequenceNum) {
        if (input == null) {
            throw new IllegalArgumentException("The input data is NULL...");
        }

        // The peer's session keys, from the receive context at the packet's index.
        long index = estimateIndex(sequenceNum);
        AesEngine engine = AesEngine.getInstance();
        byte[] ctrIv = engine.buildCtrIv(this.recvKeys.deriveKey(2L, index),
                ssrc, index);

        // AES decrypt.
        SecretKeySpec sessionKey = new SecretKeySpec(this.recvKeys.deriveKey(0L,
                index), "AES");

        return AesEngine.getInstance().encrypt(input, sessionKey, ctrIv);
    }

    /**
     * Clears sequence and rollover state only. Master keys and derivers are kept.
     */
    public void resetContexts() {
        this.sendContext.setIndex(0);
        this.sendContext.setRoc(0);
        this.recvContext.setIndex(0);
        this.recvContext.setRoc(0);
    }

    /**
     * recvKeys exists only after initRecvContext has run.
     */
    public synchronized boolean verifyRtcp(byte[] input, int sequenceNum) {
        // Compute packet index.
        long index = (long)estimateIndex(sequenceNum);

        // Update decrypt keys.
        this.recvContext.setAuthKey(recvKeys.deriveKey(1L, index));

        // Verify authentication.
        return SrtpCipher.verifyAuthTag(input, this.recvContext.getAuthKey(),
                this.recvContext.getRoc());
    }

    public synchronized byte[] decryptSrtp(byte[] input, long ssrc, int sequenceNum) {
        if (input == null) {
            throw new IllegalArgumentException("The input data is NULL...");
        }

        // Compute packet index.
        long index = (long)estimateIndex(sequenceNum);

        // Update decrypt keys.
        this.recvContext.setSessionKey(recvKeys.deriveKey(0L, index));
        this.recvContext.setSessionSalt(recvKeys.deriveKey(2L, index));

        // AES decrypt.
        byte[] ctrIv = AesEngine.getInstance().buildCtrIv(this.recvContext.getSessionSalt(), ssrc, index);
        SecretKeySpec sessionKey = new SecretKeySpec(this.recvContext.getSessionKey(), "AES");

        // Decrypt the RTP payload only.
        // Last 10 bytes is authentication tag.
        if (input.length < 10) {
            throw new IllegalArgumentException("The input data is too short...");
        }
        byte[] payload = new byte[input.length - 10];
        System.arraycopy(input, 0, payload, 0, payload.length);

        return AesEngine.getInstance().decrypt(payload, sessionKey, ctrIv);
    }

}
