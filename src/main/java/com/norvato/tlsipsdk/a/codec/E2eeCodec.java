/*
 * Describes an audio codec registered as E2EE with payload type 108 and 8 kHz, 160-sample, 20 ms
 * frames. Every encode and decode path hands off to G711 A-law conversion, the same calls
 * PcmaCodec makes. 160 samples is 8000 samples per second times 0.02 s.
 */
package com.norvato.tlsipsdk.a.codec;

import com.norvato.tlsipsdk.media.Codec;
import com.norvato.tlsipsdk.media.CodecBase;

/**
 * 加密編解碼。
 */
public class E2eeCodec extends CodecBase implements Codec {
    public E2eeCodec(){
        setName("E2EE");
        setPayloadType(108);
        setSampleRate(8000);
        setFrameSize(160);
        setFrameDuration(20);
    }

    /**
     * length is not used; the return value is out.length, not a count taken from in.
     */
    public int decodeTo(byte[] in, short[] out, int length) {
        G711.alawDecodeTo(in, out);
        return out.length;
    }

    /**
     * offset and size are not used; the return value is encoded.length.
     */
    public int encodeTo(short[] lin, int offset, byte[] encoded, int size) {
        G711.alawEncodeTo(lin, encoded);
        return encoded.length;
    }

    @Override
    public byte[] encode(short[] lin) {
        return G711.alawEncode(lin);
    }

    @Override
    public short[] decode(byte[] encoded) {
        return G711.alawDecode(encoded);
    }
}
