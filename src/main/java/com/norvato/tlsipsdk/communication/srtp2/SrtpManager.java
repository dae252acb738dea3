/*
 * Process-wide singleton that owns one SrtpWorker for audio and one for video, and forwards each
 * SRTP or SRTCP call to the matching worker, so the two media streams keep separate keys and
 * counters. Callers first pass the master key and salt through initAudioContext or
 * initVideoContext, may set the rollover counter, and then encrypt, decrypt or verify.
 * resetContexts swaps in fresh workers, whereas advanceIndexes keeps the workers and asks each to
 * reset itself. Both streams share the receiverReady flag: either init sets it, and here only
 * setReceiverReady clears it.
 */
package com.norvato.tlsipsdk.communication.srtp2;

import com.norvato.tlsipsdk.communication.srtp.SrtpWorker;
import com.norvato.tlsipsdk.util.Log;

/**
 * SRTP Encrypt/Decrypt
 */
public class SrtpManager {
    private static final String TAG = "SrtpManager";

    private final static SrtpManager INSTANCE = new SrtpManager();

    private boolean receiverReady = false;

    private SrtpWorker audioContext;

    private SrtpWorker videoContext;

    private SrtpManager() {
        // Blocking private constructor
        this.audioContext = new SrtpWorker();
        this.videoContext = new SrtpWorker();
    }

    public static SrtpManager getInstance() {
        return INSTANCE;
    }

    public void setAudioRoc(int audioRoc) {
        audioContext.updateRocState(audioRoc);
    }
    public void setReceiverReady(boolean receiverReady) {
        this.receiverReady = receiverReady;
    }

    public boolean isReceiverReady() {
        return receiverReady;
    }

    /**
     * initial rtp key
     * @param masterKey
     * @param masterSalt
     */
    public void initAudioContext(byte[] masterKey, byte[] masterSalt) {
        Log.e(TAG, "initReceiverAudioSrtpCryptoContext");

        // The flag is set before the worker is initialised, so it reads true even if
        // initRecvContext throws.
        setReceiverReady(true);
        audioContext.initRecvContext(masterKey, masterSalt);
    }

    public byte[] decryptAudioRtcp(byte[] rtcp, int length) {
        return audioContext.encryptRtcpIndexed(rtcp, length);
    }


    public byte[] encryptAudioRtp(byte[] payload, long ssrc, int rocIn) {
        // A null payload fails here with a clear message instead of inside the worker.
        if (payload == null) {
            throw new IllegalArgumentException("The input data is NULL...");
        }
        return audioContext.encryptRtp(payload, ssrc, rocIn);
    }

    public void resetContexts(){
        // The old workers, with their keys and ROC, are dropped, so the init methods must run
        // again before use. receiverReady keeps its value.
        audioContext = new SrtpWorker();
        videoContext = new SrtpWorker();
    }


    public void setVideoRoc(int videoRoc) {
        videoContext.updateRocState(videoRoc);
    }


    public void initVideoContext(byte[] masterKey, byte[] masterSalt) {
        Log.e(TAG, "initReceiverVideoSrtpCryptoContext");

        setReceiverReady(true);
        videoContext.initRecvContext(masterKey, masterSalt);
    }

    public byte[] decryptVideoRtcp(byte[] rtcp, int length) {
        return videoContext.encryptRtcpIndexed(rtcp, length);
    }


    public byte[] encryptVideoRtp(byte[] payload, long ssrc, int rocIn) {
        if (payload == null) {
            throw new IllegalArgumentException("The input data is NULL...");
        }
        return videoContext.encryptRtp(payload, ssrc, rocIn);
    }



    public void advanceIndexes() {
        // Unlike resetContexts, the same worker objects stay in place.
        audioContext.resetContexts();
        videoContext.resetContexts();
    }

    public boolean verifyAudioAuthTag(byte[] dataWithAuthTag, int length) {
        return audioContext.verifyRtcp(dataWithAuthTag, length);
    }

    public byte[] decryptAudioRtp(byte[] dataWithAuthTag, long ssrc, int rocIn) {
        if (dataWithAuthTag == null) {
            throw new IllegalArgumentException("The input data is NULL...");
        }
        // ssrc and rocIn pass through unchanged, and the worker gets the packet with its tag as
        // is.
        return audioContext.decryptSrtp(dataWithAuthTag, ssrc, rocIn);

    }

    public CryptoContext getAudioContext() {
        // Exposes the audio worker's send context, while getAudioRtcpContext returns its receive
        // context.
        return audioContext.getSendContext();
    }

    public boolean verifyVideoAuthTag(byte[] dataWithAuthTag, int length) {
        return videoContext.verifyRtcp(dataWithAuthTag, length);
    }

    public byte[] decryptVideoRtp(byte[] dataWithAuthTag, long ssrc, int rocIn) {
        if (dataWithAuthTag == null) {
            throw new IllegalArgumentException("The input data is NULL...");
        }
        return videoContext.decryptSrtp(dataWithAuthTag, ssrc, rocIn);

    }

    public CryptoContext getVideoContext() {
        return videoContext.getSendContext();
    }


    public CryptoContext getAudioRtcpContext() {
        return audioContext.getRecvContext();
    }

    public CryptoContext getVideoRtcpContext() {
        return videoContext.getRecvContext();
    }
}
