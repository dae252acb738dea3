/*
 * Implements PCMA (G.711 A-law, static RTP payload type 8) at 8 kHz in 160-sample, 20 ms frames.
 * setSessionAndListener does one of three things with each received payload: passes it to the E2EE
 * handshake handler, drops it, or decrypts it if needed and decodes it into pcmFrame. processFrame
 * plays pcmFrame as shorts, and isComfortNoise inspects it. encodeTo and decodeTo fill arrays
 * supplied by the caller, while encode and decode return new ones.
 */
package com.norvato.tlsipsdk.a.codec;

import com.norvato.tlsipsdk.media.Codec;
import com.norvato.tlsipsdk.media.CodecBase;
import com.norvato.tlsipsdk.communication.E2eeManager;
import com.norvato.tlsipsdk.communication.RtpPacket;
import com.norvato.tlsipsdk.session.SipController2;
import com.norvato.tlsipsdk.util.Log;

import java.util.Arrays;

public class PcmaCodec extends CodecBase implements Codec {
    private static String TAG = "SipSDK_PCMA";
    byte[] encodedFrame;
    short[] pcmFrame;

    public PcmaCodec() {
        setName("PCMA");
        setPayloadType(8);
        setSampleRate(8000);
        setFrameSize(160);
        setFrameDuration(20);
    }

    /**
     * length is not used; the result is out.length.
     */
    public int decodeTo(byte[] in, short[] out, int length) {
        G711.alawDecodeTo(in, out);
        return out.length;
    }

    public int encodeTo(short[] lin, int offset, byte[] encoded, int size) {
        G711.alawEncodeTo(lin, encoded);
        return encoded.length;
    }

    @Override
    public void setSessionAndListener(RtpPacket packet, E2eeManager e2eeMgr) {
        // Uses the payload array as returned, without trimming it to the payload length.
        encodedFrame = packet.getPayload();

        // copyOf pads with zeros, so a payload shorter than 5 bytes is compared without an index
        // error.
        byte[] toCheck = Arrays.copyOf(encodedFrame, 5);
        if (Arrays.equals(e2eeMgr.basePrefix, toCheck)) {
            try {
                e2eeMgr.handleHandshakeMsg(encodedFrame);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return;
        } else {
            long startTime = System.currentTimeMillis();
            // With no handshake seen on a verified SIM and no auth failure, the packet is
            // discarded after showSecurityDialog, and pcmFrame is not updated.
            if (SipController2.simVerified && !e2eeMgr.authFailed && !e2eeMgr.handshakeSeen) {
                e2eeMgr.showSecurityDialog();
                Log.d(TAG,  "E2EE Handshake not Done");
                return;
            }

            if (SipController2.simVerified && !e2eeMgr.authFailed) {
                encodedFrame = e2eeMgr.decrypt(encodedFrame);
            }

            short[] in = decode(encodedFrame);
            pcmFrame = in;
        }
    }

    @Override
    public void processFrame(short[] lin, int offset) {
        // pcmFrame stays set after writing, so repeated calls replay the last decoded frame.
        if (pcmFrame != null){
            if (SipController2.audioPlayer.getSampleRate() != getSampleRate())
                SipController2.audioPlayer.resetSampleRate(getSampleRate());

            SipController2.audioPlayer.writePcmShorts(pcmFrame);
        }
    }

    @Override
    public byte[] encode(short[] lin) {
        return G711.alawEncode(lin);
    }

    @Override
    public short[] decode(byte[] encoded) {
        return G711.alawDecode(encoded);
    }

    /**
     * 判斷是否舒適噪音幀；如果數據中 0xFF 或 0x00 有超過 120 個即判定為舒適噪音幀。
     *
     * @return 尚無幀或為舒適噪音幀時為 true；否則為 false。
     */
    @Override
    public boolean isComfortNoise() {
        short[] tmp = pcmFrame;
        if (tmp == null)
            return true;

        byte[] buffer = G711.toBytes(tmp);
        // For example, 121 bytes of 0x00 or 0xFF in the converted frame return true, and 120
        // return false.
        int minRange = 120;
        int totalFF = 0;
        for (byte b : buffer) {
            if (((byte) 0xFF) == b || ((byte) 0x00) == b) totalFF++;
        }

        return totalFF > minRange;
    }
}
