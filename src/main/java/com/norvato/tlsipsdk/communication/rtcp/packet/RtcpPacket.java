/*
 * Base for RTCP packets: subclasses build the header in setHeader, then encode() fills buffer for
 * getBytes2, while decode() parses a buffer passed through setBuffer.
 */
package com.norvato.tlsipsdk.communication.rtcp.packet;

import java.io.Serializable;
import java.nio.ByteBuffer;

public abstract class RtcpPacket implements Serializable {
    protected RtcpHeader header;

    protected abstract void encode();

    public void setBuffer(ByteBuffer b) { this.buffer = b; }

    protected abstract void decode();

    protected ByteBuffer buffer;

    public byte[] getBytes2() {
        return buffer.array();
    }

    protected abstract void setHeader(int count, long ssrc);
    public RtcpHeader getHeader() { return header; }
}
