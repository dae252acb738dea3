package com.norvato.tlsipsdk.communication.rtcp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.norvato.tlsipsdk.communication.rtcp.monitor.RtcpMonitor;
import com.norvato.tlsipsdk.communication.rtcp.packet.ReportBlock;
import com.norvato.tlsipsdk.communication.rtcp.packet.bye.ByePacket;
import com.norvato.tlsipsdk.communication.rtcp.packet.rr.ReceiverReport;
import com.norvato.tlsipsdk.communication.rtcp.packet.sdes.SdesPacket;
import com.norvato.tlsipsdk.communication.rtcp.packet.sender.SenderReport;
import com.norvato.tlsipsdk.communication.rtcp.parser.RtcpParser;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RtcpPacketsTest {
    private static long word(byte[] b, int at) {
        return ByteBuffer.wrap(b, at, 4).getInt() & 0xFFFFFFFFL;
    }

    /** The audio report RtcpManager sends (SR, one block, then SDES) reaches RtcpMonitor through the parser. */
    @Test
    public void senderReportCarriesLossToTheMonitor() throws Exception {
        RtcpStats.StreamStats stats = RtcpStats.getInstance().getAudioSend();
        RtcpStats.getInstance().resetAll();
        stats.recordSeq(100);
        stats.updateMaxSeq(199);
        stats.setReceivedPackets(75);

        SenderReport sr = new SenderReport();
        sr.setHeader(1, 0xCAFEL);
        sr.setSenderInfo(160, 10, 1600);
        sr.addReportBlock(stats);
        sr.encode();
        byte[] srBytes = sr.getBytes2();
        assertEquals(52, srBytes.length);
        assertEquals((byte) 0x81, srBytes[0]);
        assertEquals((byte) 200, srBytes[1]);
        assertEquals(12, ((srBytes[2] & 0xFF) << 8) | (srBytes[3] & 0xFF));
        long ntpSeconds = word(srBytes, 8);
        assertTrue(Math.abs(ntpSeconds - (System.currentTimeMillis() / 1000 + 2208988800L)) < 5);
        assertEquals(64, srBytes[32] & 0xFF);
        assertEquals(25, word(srBytes, 32) & 0xFFFFFF);

        SdesPacket sdes = new SdesPacket();
        sdes.setHeader(1, 0xCAFEL);
        sdes.setCname("1001@127.0.0.1");
        sdes.encode();
        byte[] sdesBytes = sdes.getBytes2();
        assertEquals(0, sdesBytes.length % 4);
        assertEquals((byte) 202, sdesBytes[1]);
        assertEquals(sdesBytes.length / 4 - 1, sdesBytes[3]);
        assertEquals(1, sdesBytes[8]);
        assertEquals(14, sdesBytes[9]);
        assertEquals("1001@127.0.0.1", new String(sdesBytes, 10, 14, "US-ASCII"));
        assertEquals(0, sdesBytes[24]);

        // a receiver report without blocks first: the parser must pass over it
        byte[] emptyRr = {(byte) 0x80, (byte) 201, 0, 1, 0, 0, 0, 9};
        ByteArrayOutputStream compound = new ByteArrayOutputStream();
        compound.write(emptyRr);
        compound.write(srBytes);
        compound.write(sdesBytes);
        RtcpParser.getInstance().parse(compound.toByteArray(), 0);
        assertEquals(25.0f, RtcpMonitor.getInstance().getAudioPacketLossRate(), 0.01f);
    }

    /** A receiver report's block is read and written at RFC 3550's offsets; without a block none is read. */
    @Test
    public void receiverReportDecode() {
        ByteBuffer rr = ByteBuffer.allocate(32);
        rr.put((byte) 0x81).put((byte) 201).putShort((short) 7).putInt(0x01020304)
                .putInt(0xAABBCCDD).put((byte) 0x40).put((byte) 0).put((byte) 1).put((byte) 2)
                .putInt(0x00010010).putInt(33).putInt(0x11223344).putInt(0x55);
        ReceiverReport report = new ReceiverReport();
        report.setBuffer(rr);
        report.decode();
        ReportBlock block = report.getReportBlocks().get(0);
        assertEquals(0xAABBCCDDL, block.getSsrcOfSource() & 0xFFFFFFFFL);
        assertEquals(64, block.getFractionLost());
        assertEquals(258, block.getCumulativeLost());
        assertEquals(1, block.getCycles());
        assertEquals(16, block.getHighestSeq());
        assertEquals(33, block.getJitter());
        assertEquals(0x11223344, block.getLastSr());
        assertEquals(0x55, block.getDelaySinceLastSr());
        // encoded again, the report is the same bytes
        report.encode();
        assertArrayEquals(rr.array(), report.getBytes2());

        ReceiverReport empty = new ReceiverReport();
        empty.setBuffer(ByteBuffer.wrap(new byte[] {(byte) 0x80, (byte) 201, 0, 1, 0, 0, 0, 9}));
        empty.decode();
        assertTrue(empty.getReportBlocks().isEmpty());
    }

    /** BYE names the one source that leaves. */
    @Test
    public void byeEncode() {
        ByePacket bye = new ByePacket();
        bye.setHeader(1, 0x89ABCDEFL);
        bye.encode();
        byte[] b = bye.getBytes2();
        assertEquals(8, b.length);
        assertEquals((byte) 0x81, b[0]);
        assertEquals((byte) 203, b[1]);
        assertEquals(1, b[3]);
        assertEquals(0x89ABCDEFL, word(b, 4));
    }
}
