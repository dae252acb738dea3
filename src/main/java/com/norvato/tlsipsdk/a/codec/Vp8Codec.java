/*
 * Describes the VP8 codec, enabled by default, with a fixed payload type and sample rate.
 */
package com.norvato.tlsipsdk.a.codec;

import com.norvato.tlsipsdk.media.Codec;
import com.norvato.tlsipsdk.media.CodecBase;

public class Vp8Codec extends CodecBase implements Codec {
    public Vp8Codec() {
        setName("VP8");
        // 120 falls in the dynamic payload-type range, 96 to 127.
        setPayloadType(120);
        setEnabled(true);
        // 90000 is the standard 90 kHz clock rate for video timestamps.
        setSampleRate(90000);
    }
}
