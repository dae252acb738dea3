/*
 * Turns the bytes of one received datagram into loss figures. parse splits the data into the RTCP
 * packets it contains and decodes each sender or receiver report. It passes the first report
 * block's cumulative lost and fraction lost to the RtcpMonitor: as audio when type is 0, and as
 * video otherwise. A single shared instance serves all callers, and parse is synchronized, so
 * datagrams are handled one at a time.
 */
package com.norvato.tlsipsdk.communication.rtcp.parser;

import com.norvato.tlsipsdk.communication.rtcp.packet.rr.ReceiverReport;
import com.norvato.tlsipsdk.communication.rtcp.packet.sender.SenderReport;
import com.norvato.tlsipsdk.communication.rtcp.monitor.RtcpMonitor;

import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * Exchange RTCP
 */
public class RtcpParser {

    /**
     * Created when the class loads; the private constructor keeps it the only instance.
     */
    private static final RtcpParser instance = new RtcpParser();

    private RtcpParser() {

    }

    public static RtcpParser getInstance() {

        return instance;
    }

    /**
     * Split the data to multiple RTCP packet data
     * @param data Received by RTCP socket
     * @return Multiple RTCP packet
     */
    private synchronized ArrayList<ByteBuffer> splitPackets(byte[] data) {
        byte[] packetData;
        int packetLength = 0;
        // remain and start track the unread bytes, and packets are taken back to back as in a
        // compound datagram.
        int remain = data.length;
        int start = 0;

        ArrayList<ByteBuffer> packetList = new ArrayList<>();
        // Fewer than four bytes can't hold a header, so a trailing fragment of that size is
        // dropped.
        while (remain >= 4) {
            // get 1st 8 bits of packet data.
            // 1st 2 bits is version, must be "2".
            int version = (data[start] & 0xFF) >> 6;
            // A failed check keeps the packets found so far and drops everything from the failing
            // packet on.
            if (version == 2) {

                final int packetStartOffset = start;

                // Read the length field of the packet (32-bit words minus one)
                final int lenDword = ((((data[packetStartOffset + 2]) & 0xff) << 8)
                        | (data[packetStartOffset + 3]) & 0xff);
                // The field counts words minus one, so a value of 6 gives 28 bytes. The result is
                // always at least 4, so each pass advances and the loop always ends.
                packetLength = (lenDword + 1) * 4;
                if (packetLength > remain) {
                    // Length field exceeds the received data; stop splitting
                    break;
                }

                // Each packet gets its own array, so a decoder can't read into the next packet.
                // Index 0 of the wrapped buffer's array is the packet's first byte, which dispatch
                // relies on.
                packetData = new byte[packetLength];
                System.arraycopy(data, start, packetData, 0, packetLength);

                packetList.add(ByteBuffer.wrap(packetData));

            } else {
                // Not an RTCP packet; stop splitting
                break;
            }
            start += packetLength;
            remain -= packetLength;
        }

        return packetList;
    }

    /**
     * Only packet types 200 and 201 are used; every other type is skipped. A type value of 0
     * selects audio statistics, and any other value selects video.
     */
    private void dispatch(ArrayList<ByteBuffer> packetList, int type) {
        SenderReport senderReport;
        ReceiverReport receiverReport;
        int cumulativeLost;
        int fractionLost;

        RtcpMonitor rtcpMonitor;
        for (ByteBuffer packet : packetList) {
            // get 2nd 8 bits of packet data.
            int packetType = packet.array()[1] & 0xFF;
            if (packetType == 200) {
                senderReport = new SenderReport();

                senderReport.setBuffer(packet);
                senderReport.decode();

                // A report that is too short to decode, or that has no blocks, leaves the list
                // empty and is skipped without touching the monitor.
                if (senderReport.getReportBlocks().isEmpty()) {
                    continue;
                }

                rtcpMonitor = RtcpMonitor.getInstance();

                // Only the first block counts, even when a report carries several.
                cumulativeLost = senderReport.getReportBlocks().get(0).getCumulativeLost();
                fractionLost = senderReport.getReportBlocks().get(0).getFractionLost();

                if (type == 0) {
                    rtcpMonitor.updateAudioPacketLossRate(cumulativeLost, fractionLost);
                } else {
                    rtcpMonitor.updateVideoPacketLossRate(cumulativeLost, fractionLost);
                }
            } else if (packetType == 201) {
                receiverReport = new ReceiverReport();

                receiverReport.setBuffer(packet);
                receiverReport.decode();

                if (receiverReport.getReportBlocks().isEmpty()) {
                    continue;
                }

                rtcpMonitor = RtcpMonitor.getInstance();

                cumulativeLost = receiverReport.getReportBlocks().get(0).getCumulativeLost();
                fractionLost = receiverReport.getReportBlocks().get(0).getFractionLost();

                if (type == 0) {
                    rtcpMonitor.updateAudioPacketLossRate(cumulativeLost, fractionLost);
                } else {
                    rtcpMonitor.updateVideoPacketLossRate(cumulativeLost, fractionLost);
                }
            }
        }
    }

    /**
     * Splitting, decoding and the monitor updates all run on the caller's thread while the
     * instance lock is held.
     */
    public synchronized void parse(byte[] data, int type) {
        ArrayList<ByteBuffer> packetList = splitPackets(data);

        dispatch(packetList, type);
    }
}
