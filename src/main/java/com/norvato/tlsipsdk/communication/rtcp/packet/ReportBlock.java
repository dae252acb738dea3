/*
 * Holds the fields of one RTCP report block, filled only through the builder. Each field has a
 * short-named accessor and setter plus long-named aliases that forward to them, so sender-report
 * and receiver-report code can fill and read the same object with either naming. The extended
 * highest sequence number is stored split into cycles and highestSeq.
 */
package com.norvato.tlsipsdk.communication.rtcp.packet;

/**
 * One RTCP report block (RFC 3550 6.4.1). The sender report names its fields the short way
 * (ssrc, cumulativeLost, highestSeq, jitter) and the receiver report the long way (ssrcOfSource,
 * cumulativeNumberOfPacketLost, extendedHighestSequenceNumber, interarrivalJitter); both name the
 * same fields.
 */
public class ReportBlock {
    private long ssrc;
    /**
     * In RFC 3550 this is the loss fraction as 8-bit fixed point, lost packets times 256 divided
     * by expected.
     */
    private int fractionLost;
    private int cumulativeLost;
    /**
     * Number of 16-bit sequence wraps, kept apart from highestSeq;
     * withExtendedHighestSequenceNumber fills both.
     */
    private int cycles;
    private int highestSeq;
    private int jitter;
    /**
     * Copied as given. In RFC 3550, LSR is the middle 32 bits of the last sender report's NTP
     * time, and DLSR is in units of 1/65536 s.
     */
    private int lastSr;
    private int delaySinceLastSr;
    private int profileSpecificExtension;

    public long getSsrc() { return ssrc; }
    public long getSsrcOfSource() { return ssrc; }
    public int getFractionLost() { return fractionLost; }
    public int getCumulativeLost() { return cumulativeLost; }
    public int getCumulativeNumberOfPacketLost() { return cumulativeLost; }
    public int getCycles() { return cycles; }
    public int getSeqCycles() { return cycles; }
    public int getHighestSeq() { return highestSeq; }
    public int getJitter() { return jitter; }
    public int getLastSr() { return lastSr; }
    public int getDelaySinceLastSr() { return delaySinceLastSr; }

    public static class ReportBlockBuilder {
        /**
         * Every with call writes straight into this one object, and build returns it. Repeated
         * builds therefore yield the same block, and later with calls change blocks already built.
         */
        private final ReportBlock block = new ReportBlock();

        public ReportBlockBuilder withSsrc(long ssrc) { block.ssrc = ssrc; return this; }
        /**
         * The long-named setters forward to the short ones, so either naming fills the same field.
         */
        public ReportBlockBuilder withSsrcOfSource(long ssrc) { return withSsrc(ssrc); }
        public ReportBlockBuilder withFractionLost(int fractionLost) { block.fractionLost = fractionLost; return this; }
        public ReportBlockBuilder withCumulativeLost(int lost) { block.cumulativeLost = lost; return this; }
        public ReportBlockBuilder withCumulativeNumberOfPacketLost(int lost) { return withCumulativeLost(lost); }
        public ReportBlockBuilder withCycles(int cycles) { block.cycles = cycles; return this; }
        public ReportBlockBuilder withHighestSeq(int seq) { block.highestSeq = seq; return this; }
        /** The extended number holds the cycle count in its upper 16 bits and the sequence below. */
        public ReportBlockBuilder withExtendedHighestSequenceNumber(int extended) {
            // The unsigned shift keeps the split exact for any int. For example, 0x0002FFF0 gives
            // cycles 2 and highestSeq 0xFFF0.
            block.cycles = extended >>> 16;
            return withHighestSeq(extended & 0xFFFF);
        }
        public ReportBlockBuilder withJitter(int jitter) { block.jitter = jitter; return this; }
        public ReportBlockBuilder withInterarrivalJitter(int jitter) { return withJitter(jitter); }
        public ReportBlockBuilder withLastSr(int lastSr) { block.lastSr = lastSr; return this; }
        public ReportBlockBuilder withDelaySinceLastSr(int dlsr) { block.delaySinceLastSr = dlsr; return this; }
        public ReportBlockBuilder withProfileSpecificExtension(int ext) { block.profileSpecificExtension = ext; return this; }
        public ReportBlock build() { return block; }
    }
}
