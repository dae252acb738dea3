/*
 * Walks an MP3 stream frame by frame. stripID3v2Tag is meant to run once first. Then each frame
 * takes a getNextBufferSize call, which reads and keeps the four header bytes. A fillBuffer call
 * follows, with a buffer of that length; it puts the kept header in front and reads the rest of
 * the frame. The pushback stream lets the tag check give back the bytes it read when they are not
 * a tag.
 */
package com.ixnotec.dragon.toolkit.audio.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

/** Splits an MPEG audio layer III stream into frames by reading each frame header. */
public class Mp3HeaderParser {
    private static final int[] BITRATES_V1 = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 0};
    private static final int[] BITRATES_V2 = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160, 0};
    private static final int[] RATES_V1 = {44100, 48000, 32000, 0};

    private final PushbackInputStream _in;
    private final byte[] _header = new byte[4];
    private boolean _haveHeader;

    public Mp3HeaderParser(InputStream in) {
        // The pushback room of 10 bytes matches the tag header that stripTag may have to unread.
        _in = new PushbackInputStream(in, 10);
    }

    /** Skips an ID3v2 tag at the start of the stream, if there is one. */
    public void stripID3v2Tag() {
        try {
            stripTag();
        } catch (IOException e) {
            // a stream that cannot be read has no frames either; getNextBufferSize says so
        }
    }

    private void stripTag() throws IOException {
        byte[] tag = new byte[10];
        int n = readFully(tag, 0, 10);
        if (n == 10 && tag[0] == 'I' && tag[1] == 'D' && tag[2] == '3') {
            // Each of the four size bytes gives its low seven bits, making a 28-bit length; e.g.
            // bytes 00 00 02 01 give 2*128+1 = 257 bytes to skip after the 10-byte header.
            long size = ((tag[6] & 0x7f) << 21) | ((tag[7] & 0x7f) << 14) | ((tag[8] & 0x7f) << 7) | (tag[9] & 0x7f);
            while (size > 0) {
                long skipped = _in.skip(size);
                // The loop stops as soon as skip makes no progress.
                if (skipped <= 0) break;
                size -= skipped;
            }
        } else if (n > 0) {
            // Not a tag, or a stream shorter than 10 bytes: what was read is pushed back so frame
            // parsing starts at the first byte.
            _in.unread(tag, 0, n);
        }
    }

    /** Reads the next frame header and returns the frame's length in bytes, or -1 at the end or on a bad header. */
    public int getNextBufferSize() {
        if (readFully(_header, 0, 4) < 4) return -1;
        _haveHeader = true;
        int b1 = _header[1] & 0xff, b2 = _header[2] & 0xff;
        // The first byte and the top three bits of the second must all be set.
        if ((_header[0] & 0xff) != 0xff || (b1 & 0xe0) != 0xe0) return -1;
        int version = (b1 >> 3) & 3; // 3: MPEG 1, 2: MPEG 2, 0: MPEG 2.5
        int rateIndex = (b2 >> 2) & 3;
        int bitrate = (version == 3 ? BITRATES_V1 : BITRATES_V2)[(b2 >> 4) & 0xf] * 1000;
        int rate = RATES_V1[rateIndex] / (version == 3 ? 1 : version == 2 ? 2 : 4);
        if (bitrate == 0 || rate == 0 || version == 1) return -1;
        int padding = (b2 >> 1) & 1;
        // Example: header FF FB 90 gives version 3, bitrate index 9 so 128000, rate index 0 so
        // 44100, and padding 0. That makes 144*128000/44100 = 417 bytes, header included.
        return (version == 3 ? 144 : 72) * bitrate / rate + padding;
    }

    /** Fills buffer with the frame whose header getNextBufferSize read; returns the bytes filled. */
    public int fillBuffer(byte[] buffer) {
        int off = 0;
        if (_haveHeader) {
            System.arraycopy(_header, 0, buffer, 0, Math.min(4, buffer.length));
            off = Math.min(4, buffer.length);
            // Cleared so a second fillBuffer without a new header reads straight from the stream.
            _haveHeader = false;
        }
        // An ended or failing stream adds nothing, so the count can fall short of buffer.length.
        return off + Math.max(0, readFully(buffer, off, buffer.length - off));
    }

    /** Reads up to len bytes; fewer at the end of the stream or on a read error. */
    private int readFully(byte[] b, int off, int len) {
        int total = 0;
        try {
            while (total < len) {
                int n = _in.read(b, off + total, len - total);
                if (n < 0) break;
                total += n;
            }
        } catch (IOException e) {
            // what was read so far is all there is
        }
        return total;
    }
}
