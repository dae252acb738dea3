/*
 * Mutable holder for one SRTP stream's state: the master key and salt, the derived session key,
 * auth key and session salt, and the packet index, key index and rollover counter. Setters store
 * the given array reference without copying or length checks, so later changes to a caller's array
 * show through the getters.
 */
package com.norvato.tlsipsdk.communication.srtp2;

import java.util.Map;

/**
 * support srtp, rfc 3711
 */
public class CryptoContext {
    private Map<Long, byte[]> keyCache;
    private int windowSize;
    private int replayWindow;
    /**
     * Starts at 0, and incrementIndex adds one without touching roc.
     */
    private long index = 0x0L;
    private byte[] masterKey;
    private byte[] masterSalt;
    private byte[] authSalt;
    private int keyIndex = 0x1;
    private byte[] sessionKey;
    private byte[] authKey;
    private byte[] sessionSalt;

    private int keyLength = 0x1;
    private int offset = 0x0;
    private int encKeyBits = 128;
    private int authKeyBits = 160;

    /**
     * The rollover counter: the high bits of the packet index (ROC << 16 | seq).
     */
    private int roc = 0x0;

    public int getRoc() {
        return roc;
    }

    /**
     * Any int is accepted. With ROC 1 and sequence 5, the packet index is 1 << 16 | 5 = 65541.
     */
    public void setRoc(int roc) {
        this.roc = roc;
    }

    public void setIndex(long index) {
        this.index = index;
    }


    public void setMasterKey(byte[] masterKey) {
        this.masterKey = masterKey;
    }

    public long getIndex() {
        return index;
    }

    public void setKeyIndex(int keyIndex) {
        this.keyIndex = keyIndex;
    }

    public void setMasterSalt(byte[] masterSalt) {
        this.masterSalt = masterSalt;
    }

    public void incrementIndex() {
        index++;
    }

    public void setSessionKey(byte[] sessionKey) {
        this.sessionKey = sessionKey;
    }

    public int getKeyIndex() {
        return keyIndex;
    }

    public void setAuthKey(byte[] authKey) {
        this.authKey = authKey;
    }

    public void setSessionSalt(byte[] sessionSalt) {
        this.sessionSalt = sessionSalt;
    }

    /**
     * SrtpKeyDeriver's constructor reads this array's length and requires 16 bytes here, and 14
     * for the master salt.
     */
    public byte[] getMasterKey() {
        return masterKey;
    }

    public byte[] getMasterSalt() {
        return masterSalt;
    }

    public byte[] getSessionKey() {
        return sessionKey;
    }

    public byte[] getAuthKey() {
        return authKey;
    }

    public byte[] getSessionSalt() {
        return sessionSalt;
    }
}
