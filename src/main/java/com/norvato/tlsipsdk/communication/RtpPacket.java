/*
 * Wraps the raw bytes of an RTP packet and decodes the fixed header from them. parse copies a
 * received datagram, and create builds an outgoing one; both take an object from PacketPool and
 * call refresh. refresh reads marker, payload type, sequence, timestamp and SSRC, and works out
 * the header length from the CSRC count and extension. It also trims padding from length, and the
 * payload accessors depend on that.
 */
package com.norvato.tlsipsdk.communication;

import java.security.SecureRandom;

/**
 * One RTP packet (RFC 3550 5.1): the raw bytes in buffer, with the fixed header fields read out
 * of them. Packets are ordered by sequence number, so a queue of them sorts into play order.
 */
public class RtpPacket implements Comparable<RtpPacket> {
    private static final SecureRandom random = new SecureRandom();

    private byte[] buffer = new byte[0];
    private int length;
    private int headerLength;
    private int payloadType;
    private int sequenceNumber;
    private long timestamp;
    private long ssrc;
    private boolean marker;
    /**
     * Set only by PacketPool while the packet sits in its free list; release checks it so that a
     * packet is never stored twice.
     */
    boolean pooled;

    /**
     * Reads a received datagram. Returns null when it is not RTP version 2 or is shorter than its
     * header (12 bytes, the CSRC list and any extension).
     */
    public static RtpPacket parse(byte[] data, int length) {
        // The version lives in the top two bits of byte 0; for example, 0x80 gives 2.
        if (data == null || length < 12 || ((data[0] & 0xC0) >> 6) != 2) {
            return null;
        }
        RtpPacket packet = PacketPool.obtain();
        // Copies only length bytes, so the caller can reuse its receive buffer for the next
        // datagram.
        byte[] copy = new byte[length];
        System.arraycopy(data, 0, copy, 0, length);
        packet.buffer = copy;
        packet.refresh();
        // A header that claims more bytes than arrived is rejected. For example, CSRC count 15
        // needs 72 bytes, so a 40-byte datagram goes back to the pool.
        if (packet.headerLength > packet.length) {
            PacketPool.release(packet);
            return null;
        }
        return packet;
    }

    /** Builds an outgoing packet with version 2 and no CSRC; the SSRC is set when it is sent. */
    public static RtpPacket create(int payloadType, int sequenceNumber, long timestamp, boolean marker,
                                   byte[] payload, int payloadLength) {
        // The buffer is exactly 12 plus payloadLength bytes. The SSRC bytes stay zero until
        // setSsrc, and 0x80 means version 2 with no padding, extension or CSRC.
        byte[] data = new byte[12 + payloadLength];
        data[0] = (byte) 0x80;
        // Example: payload type 8 with the marker bit set gives 0x88.
        data[1] = (byte) ((marker ? 0x80 : 0) | (payloadType & 0x7F));
        data[2] = (byte) (sequenceNumber >> 8);
        data[3] = (byte) sequenceNumber;
        data[4] = (byte) (timestamp >> 24);
        data[5] = (byte) (timestamp >> 16);
        data[6] = (byte) (timestamp >> 8);
        data[7] = (byte) timestamp;
        System.arraycopy(payload, 0, data, 12, payloadLength);
        RtpPacket packet = PacketPool.obtain();
        packet.buffer = data;
        packet.refresh();
        return packet;
    }

    /** A random 32-bit SSRC (never 0, which the sender reads as "not chosen yet"). */
    public static long generateSsrc() {
        long ssrc;
        do {
            // Masking makes the value unsigned, from 0 to 2^32-1.
            ssrc = random.nextInt() & 0xFFFFFFFFL;
        } while (ssrc == 0);
        return ssrc;
    }

    /** Reads the header fields again from buffer, e.g. after setBuffer. */
    public void refresh() {
        length = buffer.length;
        // A buffer shorter than the fixed header is not decoded; headerLength 12 makes the payload
        // length come out as 0.
        if (length < 12) {
            headerLength = 12;
            return;
        }
        marker = (buffer[1] & 0x80) != 0;
        payloadType = buffer[1] & 0x7F;
        sequenceNumber = ((buffer[2] & 0xFF) << 8) | (buffer[3] & 0xFF);
        timestamp = readInt(4);
        ssrc = readInt(8);
        // The low four bits give the CSRC count; for example, 0x82 gives 12 + 8 = 20.
        int header = 12 + 4 * (buffer[0] & 0x0F);
        // The extension's length field counts 32-bit words after its own 4-byte header; for
        // example, a length of 2 adds 12 bytes. The check keeps that field inside the buffer.
        if ((buffer[0] & 0x10) != 0 && header + 4 <= length) {
            header += 4 + 4 * (((buffer[header + 2] & 0xFF) << 8) | (buffer[header + 3] & 0xFF));
        }
        headerLength = header;
        // padding: the last byte counts the padding bytes
        if ((buffer[0] & 0x20) != 0 && length > headerLength) {
            // Bounded by the payload size, so length never drops below headerLength. For example,
            // a last byte of 3 removes 3 bytes.
            length -= Math.min(buffer[buffer.length - 1] & 0xFF, length - headerLength);
        }
    }

    private long readInt(int offset) {
        // Big-endian and unsigned, held in a long.
        return ((buffer[offset] & 0xFFL) << 24) | ((buffer[offset + 1] & 0xFFL) << 16)
                | ((buffer[offset + 2] & 0xFFL) << 8) | (buffer[offset + 3] & 0xFFL);
    }

    public byte[] getPayload() {
        byte[] payload = new byte[getPayloadLength()];
        // Returns a fresh copy, so changing it leaves the packet unchanged.
        System.arraycopy(buffer, headerLength, payload, 0, payload.length);
        return payload;
    }

    public int getPayloadLength() {
        return Math.max(0, length - headerLength);
    }

    /** Header and payload, without padding. */
    public int getLength() {
        return length;
    }

    public int getPayloadType() {
        return payloadType;
    }

    public int getSequenceNumber() {
        return sequenceNumber;
    }

    public int getSeqNum() {
        return sequenceNumber;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public boolean isMarker() {
        return marker;
    }

    public long getSsrc() {
        return ssrc;
    }

    public void setSsrc(long ssrc) {
        this.ssrc = ssrc;
        if (buffer.length >= 12) {
            buffer[8] = (byte) (ssrc >> 24);
            buffer[9] = (byte) (ssrc >> 16);
            buffer[10] = (byte) (ssrc >> 8);
            buffer[11] = (byte) ssrc;
        }
    }

    public byte[] getBuffer() {
        return buffer;
    }

    public void setBuffer(byte[] buffer) {
        // Does not decode anything; refresh must follow before the fields or lengths match the new
        // bytes.
        this.buffer = buffer;
    }

    /** Copies the packet's bytes into a PacketBuffer of the given kind for sending. */
    public PacketBuffer toPacketBuffer(int kind, RtpPacket packet) {
        // Copies the whole buffer of the argument, padding included, and replaces out.data when it
        // is too small.
        PacketBuffer out = new PacketBuffer(kind);
        if (packet.buffer.length > out.data.length) {
            out.setData(new byte[packet.buffer.length]);
        }
        System.arraycopy(packet.buffer, 0, out.data, 0, packet.buffer.length);
        out.setLength(packet.buffer.length);
        return out;
    }

    @Override
    public int compareTo(RtpPacket other) {
        // The cast to short keeps the order across wraparound. For example, 65535 against 0 gives
        // a difference of 65535, which becomes -1, so 65535 sorts first.
        return (short) (sequenceNumber - other.sequenceNumber);
    }
}
