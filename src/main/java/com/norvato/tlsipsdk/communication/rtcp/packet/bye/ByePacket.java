/*
 * Builds an 8-byte RTCP BYE holding the header word and one SSRC. setHeader must be called before
 * encode, because encode reads the header fields and stores the length into it.
 */
package com.norvato.tlsipsdk.communication.rtcp.packet.bye;

import com.norvato.tlsipsdk.communication.rtcp.packet.RtcpHeader;
import com.norvato.tlsipsdk.communication.rtcp.packet.RtcpPacket;

import java.nio.ByteBuffer;

public class ByePacket extends RtcpPacket {
    @Override
    public void encode() {
        int buf_size = 8;
        buffer = ByteBuffer.allocate(buf_size);
        // The length field counts 32-bit words minus one: 8 / 4 - 1 = 1.
        header.setLength(buf_size / 4 - 1);
        byte[] headerData = new byte[4];
        // Version 2 shifted left 6 gives 0x80, padding sits in bit 5, and count in the low bits; a
        // count of 1 yields 0x81.
        headerData[0] = (byte) ((byte) header.getVersion() << 6 | (byte) header.getPadding() << 5 | (byte) header.getCount());
        headerData[1] = (byte) header.getPacketType();
        headerData[2] = (byte) ((header.getLength() >> 8) & 0xFF);
        headerData[3] = (byte) ((header.getLength()) & 0xFF);
        buffer.put(headerData);
        buffer.putInt((int) header.getSsrc());
    }

    @Override
    protected void decode() {

    }


    @Override
    public void setHeader(int count, long ssrc) {
        // 203 = RTCP BYE
        header = new RtcpHeader.RtcpHeaderBuilder().withCount(count).withPacketType(203).withSsrc(ssrc).build();
    }
}
