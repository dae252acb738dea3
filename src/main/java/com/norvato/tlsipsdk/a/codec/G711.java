/*
 * Converts between 16-bit linear PCM and the 8-bit G.711 codes, one sample at a time and over
 * whole arrays. The encoders shift the sample down, take its magnitude and sign, and find the
 * segment with search. They then pack the segment and a 4-bit mantissa, and XOR the result with a
 * sign mask. The decoders reverse those steps, so a round trip returns the segment's
 * reconstruction value, not the exact input.
 */
package com.norvato.tlsipsdk.a.codec;

/**
 * G.711 companding (ITU-T G.711): A-law for PCMA (payload 8) and mu-law for PCMU (payload 0),
 * one byte per 16-bit linear sample.
 */
public class G711 {
    /**
     * mu-law bias; the encoder adds it in quarter units (33) after shifting, and the decoder
     * subtracts it at full scale.
     */
    private static final int BIAS = 0x84;
    /**
     * Largest mu-law magnitude after the shift by 2; anything louder is clipped to it before the
     * bias is added.
     */
    private static final int CLIP = 8159;
    private static final int[] SEG_AEND = {0x1F, 0x3F, 0x7F, 0xFF, 0x1FF, 0x3FF, 0x7FF, 0xFFF};
    private static final int[] SEG_UEND = {0x3F, 0x7F, 0xFF, 0x1FF, 0x3FF, 0x7FF, 0xFFF, 0x1FFF};

    /**
     * Returns the index of the first segment end at or above value, or 8 when value is above all
     * of them, which the callers treat as overflow.
     */
    private static int search(int value, int[] table) {
        for (int i = 0; i < table.length; i++) {
            if (value <= table[i]) return i;
        }
        return table.length;
    }

    public static byte linearToAlaw(short pcm) {
        // A-law uses a 13-bit range, hence the shift by 3. Negatives become the one's-complement
        // magnitude (-value-1), and the mask carries the sign. Example: pcm 1000 gives value 125,
        // seg 2, aval 0x20 | 15 = 0x2F, and 0x2F ^ 0xD5 = 0xFA.
        int value = pcm >> 3;
        int mask;
        if (value >= 0) {
            mask = 0xD5;
        } else {
            mask = 0x55;
            value = -value - 1;
        }
        int seg = search(value, SEG_AEND);
        if (seg >= 8) return (byte) (0x7F ^ mask);
        int aval = seg << 4;
        // Segments 0 and 1 share the same step size, so both take mantissa bits starting at bit 1;
        // higher segments take them starting at bit seg.
        aval |= (seg < 2) ? (value >> 1) & 0x0F : (value >> seg) & 0x0F;
        return (byte) (aval ^ mask);
    }

    public static short alawToLinear(byte alaw) {
        // Undoes the XOR with 0x55. The low nibble is the mantissa, bits 4-6 are the segment, and
        // a set bit 7 means positive. Example: 0xFA gives 0xAF, mantissa 15, seg 2, t =
        // (240+264)<<1 = 1008.
        int a = (alaw ^ 0x55) & 0xFF;
        int t = (a & 0x0F) << 4;
        int seg = (a & 0x70) >> 4;
        if (seg == 0) t += 8;
        else if (seg == 1) t += 0x108;
        else t = (t + 0x108) << (seg - 1);
        return (short) ((a & 0x80) != 0 ? t : -t);
    }

    public static byte linearToUlaw(short pcm) {
        // mu-law works on 14 bits, hence the shift by 2. Example: pcm 1000 gives 250; adding 33
        // gives 283, which is seg 3. The mantissa is (283>>4)&15 = 1, so the code is 0x31 ^ 0xFF =
        // 0xCE.
        int value = pcm >> 2;
        int mask;
        if (value < 0) {
            value = -value;
            mask = 0x7F;
        } else {
            mask = 0xFF;
        }
        if (value > CLIP) value = CLIP;
        value += BIAS >> 2;
        int seg = search(value, SEG_UEND);
        if (seg >= 8) return (byte) (0x7F ^ mask);
        return (byte) (((seg << 4) | ((value >> (seg + 1)) & 0x0F)) ^ mask);
    }

    public static short ulawToLinear(byte ulaw) {
        // Inverting the code recovers segment and mantissa. Example: 0xCE gives 0x31, so t =
        // (8+132)<<3 = 1120. Bit 7 is clear, so the result is 1120-132 = 988.
        int u = ~ulaw & 0xFF;
        int t = ((u & 0x0F) << 3) + BIAS;
        t <<= (u & 0x70) >> 4;
        return (short) ((u & 0x80) != 0 ? BIAS - t : t - BIAS);
    }

    public static byte[] alawEncode(short[] pcm) {
        byte[] out = new byte[pcm.length];
        alawEncodeTo(pcm, out);
        return out;
    }

    public static void alawEncodeTo(short[] pcm, byte[] out) {
        // Stops at the shorter of the two arrays, so an out array that is too small silently
        // truncates the output.
        for (int i = 0; i < out.length && i < pcm.length; i++) out[i] = linearToAlaw(pcm[i]);
    }

    public static short[] alawDecode(byte[] alaw) {
        short[] out = new short[alaw.length];
        alawDecodeTo(alaw, out);
        return out;
    }

    public static void alawDecodeTo(byte[] alaw, short[] out) {
        for (int i = 0; i < out.length && i < alaw.length; i++) out[i] = alawToLinear(alaw[i]);
    }

    public static byte[] ulawEncode(short[] pcm) {
        byte[] out = new byte[pcm.length];
        for (int i = 0; i < pcm.length; i++) out[i] = linearToUlaw(pcm[i]);
        return out;
    }

    public static short[] ulawDecode(byte[] ulaw) {
        short[] out = new short[ulaw.length];
        for (int i = 0; i < ulaw.length; i++) out[i] = ulawToLinear(ulaw[i]);
        return out;
    }

    /** 16-bit samples as little-endian bytes, the order AudioTrack plays. */
    public static byte[] toBytes(short[] pcm) {
        // Example: sample 0x1234 becomes the bytes 0x34, 0x12.
        byte[] out = new byte[pcm.length * 2];
        for (int i = 0; i < pcm.length; i++) {
            out[2 * i] = (byte) pcm[i];
            out[2 * i + 1] = (byte) (pcm[i] >> 8);
        }
        return out;
    }
}
