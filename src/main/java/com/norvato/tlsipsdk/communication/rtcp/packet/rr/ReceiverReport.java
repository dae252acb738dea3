/*
 * Encodes and decodes RTCP receiver reports (packet type 201). encode writes an 8-byte header and
 * then 24 bytes for each entry in reportBlocks. decode reads the header and at most the first
 * report block from a buffer given through setBuffer, and appends that block to the same list. The
 * count given to setHeader is written as is, with no check against the list size.
 */
package com.norvato.tlsipsdk.communication.rtcp.packet.rr;

import com.norvato.tlsipsdk.communication.rtcp.packet.ReportBlock;
import com.norvato.tlsipsdk.communication.rtcp.packet.RtcpHeader;
import com.norvato.tlsipsdk.communication.rtcp.packet.RtcpPacket;

import java.nio.ByteBuffer;
import java.util.ArrayList;

public class ReceiverReport extends RtcpPacket {
    private ArrayList<ReportBlock> reportBlocks;

    public ReceiverReport() {
        reportBlocks = new ArrayList<ReportBlock>();
    }

    @Override
    public void encode() {
        // 8 header bytes plus 24 per block; with two blocks that is 56 bytes, and the length field
        // becomes 56 / 4 - 1 = 13.
        int sizeInByte =  8 + reportBlocks.size() * 24;
        buffer = ByteBuffer.allocate(sizeInByte);
        header.setLength(sizeInByte / 4 - 1);
        byte[] headerData = new byte[4];
        headerData[0] = (byte) ((byte) header.getVersion() << 6 | (byte) header.getPadding() << 5 | (byte) header.getCount());
        headerData[1] = (byte) header.getPacketType();
        headerData[2] = (byte) ((header.getLength() >> 8) & 0xFF);
        headerData[3] = (byte) ((header.getLength()) & 0xFF);
        buffer.put(headerData);//header
        buffer.putInt((int) header.getSsrc());

        for (ReportBlock reportBlock : reportBlocks) {
            buffer.putInt((int) reportBlock.getSsrcOfSource());
            // The fraction lost fills the top byte, and the cumulative loss fills the low 24 bits.
            buffer.putInt(reportBlock.getFractionLost() << 24 | (reportBlock.getCumulativeNumberOfPacketLost() & 0xFFFFFF));
            // The sequence cycles go in the top 16 bits and the highest sequence in the low 16,
            // giving the extended highest sequence number.
            buffer.putInt(reportBlock.getSeqCycles() << 16 | (reportBlock.getHighestSeq() & 0xFFFF));
            buffer.putInt(reportBlock.getJitter());
            buffer.putInt(reportBlock.getLastSr());
            buffer.putInt(reportBlock.getDelaySinceLastSr());
        }
    }

    @Override
    public void setHeader(int count, long ssrc) {
        // 201 = RTCP receiver report
        header = new RtcpHeader.RtcpHeaderBuilder().withCount(count).withPacketType(201).withSsrc(ssrc).build();
    }

    @Override
    public void decode() {
        if (buffer != null) {
            byte headerData = buffer.get(0);
            // Masking before the shift keeps the sign from spreading: 0x81 gives 129 >> 6 = 2. Any
            // other version leaves the header and blocks untouched.
            int version = (headerData & 0xff) >> 6;
            if (version == 2) {
                int count = headerData & 31;
                int packetType = buffer.get(1) & 0xff;
                // The wire length is in words minus one and is turned into bytes here: a value of
                // 7 gives (7 + 1) * 4 = 32.
                int length = (((buffer.get(2) & 0xff) << 8 | buffer.get(3) & 0xff) + 1) * 4;
                // Only the top byte needs the long mask to avoid sign extension once shifted by
                // 24.
                long ssrc = ((buffer.get(4) & 0xffL) << 24) + ((buffer.get(5) & 0xff) << 16) + ((buffer.get(6) & 0xff) << 8) + (buffer.get(7) & 0xff);
                this.header = new RtcpHeader.RtcpHeaderBuilder().withCount(count).withPacketType(packetType).withLength(length).withSsrc(ssrc).build();
                // A block is read only if count is nonzero and at least 32 bytes exist (header
                // plus one block); only the first block is parsed, even when count is larger.
                if (count == 0 || buffer.limit() < 32) {
                    return;
                }
                long ssrcOfSource = ((buffer.get(8) & 0xffL) << 24) + ((buffer.get(9) & 0xff) << 16) + ((buffer.get(10) & 0xff) << 8) + (buffer.get(11) & 0xff);
                int fractionLost = buffer.get(12) & 0xff;
                int cumulativeNumberOfPacketLost = ((buffer.get(13) & 0xff) << 16) | ((buffer.get(14) & 0xff) << 8) | (buffer.get(15) & 0xff);
                int extendedHighestSequenceNumber = buffer.getInt(16);
                int interarrivalJitter = buffer.getInt(20);
                int lastSR = buffer.getInt(24);
                int delaySinceLastSR = buffer.getInt(28);
                // Reads the word after all the blocks if the buffer reaches past them; for a count
                // of 1, offset 32 is read when the limit is at least 36, and 0 is used otherwise.
                int profileSpecificExtension = buffer.limit() >= 8 + 24 * count + 4 ? buffer.getInt(8 + 24 * count) : 0;
                ReportBlock reportBlock = new ReportBlock.ReportBlockBuilder().withSsrcOfSource(ssrcOfSource).withFractionLost(fractionLost).withCumulativeNumberOfPacketLost(cumulativeNumberOfPacketLost).withExtendedHighestSequenceNumber(extendedHighestSequenceNumber).withInterarrivalJitter(interarrivalJitter).withLastSr(lastSR).withDelaySinceLastSr(delaySinceLastSR).withProfileSpecificExtension(profileSpecificExtension).build();
                reportBlocks.add(reportBlock);
            }
        }
    }

    public void createTestBlock()
    {
        new ReportBlock.ReportBlockBuilder().withSsrcOfSource(123456L).withFractionLost(1).withCumulativeNumberOfPacketLost(0).withExtendedHighestSequenceNumber(0).withInterarrivalJitter(123).withLastSr(0).withDelaySinceLastSr(0).withProfileSpecificExtension(0).build();
    }

    /**
     * Returns the list field itself, so blocks callers add to it are written by the next encode.
     */
    public ArrayList<ReportBlock> getReportBlocks() {
        return reportBlocks;
    }
}
