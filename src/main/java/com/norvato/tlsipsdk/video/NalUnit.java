/*
 * Holds one NAL unit in a buffer of SipController2.maxBufferBytes bytes whose first four bytes are
 * preset to 00 00 00 01; length starts at zero and is set by whoever fills the buffer.
 */
package com.norvato.tlsipsdk.video;

import com.norvato.tlsipsdk.session.SipController2;

public class NalUnit {
    public byte[] data;
    public int length;

    public NalUnit() {
        data = new byte[SipController2.maxBufferBytes];
        length = 0;
        // Annex B start code
        data[0] = 0;
        data[1] = 0;
        data[2] = 0;
        data[3] = 1;
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }
}
