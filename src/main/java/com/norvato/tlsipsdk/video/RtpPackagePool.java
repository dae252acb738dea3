/*
 * Keeps reusable PacketBuffer objects in a static array used as a stack, plus three shared buffers
 * handed out by name. The constructor fills that static array, so constructing again replaces the
 * whole stack. Until a pool has been constructed, acquire returns null. acquire pops from the top
 * and release pushes back; special buffers passed to release are accepted but not stored. The map
 * helpers edit only the HashMap the caller passes in and touch no pool state.
 */
package com.norvato.tlsipsdk.video;

import com.norvato.tlsipsdk.communication.PacketBuffer;
import com.norvato.tlsipsdk.communication.RtpPacket;
import java.util.HashMap;
import java.util.Map;

public class RtpPackagePool {
    /**
     * Slots 0 to available-1 hold free buffers; acquire nulls each slot it empties.
     */
    private static PacketBuffer pool[];
    private static int available = 0;
    private static PacketBuffer spsPacket = new PacketBuffer(19999);
    private static PacketBuffer ppsPacket =new PacketBuffer(19998);
    private static PacketBuffer midPacket =new PacketBuffer(19997);

    private static String tag = "RtpPackagePool H264 ";

    private static int acquiredCount=0;
    private static int releasedCount=0;

    public RtpPackagePool (int maxCount)
    {
        // The count is reset before the size check, so a rejected size still empties the previous
        // stack's count.
        available = 0;
        if(maxCount <= 0 )
        {
            throw new IllegalArgumentException("The max pool size must be > 0");
        }
        pool = new PacketBuffer[maxCount];
        for(int i=0;i<maxCount;i++)
        {
            PacketBuffer packageBuffer = new PacketBuffer(i);
            pool[i] = packageBuffer;
            available++;
        }
    }

    /**
     * Pops the top free buffer and clears its slot; returns null when none are free, so callers
     * must check.
     */
    public static synchronized PacketBuffer acquire()
    {
        PacketBuffer packageBuffer = null;
        if(available > 0)
        {
            packageBuffer = pool[available-1];
            pool[available-1]=null;
            available--;
        }
        return  packageBuffer;
    }

    /**
     * Returns one shared instance per name, the same object on every call, so its contents are
     * shared by every user; any name other than SPS, PPS or MID gives null.
     */
    public static synchronized PacketBuffer getSpecialPacket(String packageKind)
    {
        if("SPS".equals(packageKind))
            return spsPacket;
        else if("PPS".equals(packageKind))
            return ppsPacket;
        else if("MID".equals(packageKind))
            return midPacket;
        return null;
    }

    private static RtpPacket popFirst(HashMap<RtpPacket, Long> unreceivedPackageTs)
    {
        // HashMap iteration order is unspecified, so the removed entry is an arbitrary one, not
        // the oldest; an empty map throws NoSuchElementException.
        Map.Entry<RtpPacket, Long> firstEntry = unreceivedPackageTs.entrySet().iterator().next();
        RtpPacket rtpPacket = firstEntry.getKey();
        unreceivedPackageTs.remove(firstEntry.getKey());
        return rtpPacket;
    }

    private static RtpPacket removeKey(HashMap<RtpPacket, Long> unreceivedPackageTs, RtpPacket receivedPackageT)
    {
        unreceivedPackageTs.remove(receivedPackageT);
        return receivedPackageT;
    }

    private static synchronized void putEntry(HashMap<RtpPacket, Long> unreceivedPackageTs, RtpPacket key, long value)
    {
        unreceivedPackageTs.put(key, value);
    }

    public static void discard(RtpPacket packet)
    {
    }

    /**
     * Pushes a pooled buffer back and returns true, or returns false and keeps nothing when the
     * stack is already full. No duplicate check is made, so a buffer released twice takes two
     * slots.
     */
    public static synchronized boolean release(PacketBuffer packageBuffer)
    {
        boolean covered = false;
        // kinds of 19000 and above are the shared special packets and are never pooled
        if(packageBuffer.getKind() < 19000)
        {
            if(available < pool.length)
            {
                pool[available]=packageBuffer;
                available++;
                covered=true;
            }
        }else
        {
            covered=true;
        }

        return covered;
    }
}
