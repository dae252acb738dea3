/*
 * Reuses RtpPacket objects through one static, synchronized stack. RtpPacket.parse and create draw
 * from it with obtain, and release or recycle hand packets back. The pooled flag stops a packet
 * from being stacked twice.
 */
package com.norvato.tlsipsdk.communication;

/**
 * Free list of RtpPacket objects shared by the RTP sockets and decoders. Constructing one sets
 * the pool's capacity (SipController2 builds it once with its queueSize); packets handed back
 * beyond that are left to the garbage collector.
 */
public class PacketPool {
    private static RtpPacket[] free = new RtpPacket[0];
    private static int available = 0;

    public PacketPool(int maxCount) {
        synchronized (PacketPool.class) {
            // Replaces the array, so packets pooled before are dropped and a later construction
            // resizes the pool.
            free = new RtpPacket[maxCount];
            available = 0;
        }
    }

    static synchronized RtpPacket obtain() {
        if (available == 0) {
            // An empty pool makes a fresh packet, so obtain never returns null.
            return new RtpPacket();
        }
        RtpPacket packet = free[--available];
        free[available] = null;
        // Clearing the flag lets release take this packet back again later.
        packet.pooled = false;
        return packet;
    }

    /** Hands a packet back; a packet already in the pool, or null, is ignored. */
    public static synchronized void release(RtpPacket packet) {
        if (packet == null || packet.pooled || available >= free.length) {
            return;
        }
        packet.pooled = true;
        free[available++] = packet;
    }

    public static void recycle(RtpPacket packet) {
        release(packet);
    }
}
