/*
 * Feeds one second of 16-bit little-endian PCM through BurstFileRecorderSource into an anonymous
 * sink and checks what arrives. The sink connects itself to the source and drains every chunk it
 * is told about. The assertions run right after startRecording, so the test expects recording,
 * delivery and the close notice to have finished by the time that call returns. It then checks the
 * chunk count, the second chunk's timestamp and that every sample comes back in order.
 */
package com.ixnotec.dragon.toolkit.audio.sources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioSink;
import com.ixnotec.dragon.toolkit.audio.AudioSource;
import com.ixnotec.dragon.toolkit.audio.AudioType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

/** J14: a PCM stream read into chunks and handed to a sink, then closed. */
@RunWith(RobolectricTestRunner.class)
public class BurstFileRecorderSourceTest {
    @Test
    public void littleEndianPcmReachesTheSink() {
        int n = 16000; // one second at 16 kHz: three 400 ms buffers
        byte[] pcm = new byte[n * 2];
        for (int i = 0; i < n; i++) {
            // Sample i is stored low byte first, so decoding gives (short) i back; for example, i
            // = 300 is stored as bytes 0x2C, 0x01.
            pcm[2 * i] = (byte) i;
            pcm[2 * i + 1] = (byte) (i >> 8);
        }
        BurstFileRecorderSource source = new BurstFileRecorderSource(AudioType.PCM_16k, new ByteArrayInputStream(pcm));
        final List<AudioChunk> got = new ArrayList<AudioChunk>();
        final boolean[] closed = new boolean[1];
        // The sink copies each batch out at once with getAllAudioChunksForSink, so got keeps every
        // chunk in arrival order.
        new AudioSink<AudioChunk>() {
            @Override
            public void chunksAvailable(AudioSource<AudioChunk> s) {
                got.addAll(s.getAllAudioChunksForSink(this));
            }

            @Override
            public void framesDropped(AudioSource<AudioChunk> s) {
            }

            @Override
            public void sourceClosed(AudioSource<AudioChunk> s) {
                closed[0] = true;
            }
        }.connectAudioSource(source);
        source.startRecording();

        assertTrue(closed[0]);
        // A 400 ms buffer at 16 kHz holds 6400 samples, and 16000 / 6400 = 2.5, so the third chunk
        // carries only the remaining 3200 samples.
        assertEquals(3, got.size());
        assertEquals(400, got.get(1).audioTimestamp);
        int k = 0;
        for (AudioChunk c : got) {
            for (short s : c.audioShorts) {
                assertEquals((short) k++, s);
            }
        }
        // k counts every decoded sample, so this proves the partial last chunk lost nothing.
        assertEquals(n, k);
    }
}
