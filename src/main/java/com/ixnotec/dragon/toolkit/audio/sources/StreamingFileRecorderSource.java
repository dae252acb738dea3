/*
 * Feeds a raw PCM file in as if it were being recorded. startRecordingInternal opens the file and
 * posts a reader that reads one chunk's bytes, converts them to samples, sends them through
 * handleNewAudio and reposts itself 20 ms later. At end of file the reader starts the file again
 * when looping, otherwise it closes. close removes the pending reader and calls
 * handleSourceClosed, and stopRecording takes the same path. Timestamps advance by each chunk's
 * audio length, not by wall-clock time.
 */
package com.ixnotec.dragon.toolkit.audio.sources;

import android.os.Handler;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.audio.AudioType.Encoding;
import com.ixnotec.dragon.toolkit.oem.api.Logger;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Plays a little-endian 16-bit PCM file in as if it were recorded: one 20 ms chunk every 20 ms,
 * from the start again at the end when looping.
 */
public class StreamingFileRecorderSource extends RecorderSource<AudioChunk> {
    private static final int CHUNK_MS = 20;

    private final String _fileName;
    private final boolean _looping;
    private InputStream _in;
    /**
     * File reads run on this android.os.Handler; listener callbacks still go through the base
     * class's handler.
     */
    private Handler _handler;
    private Runnable _reader;
    private long _timestamp;

    public StreamingFileRecorderSource(AudioType audioType, String fileName, boolean looping) {
        super(audioType, null);
        _fileName = fileName;
        _looping = looping;
    }

    @Override
    protected boolean isCodecSupported(AudioType audioType) {
        return audioType.encoding == Encoding.PCM_16;
    }

    @Override
    protected boolean startRecordingInternal(final AudioType audioType) {
        try {
            _in = new FileInputStream(_fileName);
        } catch (IOException e) {
            Logger.error(this, "Cannot open " + _fileName, e);
            return false;
        }
        _timestamp = 0;
        // Binds to the looper of the thread that calls startRecording, which must have one; every
        // read then runs on that thread.
        _handler = new Handler();
        // Two bytes per sample: 20 ms at 16000 Hz is 320 samples, or 640 bytes.
        final byte[] buf = new byte[audioType.getSampleCount(CHUNK_MS) * 2];
        _reader = new Runnable() {
            private boolean _started;

            @Override
            public void run() {
                int n = read(buf);
                // n is 0 at end of file and -1 after a read error. When looping, the file is read
                // again once, so an empty file ends the recording instead of looping forever.
                if (n <= 0 && _looping) {
                    reopen();
                    n = read(buf);
                }
                if (n <= 0) {
                    close();
                    return;
                }
                // A trailing odd byte is dropped: a final read of 101 bytes gives 50 samples.
                short[] samples = new short[n / 2];
                for (int i = 0; i < samples.length; i++) {
                    // The low byte is masked to 0..255 and the high byte keeps its sign through
                    // the shift. Bytes 0x34, 0x12 give 4660, and bytes 0x00, 0x80 give -32768.
                    samples[i] = (short) ((buf[2 * i] & 0xff) | (buf[2 * i + 1] << 8));
                }
                // onStarted is posted with the first chunk, so an empty file reports only
                // onStopped.
                if (!_started) {
                    _started = true;
                    handleStarted();
                }
                AudioChunk chunk = new AudioChunk(audioType, samples, _timestamp);
                // The next chunk starts where this one ended, so timestamps stay continuous across
                // loops.
                _timestamp = chunk.audioEndTimestamp;
                handleNewAudio(chunk);
                _handler.postDelayed(this, CHUNK_MS);
            }
        };
        _handler.post(_reader);
        return true;
    }

    @Override
    protected void stopRecordingInternal() {
        close();
    }

    private int read(byte[] buf) {
        try {
            int total = 0;
            while (total < buf.length) {
                int n = _in.read(buf, total, buf.length - total);
                // Short reads are repeated until buf is full, so a chunk is short only at end of
                // file.
                if (n < 0) break;
                total += n;
            }
            return total;
        } catch (IOException e) {
            // An IO error returns -1, which the reader treats like end of file.
            Logger.error(this, "Read failed: " + e);
            return -1;
        }
    }

    private void reopen() {
        try {
            _in.close();
            _in = new FileInputStream(_fileName);
        } catch (IOException e) {
            // If reopening fails, _in stays closed, so the next read fails and the recording ends.
            Logger.error(this, "Cannot reopen " + _fileName, e);
        }
    }

    private void close() {
        // After the first call this returns at once, so handleSourceClosed fires only once even if
        // stopRecording follows the end of file.
        if (_in == null) return;
        // Removes the pending next read so it never runs against a null stream.
        _handler.removeCallbacks(_reader);
        try {
            _in.close();
        } catch (IOException e) {
            // nothing left to read anyway
        }
        _in = null;
        handleSourceClosed();
    }
}
