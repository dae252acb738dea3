/*
 * Wraps a native audio library, loaded when the class is first used, behind the NativeAudio
 * interface. initialize creates one native audio handle, and createRecorder and createPlayer need
 * it; each returns a wrapper around its own native handle, or null on failure. The recorder
 * wrapper reads sample blocks into a reused buffer and hands out timestamped copies. The player
 * wrapper keeps the samples it has written until the native side reports a start time, then turns
 * them into timestamped chunks that callers drain through getPlayedAudio.
 */
package com.ixnotec.dragon.toolkit.audio.nat;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.oem.api.Logger;

import java.util.LinkedList;

import junit.framework.Assert;

/**
 * JNI access to platform native audio recorder and player.
 */
/* package */class NativeAudioImpl implements NativeAudio {
    
    static {
        // Runs once when the class is first initialized, so the native methods below are linked
        // before any instance can call them.
        System.loadLibrary("dmt_audio");
    }

    @Override
    public boolean initialize() {
        // Destroys any handle from an earlier initialize first, so calling it twice keeps only the
        // newest native audio object; zero means no handle exists.
        if (_audio != 0) {
            audioDestroy(_audio);
        }
        _audio = audioCreate();
        return _audio != 0;
    }
    
    @Override
    public void release() {
        if (_audio != 0) {
            audioDestroy(_audio);
            // Zeroing the handle makes release harmless to repeat, and createRecorder and
            // createPlayer return null until initialize runs again.
            _audio = 0;
        }
    }

    @Override
    public Recorder createRecorder(int frequency) {
        if (_audio != 0) {
            // The last argument is passed as requestSizeMs; a zero native handle means creation
            // failed and is reported as null.
            long r = recorderCreate(_audio, frequency, 400);
            if (r == 0) return null;
            return new RecorderImpl(r);
        } else {
            return null;
        }
    }

    @Override
    public Player createPlayer(int frequency) {
        if (_audio != 0) {
            long p = playerCreate(_audio, frequency, 400);
            if (p != 0) {
                return new PlayerImpl(p);
            } else {
                return null;
            }
        } else {
            return null;
        }
    }
    
    static native void audioDestroy(long audio);
    static native long audioCreate();
    static native long recorderCreate(long audio, int frequency, int requestSizeMs);
    static native void recorderDestroy(long recorder);
    static native int recorderRead(long recorder, short[] buffer);
    static native int recorderStart(long recorder);
    static native int recorderStop(long recorder);
    static native int getRecorderBufferDuration(long recorder);
    static native int getRecorderBufferSize(long recorder);
    static native long playerCreate(long audio, int frequency, int requestSizeMs);
    static native void playerDestroy(long player);
    static native boolean playerStart(long player);
    static native boolean playerStop(long player);
    static native int playerWrite(long player, short[] buffer);
    static native boolean playerStalled(long player);
    static native boolean playerHasStartTime(long player);
    static native int getPlayerStartTime(long player);
    
    private long _audio;
    
    private static final class RecorderImpl implements Recorder {
        
        private RecorderImpl(long recorder) {
            Assert.assertTrue(recorder != 0);
            _recorder = recorder;
            // The sample buffer is sized once from the native recorder and reused by every read;
            // the buffer duration is cached for getBufferSizeMs.
            _buffer = new short[getRecorderBufferSize(recorder)];
            _bufferSizeMs = getRecorderBufferDuration(_recorder);
        }

        @Override
        public boolean start() {
            Assert.assertTrue(_recorder != 0);
            // Native status 0 means success.
            return recorderStart(_recorder) == 0;
        }

        @Override
        public boolean stop() {
            Assert.assertTrue(_recorder != 0);
            return recorderStop(_recorder) == 0;
        }

        @Override
        public int getBufferSizeMs() {
            return _bufferSizeMs;
        }

        @Override
        public AudioChunk read() {
            Assert.assertTrue(_recorder != 0);
            // Fills _buffer and returns the samples' timestamp; 0 is taken as no data ready, so
            // callers poll until null.
            int timestamp = recorderRead(_recorder, _buffer);
            if (timestamp == 0) return null;
            // Cloning gives each chunk its own array, since the next read overwrites _buffer; the
            // type is PCM_16k whatever frequency the recorder was created with.
            AudioChunk ret = new AudioChunk(AudioType.PCM_16k, _buffer.clone(), timestamp);
            // Consecutive chunks are expected to be contiguous: if the previous chunk ended at
            // 1400, this one should start at 1400. A gap or overlap is only logged, and the chunk
            // is still returned.
            if (_lastChunk != null && _lastChunk.audioEndTimestamp != timestamp) {
                Logger.warn(this, "Audio timestamp mismatch: " + _lastChunk.audioEndTimestamp + " != " + timestamp);
            }
            _lastChunk = ret;
            return ret;
        }

        @Override
        public void release() {
            Assert.assertTrue(_recorder != 0);
            recorderDestroy(_recorder);
            // After zeroing, further calls on this wrapper fail their assertions rather than
            // reaching a destroyed native object.
            _recorder = 0;
        }
        
        private long _recorder;
        private AudioChunk _lastChunk;
        private final int _bufferSizeMs;
        private final short[] _buffer;
    }
    
    private static final class PlayerImpl implements Player {
        
        private PlayerImpl(long player) {
            Assert.assertTrue(player != 0);
            _player = player;
            _playingBuffers = new LinkedList<short[]>();
            _playedBuffers = new LinkedList<AudioChunk>();
        }
        
        @Override
        public boolean start() {
            Assert.assertTrue(_player != 0);
            if (playerStart(_player)) {
                return true;
            } else {
                return false;
            }
        }

        @Override
        public boolean stop() {
            Assert.assertTrue(_player != 0);
            return playerStop(_player);
        }

        @Override
        public int write(short[] buffer) {
            Assert.assertTrue(_player != 0);
            int written = playerWrite(_player, buffer);
            Assert.assertTrue(written <= buffer.length);
            if (written > 0) {
                // A partial write keeps just the accepted prefix, e.g. 600 of 1000 samples gives a
                // 600-sample array; a full write queues the caller's own array, not a copy.
                if (written < buffer.length) {
                    short[] buffer_new = new short[written];
                    System.arraycopy(buffer, 0, buffer_new, 0, written);
                    buffer = buffer_new;
                }
                _playingBuffers.add(buffer);
            }
            
            // see if playing has started
            if (!_startTimeDetermined) {
                // The start time is captured when the native side first reports one, and the
                // played duration restarts at zero; if it stops reporting, the next report begins
                // a fresh timeline.
                if (playerHasStartTime(_player)) {
                    _startTimeDetermined = true;
                    _startTime = getPlayerStartTime(_player);
                    _playedDuration = 0;
                }
            } else {
                if (!playerHasStartTime(_player)) {
                    _startTimeDetermined = false;
                }
            }
            
            if (_startTimeDetermined) {
                // Pending buffers are stamped back to back: with start time 1000 and buffers
                // lasting 200 and 100, the chunks get 1000 and 1200, and _playedDuration becomes
                // 300. Without a start time they keep accumulating.
                for (short[] b : _playingBuffers) {
                    AudioChunk chunk = new AudioChunk(AudioType.PCM_16k, b, _startTime + _playedDuration);
                    _playedDuration += chunk.audioDuration;
                    _playedBuffers.add(chunk);
                }
                _playingBuffers.clear();
            }
            
            return written;
        }
        
        @Override
        public boolean isStalled() {
            Assert.assertTrue(_player != 0);
            return playerStalled(_player);
        }

        @Override
        public void release() {
            Assert.assertTrue(_player != 0);
            playerDestroy(_player);
            _player = 0;
        }

        @Override
        public AudioChunk getPlayedAudio() {
            AudioChunk ret = null;
            if (!_playedBuffers.isEmpty()) {
                // Returns the oldest stamped chunk, or null when none waits, so callers loop until
                // null.
                ret = _playedBuffers.remove();
            }
            return ret;
        }
        
        private long _player;
        private final LinkedList<short[]> _playingBuffers;
        private final LinkedList<AudioChunk> _playedBuffers;
        
        private boolean _startTimeDetermined;
        private int _startTime;
        private int _playedDuration;
    }

}
