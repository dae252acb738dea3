/*
 * Holds the four sender-report fields: NTP time, RTP time, packet count and octet count. It can
 * only be created through the nested builder, because the constructor is private and there are no
 * setters. The builder's setters return the builder for chaining, and build copies whatever was
 * set, so any field left unset is zero.
 */
package com.norvato.tlsipsdk.communication.rtcp.packet.sender;

/**
 * Sender Info field
 */
public class SenderInfo {
    /**
     * This is a 64-bit NTP value. SenderReport fills it with whole seconds in the upper 32 bits
     * and the fraction in the lower 32.
     */
    private long ntpTime;

    private long rtpTime;
    private long packetCount;
    private long octetCount;

    private SenderInfo() {
    }

    public long getNtpTime() {
        return this.ntpTime;
    }

    public long getRtpTime() {
        return this.rtpTime;
    }

    public long getPacketCount() {
        return this.packetCount;
    }

    public long getOctetCount() {
        return this.octetCount;
    }

    public static class SenderInfoBuilder {
        private long ntpTime;
        private long rtpTime;
        private long packetCount;
        private long octetCount;

        public SenderInfoBuilder setNtpTime(long ntpTime) {
            this.ntpTime = ntpTime;
            return this;
        }

        /**
         * Each call makes a new SenderInfo, so setter calls made afterwards don't change one
         * already built.
         */
        public SenderInfo build() {
            SenderInfo senderInfo = new SenderInfo();
            senderInfo.ntpTime = ntpTime;
            senderInfo.rtpTime = rtpTime;
            senderInfo.packetCount = packetCount;
            senderInfo.octetCount = octetCount;
            return senderInfo;
        }

        public SenderInfoBuilder setRtpTime(long rtpTime) {
            this.rtpTime = rtpTime;
            return this;
        }

        public SenderInfoBuilder setPacketCount(long packetCount) {
            this.packetCount = packetCount;
            return this;
        }

        public SenderInfoBuilder setOctetCount(long octetCount) {
            this.octetCount = octetCount;
            return this;
        }
    }
}
