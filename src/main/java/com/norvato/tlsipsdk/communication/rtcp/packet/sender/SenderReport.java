/*
 * Encodes and decodes RTCP sender reports (type 200). For sending, setHeader, setSenderInfo and
 * any addReportBlock calls fill the fields. encode then writes them big-endian into the inherited
 * buffer: a 4-byte header, the SSRC, 20 bytes of sender info and 24 bytes per report block. For
 * receiving, the parser hands over a packet buffer. decode rebuilds the header, the sender info
 * and only the first report block from fixed offsets. It returns early, changing nothing, when the
 * data is too short or is not version 2.
 */
package com.norvato.tlsipsdk.communication.rtcp.packet.sender;

import com.norvato.tlsipsdk.communication.rtcp.RtcpStats;
import com.norvato.tlsipsdk.communication.rtcp.packet.RtcpPacket;
import com.norvato.tlsipsdk.communication.rtcp.packet.RtcpHeader;
import com.norvato.tlsipsdk.communication.rtcp.packet.ReportBlock;

import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Sender Report Packet
 */
public class SenderReport extends RtcpPacket {
    /**
     * Stays null until setSenderInfo or a successful decode sets it.
     */
    private SenderInfo senderInfo;
    /**
     * Filled by addReportBlock for sending and by decode for receiving. decode appends, so
     * decoding the same object twice leaves two blocks.
     */
    private ArrayList<ReportBlock> reportBlocks;

    public SenderReport() {
        this.reportBlocks = new ArrayList<>();
    }

    @Override
    public void encode() {
        int packetLength = 0;
        byte[] data = new byte[4];

        if (this.senderInfo != null) {
            // Each report block is six 32-bit words, which is 24 bytes.
            final int blocksLength = this.reportBlocks.size() * 24;
            // The 28 bytes cover the 4-byte header, the SSRC and 20 bytes of sender info. With one
            // block the packet is 52 bytes.
            packetLength = 28/*Header + SR Info*/ + blocksLength;
        }

        this.buffer = ByteBuffer.allocate(packetLength);
        // The field counts words minus one, so 52 bytes give 12.
        this.header.setLength((packetLength / 4) - 1);

        // The count comes from setHeader, not from the size of reportBlocks.
        data[0] = (byte) ((byte) this.header.getVersion() << 6
                | (byte) this.header.getPadding() << 5 | (byte) this.header.getCount());

        data[1] = (byte) this.header.getPacketType();

        // Writes the high byte, then the low byte, of the 16-bit length.
        data[2] = (byte) ((this.header.getLength() & 0xFFFF) >> 8);
        data[3] = (byte) (this.header.getLength() & 0xFFFF);

        this.buffer.put(data);

        // Put SSRC
        this.buffer.putInt((int) this.header.getSsrc());

        // Put NTP timestamp
        this.buffer.putLong(this.senderInfo.getNtpTime());

        // Put RTP timestamp
        this.buffer.putInt((int) this.senderInfo.getRtpTime());

        // Put packet count
        this.buffer.putInt((int) this.senderInfo.getPacketCount());

        // Put octet count
        this.buffer.putInt((int) this.senderInfo.getOctetCount());

        // Put report block
        for (ReportBlock block : this.reportBlocks) {
            // Put SSRC
            this.buffer.putInt((int) block.getSsrc());

            // Put Fraction lost and Cumulative Lost
            data[0] = (byte) block.getFractionLost();
            // Only the low three bytes of cumulative lost are written; they fill the 24 bits after
            // the fraction byte.
            data[1] = (byte) ((block.getCumulativeLost() >> 16) & 0xFF);
            data[2] = (byte) ((block.getCumulativeLost() >> 8) & 0xFF);
            data[3] = (byte) (block.getCumulativeLost() & 0xFF);
            this.buffer.put(data);

            // Put Highest Seq num and Cycles
            data[0] = (byte) ((block.getCycles() >> 8) & 0xFF);
            data[1] = (byte) (block.getCycles() & 0xFF);
            // Cycles went into the upper 16 bits, and the highest sequence number takes the lower
            // 16. Together they form one 32-bit extended highest-sequence word.
            data[2] = (byte) ((block.getHighestSeq() >> 8) & 0xFF);
            data[3] = (byte) (block.getHighestSeq() & 0xFF);
            this.buffer.put(data);

            // Put Jitter
            this.buffer.putInt(block.getJitter());

            // Put Last SR
            this.buffer.putInt(block.getLastSr());

            // Put Delay Since Last SR
            this.buffer.putInt(block.getDelaySinceLastSr());
        }
    }

