/*
 * Declares iLBC descriptor values only (name, payload type 97, 8 kHz, frame size 480, 30 ms) and
 * overrides no coding methods.
 */
package com.norvato.tlsipsdk.a.codec;

import com.norvato.tlsipsdk.media.Codec;
import com.norvato.tlsipsdk.media.CodecBase;

public class IlbcCodec extends CodecBase implements Codec {
    public IlbcCodec() {
        setName("ILBC");
        setPayloadType(97);
        setSampleRate(8000);
        setFrameSize(480);
        setFrameDuration(30);
    }
}
