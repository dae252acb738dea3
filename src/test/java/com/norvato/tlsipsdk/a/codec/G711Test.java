package com.norvato.tlsipsdk.a.codec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class G711Test {
    /** G.711 code points: silence, the extremes and the sign bit (PCMA 8, PCMU 0). */
    @Test
    public void knownCodes() {
        assertEquals((byte) 0xD5, G711.linearToAlaw((short) 0));
        assertEquals((byte) 0xAA, G711.linearToAlaw(Short.MAX_VALUE));
        assertEquals((byte) 0x2A, G711.linearToAlaw(Short.MIN_VALUE));
        assertEquals(32256, G711.alawToLinear((byte) 0xAA));
        assertEquals(8, G711.alawToLinear((byte) 0xD5));
        assertEquals(-8, G711.alawToLinear((byte) 0x55));
        assertEquals((byte) 0xFF, G711.linearToUlaw((short) 0));
        assertEquals((byte) 0x80, G711.linearToUlaw(Short.MAX_VALUE));
        assertEquals((byte) 0x00, G711.linearToUlaw(Short.MIN_VALUE));
        assertEquals(32124, G711.ulawToLinear((byte) 0x80));
        assertEquals(-32124, G711.ulawToLinear((byte) 0x00));
        assertEquals(0, G711.ulawToLinear((byte) 0xFF));
    }

    /** Every code decodes to a level that encodes back to it (mu-law's two zeros aside). */
    @Test
    public void everyCodeSurvivesDecodeAndEncode() {
        for (int code = 0; code < 256; code++) {
            byte c = (byte) code;
            assertEquals(c, G711.alawEncode(G711.alawDecode(new byte[] {c}))[0]);
            if (code != 0x7F) {
                assertEquals(c, G711.ulawEncode(G711.ulawDecode(new byte[] {c}))[0]);
            }
        }
    }

    /** Companding error stays within a segment's step, and larger inputs never decode smaller. */
    @Test
    public void quantisationErrorIsBoundedAndMonotonic() {
        int lastA = Integer.MIN_VALUE, lastU = Integer.MIN_VALUE;
        for (int x = -32768; x <= 32767; x += 7) {
            short[] pcm = {(short) x};
            int a = G711.alawDecode(G711.alawEncode(pcm))[0];
            int u = G711.ulawDecode(G711.ulawEncode(pcm))[0];
            int bound = Math.abs(x) / 16 + 16;
            assertTrue(x + " -> " + a, Math.abs(a - x) <= bound);
            assertTrue(x + " -> " + u, Math.abs(u - x) <= bound + 132);
            assertTrue(a >= lastA && u >= lastU);
            lastA = a;
            lastU = u;
        }
    }

    /** The PCM byte order handed to AudioTrack is little-endian. */
    @Test
    public void pcmBytesAreLittleEndian() {
        byte[] bytes = G711.toBytes(new short[] {0x1234, -2});
        assertEquals(0x34, bytes[0]);
        assertEquals(0x12, bytes[1]);
        assertEquals((byte) 0xFE, bytes[2]);
        assertEquals((byte) 0xFF, bytes[3]);
    }
}
