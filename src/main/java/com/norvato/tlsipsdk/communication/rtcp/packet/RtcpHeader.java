/*
 * Holds the fields of one RTCP header: a fixed version of 2, padding, count, packet type, length
 * and SSRC. Headers are only created through the nested builder, whose build() copies its values
 * into a new instance. The packet classes then overwrite the length with setLength while encoding.
 * ReceiverReport.decode instead supplies the length through withLength, in bytes.
 */
package com.norvato.tlsipsdk.communication.rtcp.packet;

/**
 * The header of a RTP/RTCP packet
 */

public class RtcpHeader {
    /**
     * An instance constant, so getVersion always returns 2, which the encoders shift into the top
     * two bits of the first byte.
     */
    private final int VERSION = 2;
    private int padding;
    private int count;
    private int packetType;
    private long length;
    private long ssrc;


    /**
     * Private, so only RtcpHeaderBuilder can create headers; padding starts at 0 and nothing here
     * changes it.
     */
    private RtcpHeader(){
        padding = 0;
    }

    public int getVersion() {
        return VERSION;
    }

    public void setLength(long length) {
        this.length = length;
    }

    public int getPadding() {
        return padding;
    }

    public int getCount() {
        return count;
    }

    public int getPacketType() {
        return packetType;
    }

    public long getLength() {
        return length;
    }

    public long getSsrc() {
        return ssrc;
    }

    public static class RtcpHeaderBuilder{
        private int count;
        private int packetType;
        /**
         * Stays 0 unless withLength is called; the encoders replace it anyway.
         */
        private int length;
        private long ssrc;

        public RtcpHeaderBuilder withCount(int count) {
            this.count = count;
            return this;
        }

        public RtcpHeaderBuilder withSsrc(long ssrc) {
            this.ssrc = ssrc;
            return this;
        }


        public RtcpHeader build(){
            RtcpHeader rtcpHeader = new RtcpHeader();
            rtcpHeader.count = count;
            rtcpHeader.packetType = packetType;
            rtcpHeader.length = length;
            rtcpHeader.ssrc = ssrc;
            return rtcpHeader;
        }

        public RtcpHeaderBuilder withPacketType(int packetType) {
            this.packetType = packetType;
            return this;
        }

        public RtcpHeaderBuilder withLength(int length) {
            this.length = length;
            return this;
        }
    }

}
