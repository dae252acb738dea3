/*
 * Builds an RTCP source-description packet (type 202) that carries one CNAME item. setHeader and
 * setCname must both run before encode, which dereferences both without checks. encode sizes the
 * inherited buffer from the name length, then writes the header, the SSRC, the item and zero
 * padding up to a 32-bit boundary.
 */
package com.norvato.tlsipsdk.communication.rtcp.packet.sdes;

import com.norvato.tlsipsdk.communication.rtcp.packet.RtcpPacket;
import com.norvato.tlsipsdk.communication.rtcp.packet.RtcpHeader;
import com.norvato.tlsipsdk.communication.rtcp.packet.sdes.item.CnameItem;

import java.nio.ByteBuffer;

public class SdesPacket extends RtcpPacket {
    /**
     * The only item written; setCname creates it and encode reads it.
     */
    private CnameItem cname;

    @Override
    public void encode() {
        byte padding;
        byte[] data = new byte[4];
        byte[] item = new byte[2];

        // Covers the item's type and length bytes plus the text, rounded up to a multiple of four.
        // The result is always 1 to 4, so at least one zero byte ends the item list. For example,
        // a 10-character name gives 12 % 4 = 0 and padding 4, and a 5-character name gives 7 % 4 =
        // 3 and padding 1.
        padding = (byte) (4 - (/*Type*/1 + /*Length*/1 + this.cname.getLength()) % 4);

        // In the 10-character example this is 4 + 4 + 10 + 2 + 4 = 24 bytes, always a multiple of
        // four.
        final int packetLength = /*Header*/4 + /*SSRC*/4 + this.cname.getLength() + 2 + padding;
        this.buffer = ByteBuffer.allocate(packetLength);

        // The length field counts 32-bit words minus one, so 24 bytes give 5.
        this.header.setLength((packetLength / 4) - 1);

        // The 2-bit version goes in bits 7-6, the padding flag in bit 5, and the count given to
        // setHeader in the low bits.
        data[0] = (byte) ((byte) this.header.getVersion() << 6
                | (byte) this.header.getPadding() << 5 | (byte) this.header.getCount());

        data[1] = (byte) this.header.getPacketType();

        data[2] = (byte) ((this.header.getLength() & 0xFF) >> 8);
        data[3] = (byte) (this.header.getLength() & 0xFF);

        this.buffer.put(data);

        // Put SSRC
        this.buffer.putInt((int) this.header.getSsrc());

        // Put CNAME Item
        item[0] = (byte) this.cname.getType();
        // The item length takes a single byte.
        item[1] = (byte) this.cname.getLength();
        this.buffer.put(item);
        // Put text
        this.buffer.put(this.cname.getValue().getBytes());
        // End of the item list; the remaining padding bytes are already zero
        this.buffer.put((byte) 0);
    }

    @Override
    public void setHeader(int count, long ssrc) {
        this.header = new RtcpHeader.RtcpHeaderBuilder()
                .withCount(count)
                .withPacketType(202)
                .withSsrc(ssrc)
                .build();
    }

    public void setCname(String cname) {
        this.cname = new CnameItem(cname);
    }

    @Override
    protected void decode() {

    }
}