    @Override
    public void setHeader(int count, long ssrc) {
        // Packet type 200 marks a sender report. The SSRC kept in the header is written by encode
        // right after the first word.
        this.header = new RtcpHeader.RtcpHeaderBuilder()
                .withCount(count)
                .withPacketType(200)
                .withSsrc(ssrc)
                .build();
    }

    /**
     * The wall clock is read here, not in encode, so the NTP time records when this method ran.
     */
    public void setSenderInfo(long rtpTime, long packetCount, long octetCount) {
        // Seconds since 1970 plus 2208988800 give seconds since 1900, which go in the upper 32
        // bits. The millisecond remainder is scaled to a 32-bit fraction; for example, 500 ms
        // gives (500 << 32) / 1000 = 0x80000000. Present-day seconds exceed 2^31, so the long
        // comes out negative, but putLong still writes the same 64 bits.
        this.senderInfo = new SenderInfo.SenderInfoBuilder()
                .setNtpTime(((System.currentTimeMillis() / 1000 + 2208988800L) << 32) | ((System.currentTimeMillis() % 1000) << 32) / 1000)
                .setRtpTime(rtpTime)
                .setPacketCount(packetCount)
                .setOctetCount(octetCount)
                .build();
    }

    public void addReportBlock(RtcpStats.StreamStats stats) {
        // Maps one stream's statistics onto a block. The three snapshot values fill the jitter,
        // last-SR and delay-since-last-SR fields, in that order.
        ReportBlock reportBlock = new ReportBlock.ReportBlockBuilder()
                .withSsrc(stats.getSsrc())
                .withFractionLost(stats.computeFractionLost())
                .withCumulativeLost(stats.computeCumulativeLost())
                .withCycles(stats.getCycles())
                .withHighestSeq(stats.getMaxSeq())
                .withJitter(stats.getSnapshotA())
                .withLastSr(stats.getSnapshotB())
                .withDelaySinceLastSr(stats.getSnapshotC())
                .build();

        this.reportBlocks.add(reportBlock);
    }

