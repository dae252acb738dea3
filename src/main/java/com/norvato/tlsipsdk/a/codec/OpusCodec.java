/*
 * Handles OPUS audio at 48 kHz in 20 ms frames. Each received RTP payload is checked for an E2EE
 * handshake prefix, decrypted through E2eeManager when E2EE is active, and decoded into pcmFrame
 * by a lazily opened Opus instance. processFrame and isComfortNoise both read pcmFrame, so they
 * have a frame to work with only after setSessionAndListener has run. encode reuses the same Opus
 * instance for outgoing audio.
 */
package com.norvato.tlsipsdk.a.codec;

import com.galvonex.codecs.Opus;
import com.norvato.tlsipsdk.media.Codec;
import com.norvato.tlsipsdk.media.CodecBase;
import com.norvato.tlsipsdk.communication.E2eeManager;
import com.norvato.tlsipsdk.communication.RtpPacket;
import com.norvato.tlsipsdk.session.SipController2;
import com.norvato.tlsipsdk.util.Log;

import java.util.Arrays;

/**
 * 提供 OPUS 編碼和解碼。
 */
public class OpusCodec extends CodecBase implements Codec {
    private String TAG = "SipSDK_audio_OPUS";
    Opus opus = null;
    int bitrate = 0;
    byte[] rawPayload;
    short[] pcmFrame;

    public OpusCodec() {
        setName("OPUS");
        setPayloadType(111);
        // This runs the overridden setSampleRate below, so the frame size is already (48000 /
        // 8000) * 160 = 960 when the constructor logs it.
        setSampleRate(48000);
        setFrameDuration(20);
        Log.i(TAG, " OPUS getFrameSize2(): " + getFrameSize2());
    }

    /**
     * Opens the codec once, so the sample rate and frame size read here stay fixed for its life.
     * setSampleRate calls made after the first encode or decode do not reach it.
     */
    private void initOpus() {
        //SampleRate, Application, FrameSize, Bitrate, VbrEnabled, VbrConstrainedEnabled, dtxEnabled
        if (opus == null){
            Log.d(TAG, "init opus");
            opus = Opus.instance();
            opus.Open(getSampleRate(), 2049,
                    getFrameSize2(), bitrate,
                    false, false, false);
        }
    }

    @Override
    public void setSessionAndListener(RtpPacket packet, E2eeManager e2eeMgr) {
        // Copies exactly getPayloadLength bytes, so the prefix check, decryption and decoding
        // never see bytes past the payload.
        rawPayload = new byte[packet.getPayloadLength()];
        System.arraycopy(packet.getPayload(), 0, rawPayload, 0, packet.getPayloadLength());

        byte[] toCheck = Arrays.copyOf(rawPayload, 5);
        if (Arrays.equals(e2eeMgr.basePrefix, toCheck)) {
            try {
                e2eeMgr.handleHandshakeMsg(rawPayload);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Handshake packets carry no audio, so pcmFrame keeps its previous frame.
            return;
        } else {
            long startTime = System.currentTimeMillis();
            // While no handshake has been seen on a verified SIM without an auth failure, the
            // packet is dropped after showSecurityDialog.
            if (SipController2.simVerified && !e2eeMgr.authFailed && !e2eeMgr.handshakeSeen) {
                e2eeMgr.showSecurityDialog();
                Log.d(TAG,  "E2EE Handshake not Done");
                return;
            }

            if (SipController2.simVerified && !e2eeMgr.authFailed) {
                rawPayload = e2eeMgr.decrypt(rawPayload);
            }

            short[] wavPayload = decode(rawPayload);
            pcmFrame = wavPayload;
        }
    }

    @Override
    public void processFrame(short[] lin, int offset) {
        // pcmFrame is not cleared after writing, so each call replays the latest decoded frame
        // until a new packet replaces it; lin and offset are not used.
        if (pcmFrame != null) {
            short[] tmp = pcmFrame;
            byte[] buffer = G711.toBytes(tmp); //short to byte

            // Resets the player when another codec left it at a different rate, for example 8000
            // after PCMA against 48000 here.
            if (SipController2.audioPlayer.getSampleRate() != getSampleRate())
                SipController2.audioPlayer.resetSampleRate(getSampleRate());
            SipController2.audioPlayer.writePcmBytes(buffer);
        }
    }

    /**
     * 將 PCM 數據編碼為 OPUS 格式。
     *
     * @param lin 原始數據。
     * @return 編碼後數據。
     */
    @Override
    public byte[] encode(short[] lin) {
        initOpus();
        return this.opus.Encode(lin);
    }

    /**
     * 將 OPUS 編碼數據解碼為 PCM 數據。
     *
     * @param opus 編碼數據。
     * @return 原始數據。
     */
    @Override
    public short[] decode(byte[] opus) {
        initOpus();
        return this.opus.Decode(opus, getFrameSize2());
    }

    @Override
    public void setSampleRate(int sampleRate){
        super.setSampleRate(sampleRate);
        // Integer division gives the samples per frame: 48000 gives 6 * 160 = 960, 16000 gives
        // 320, and any rate below 8000 gives 0.
        setFrameSize(((int) (sampleRate / 8000)) * 160);
        Log.i(TAG,  " OPUS setSampleRate:getFrameSize2(): " + getFrameSize2());
    }

    /**
     * 判斷是否舒適噪音幀；如果數據中 0xFF 或 0x00 有超過 960 個即判定為舒適噪音幀。
     *
     * @return 尚無幀或為舒適噪音幀時為 true；否則為 false。
     */
    @Override
    public boolean isComfortNoise() {
        short[] tmp = pcmFrame;
        if (tmp == null)
            return true;

        byte[] buffer = G711.toBytes(tmp);
        // Counts bytes equal to 0x00 or 0xFF in the byte form of the last frame; 961 such bytes
        // return true and 960 return false.
        int minRange = 960;
        int totalFF = 0;
        for (byte b : buffer) {
            if (((byte) 0xFF) == b || ((byte) 0x00) == b) totalFF++;
        }

        return totalFF > minRange;
    }
}
