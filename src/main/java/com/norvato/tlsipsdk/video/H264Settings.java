/*
 * Describes the H264 video codec: payload type 104, enabled from the start, with a 90000 Hz sample
 * rate.
 */
package com.norvato.tlsipsdk.video;

import com.norvato.tlsipsdk.media.Codec;
import com.norvato.tlsipsdk.media.CodecBase;

public class H264Settings extends CodecBase implements Codec {

    public H264Settings() {
        setName("H264");
        setPayloadType(104);
        setEnabled(true);
        setSampleRate(90000);
    }
}