    @Override
    public void decode() {

        // With no buffer, senderInfo keeps its value and reportBlocks is unchanged.
        if (this.buffer == null) {
            return;
        }

        // Header, sender info and one report block are read below
        if (this.buffer.limit() < 52) {
            return;
        }

        // Check the version
        byte octet0 = this.buffer.get(0);
        // The version is the top two bits of octet 0. Every read in decode uses an absolute index,
        // so the buffer's position never moves.
        final int version = (octet0 & 0xff) >> 6;
        if (version != 2) {
            return;
        }
        final int packetType = this.buffer.get(1) & 0xff;

        // Read the length field of the packet (32-bit words minus one)
        final int packetStartOffset = 0;
        // The offset is fixed at 0, so bytes 2 and 3 form the big-endian word count.
        final int lenDword = ((this.buffer.get(2 + packetStartOffset) & 0xff) << 8)
                | (this.buffer.get(3 + packetStartOffset) & 0xff);
        // The header built here holds the length in bytes; a word count of 12 gives 52.
        final int len = (lenDword + 1) * 4;

        // Create header
        long ssrc = ((this.buffer.get(4+packetStartOffset) & 0xffL) << 24)
                + ((this.buffer.get(5+packetStartOffset) & 0xff) << 16)
                + ((this.buffer.get(6+packetStartOffset) & 0xff) << 8)
                + (this.buffer.get(7+packetStartOffset) & 0xff);



        // The low five bits of octet 0 give the count. It is recorded, but only one block is read
        // whatever it says.
        this.header = new RtcpHeader.RtcpHeaderBuilder()
                .withCount(octet0 & 31)
                .withPacketType(packetType)
                .withLength(len)
                .withSsrc(ssrc)
                .build();

        // Create Sender Info
        // Read the NTP timestamp
        final long ntpMsw = ((this.buffer.get(8 + packetStartOffset) & 0xffL) << 24)
                | ((this.buffer.get(9 + packetStartOffset) & 0xff) << 16)
                | ((this.buffer.get(10 + packetStartOffset) & 0xff) << 8) | (this.buffer.get(11 + packetStartOffset) & 0xff);
        // The MSW is built from a long first byte, so it stays non-negative. This LSW is an int
        // expression, so it turns negative when its top bit is set.
        final long ntpLsw = ((this.buffer.get(12 + packetStartOffset) & 0xff) << 24)
                | ((this.buffer.get(13 + packetStartOffset) & 0xff) << 16)
                | ((this.buffer.get(14 + packetStartOffset) & 0xff) << 8) | (this.buffer.get(15 + packetStartOffset) & 0xff);

        final long rtpTimestamp = ((this.buffer.get(16 + packetStartOffset) & 0xff) << 24)
                | ((this.buffer.get(17 + packetStartOffset) & 0xff) << 16)
                | ((this.buffer.get(18 + packetStartOffset) & 0xff) << 8) | (this.buffer.get(19 + packetStartOffset) & 0xff);

        final int packetCount = ((this.buffer.get(20 + packetStartOffset) & 0xff) << 24)
                | ((this.buffer.get(21 + packetStartOffset) & 0xff) << 16)
                | ((this.buffer.get(22 + packetStartOffset) & 0xff) << 8) | (this.buffer.get(23 + packetStartOffset) & 0xff);

        // Reads the NTP timestamp bytes again; the values are not used
        for (int ii = 8; ii < 16; ++ii) {
            this.buffer.get(ii);
        }
        // Rebuilds the 64-bit NTP value, with seconds in the upper half and the fraction in the
        // lower half. The mask removes the sign extension that a negative int-built LSW would
        // otherwise spread over the upper half.
        final long ntpTimestamp = (ntpLsw & 0xFFFFFFFFL) | (ntpMsw << 32);

        // ByteBuffer's default order is big-endian, which matches the byte-by-byte reads above.
        int octetCount = this.buffer.getInt(24);

        this.senderInfo = new SenderInfo.SenderInfoBuilder()
                .setNtpTime(ntpTimestamp)
                .setRtpTime(rtpTimestamp)
                .setPacketCount(packetCount)
                .setOctetCount(octetCount)
                .build();

        // Create Report block
        long reportSsrc = ((this.buffer.get(28 + packetStartOffset) & 0xffL) << 24)
                + ((this.buffer.get(29 + packetStartOffset) & 0xff) << 16)
                + ((this.buffer.get(30 + packetStartOffset) & 0xff) << 8)
                + (this.buffer.get(31 + packetStartOffset) & 0xff);

        // The first report block starts at byte 28. Its SSRC is at 28, fraction lost at 32, and
        // the 24-bit cumulative lost at 33-35. Cycles and highest sequence take 36-39, then
        // jitter, last SR and delay since last SR sit at 40, 44 and 48.
        int fractionLost = (this.buffer.get(32+packetStartOffset) & 0xff);
        int cumulativeLost = ((this.buffer.get(33+packetStartOffset) & 0xff) << 16)
                | ((this.buffer.get(34+packetStartOffset) & 0xff) << 8)
                | (this.buffer.get(35+packetStartOffset) & 0xff);

        // Cycles and highest sequence are kept as separate 16-bit halves, the same way encode
        // writes them.
        int cycles = ((this.buffer.get(36+packetStartOffset) & 0xff) << 8)
                | (this.buffer.get(37+packetStartOffset) & 0xff);
        final int highSequence = ((this.buffer.get(38+packetStartOffset) & 0xff) << 8)
                | (this.buffer.get(39+packetStartOffset) & 0xff);

        int jitter = this.buffer.getInt(40+packetStartOffset);

        int lastSrVal = this.buffer.getInt(44+packetStartOffset);

        int delaySinceLastSr = this.buffer.getInt(48+packetStartOffset);

        ReportBlock reportBlock = new ReportBlock.ReportBlockBuilder()
                .withSsrc(reportSsrc)
                .withFractionLost(fractionLost)
                .withCumulativeLost(cumulativeLost)
                .withCycles(cycles)
                .withHighestSeq(highSequence)
                .withJitter(jitter)
                .withLastSr(lastSrVal)
                .withDelaySinceLastSr(delaySinceLastSr)
                .build();

        // This appends rather than replaces, so the list gains one block per decode call.
        this.reportBlocks.add(reportBlock);

        SimpleDateFormat df = new SimpleDateFormat("MMM dd,yyyy HH:mm", Locale.TAIWAN);
        Date d = new Date(ntpMsw);
    }

    public SenderInfo getSenderInfo() {
        return this.senderInfo;
    }

    /**
     * Returns the list itself, so a caller's changes show up in a later encode.
     */
    public ArrayList<ReportBlock> getReportBlocks() {
        return this.reportBlocks;
    }
}
