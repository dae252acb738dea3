/*
 * Plays mono 16-bit PCM through an AudioTrack. Incoming sample arrays go into a blocking queue,
 * and a dedicated writer thread takes them and writes them to the track. The END sentinel or an
 * interrupt ends the loop, after which the thread stops and releases the track and reports
 * handleStopped.
 */
package com.ixnotec.dragon.toolkit.audio.sinks;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioType;

import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

/** Plays mono 16-bit PCM on the speaker through an AudioTrack, written from its own thread. */
public class SpeakerPlayerSink extends PlayerSink {
    /**
     * Compared by identity to end the writer loop; newChunksInternal never queues empty arrays.
     */
    private static final short[] END = new short[0];

    private final LinkedBlockingQueue<short[]> _queue = new LinkedBlockingQueue<short[]>();
    private AudioTrack _track;
    private Thread _writer;

    public SpeakerPlayerSink(AudioType audioType) {
        super(audioType, null);
    }

    @Override
    protected boolean isCodecSupported(AudioType audioType) {
        return audioType.encoding == AudioType.Encoding.PCM_16;
    }

    @Override
    protected boolean startPlayingInternal(AudioType audioType) {
        int min = AudioTrack.getMinBufferSize(audioType.frequency, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        // The buffer is 4096 bytes or the platform minimum, whichever is larger. At 8000 Hz mono
        // 16-bit, 4096 bytes hold 256 ms.
        final AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, audioType.frequency,
                AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, Math.max(min, 4096),
                AudioTrack.MODE_STREAM);
        // A track that failed to initialize is released and the start fails, which PlayerSink
        // reports as onStopped.
        if (track.getState() != AudioTrack.STATE_INITIALIZED) {
            track.release();
            return false;
        }
        _track = track;
        // Drops leftovers from an earlier session before the new writer starts.
        _queue.clear();
        track.play();
        _writer = new Thread("SpeakerPlayerSink") {
            @Override
            public void run() {
                boolean started = false;
                try {
                    // take blocks until data, END or an interrupt arrives. A MODE_STREAM write
                    // blocks while the track buffer is full, which paces the loop.
                    for (short[] b = _queue.take(); b != END; b = _queue.take()) {
                        track.write(b, 0, b.length);
                        if (!started) {
                            started = true;
                            // onStarted follows the first buffer written, not play(); if END comes
                            // first, only onStopped is reported.
                            handleStarted();
                        }
                    }
                } catch (InterruptedException e) {
                    // stopped
                }
                // Reached on both END and interrupt, so the track is stopped and released on this
                // thread before handleStopped.
                track.stop();
                track.release();
                handleStopped();
            }
        };
        _writer.start();
        return true;
    }

    @Override
    protected void stopPlayingInternal() {
        if (_writer != null) {
            // The interrupt ends take() at once and drops queued audio. The thread keeps its own
            // track reference, so clearing the fields here does not affect the release.
            _writer.interrupt();
            _writer = null;
            _track = null;
        }
    }

    @Override
    protected void newChunksInternal(List<AudioChunk> chunks) {
        for (AudioChunk c : chunks) {
            if (c.audioShorts != null && c.audioShorts.length > 0) _queue.add(c.audioShorts);
        }
    }

    @Override
    protected void noNewChunksInternal() {
        // Queued after all earlier chunks, so everything already queued is written before the
        // writer stops.
        _queue.add(END);
    }
}
