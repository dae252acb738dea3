/*
 * Feeds queued 16-bit sample arrays to a native player and reports progress through PlayerSink.
 * Incoming chunks are queued and written at once by tryWrite. A Handler runnable, started with
 * playback, keeps retrying writes, collecting played chunks and asking for more audio. After the
 * source signals no more input, playback stops once the player is stalled with an empty queue.
 * stopPlayingInternal releases the player and clears _playing, which ends the polling loop.
 */
package com.ixnotec.dragon.toolkit.audio.nat;

import android.os.Handler;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.audio.sinks.PlayerSink;
import com.ixnotec.dragon.toolkit.oem.api.Logger;
import com.ixnotec.dragon.toolkit.oem.api.NMTHandler;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Plays audio through the platform native audio player.
 */
/* package */class NativePlayerSink extends PlayerSink {

    NativePlayerSink(AudioType audioType, NativeAudio audio, NMTHandler handler) {
        super(audioType, handler);
        _audio = audio;
        _buffers = new LinkedList<short[]>();
    }

    @Override
    protected boolean isCodecSupported(AudioType audioType) {
        return (audioType.encoding == AudioType.Encoding.PCM_16 && audioType.frequency == 16000);
    }

    @Override
    protected void newChunksInternal(List<AudioChunk> chunks) {
        for (AudioChunk chunk : chunks) {
            // Empty chunks are dropped here, so no zero-length array is queued for the player.
            if (chunk.audioShorts.length > 0) {
                _buffers.add(chunk.audioShorts);
            } else {
                Logger.warn(this, "Skipping empty audio chunk");
            }
        }
        
        tryWrite();
    }

    @Override
    protected void noNewChunksInternal() {
        // Ignored unless playing; handleNoMore may stop playback at once or leave the polling
        // runnable to stop it later.
        if (!_playing) return;
        handleNoMore();
    }

    @Override
    protected boolean startPlayingInternal(AudioType audioType) {
        // Only one player may exist at a time; a second start fails rather than replacing it.
        if (_player != null) {
            return false;
        }

        _player = _audio.createPlayer(audioType.frequency);
        if (_player == null) {
            return false;
        }

        // A player that fails to start is released and forgotten, so a later start can try again.
        if (!_player.start()) {
            _player.release();
            _player = null;
            return false;
        }

        _noMore = false;
        _started = false;
        _playing = true;

        // The Handler is bound to the calling thread's Looper, so the runnable runs on the thread
        // that started playback.
        final Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                if ((_player != null) && _playing) {

                    final boolean written = tryWrite();

                    if (_playing) {
                        // While audio is flowing, queued or still expected, it polls every 200 ms.
                        // Otherwise it checks for the end and, if still playing, polls every 400
                        // ms.
                        if (written || !_noMore || !_buffers.isEmpty()) {
                            // Still active, poll more often
                            handler.postDelayed(this, REQUEST_SIZE_MS / 2);
                        } else {
                            handleNoMore();
                            if (_playing) {
                                // Inactive, poll less often
                                handler.postDelayed(this, REQUEST_SIZE_MS);
                            }
                        }
                    }
                }
            }
        });

        return true;
    }

    @Override
    protected void stopPlayingInternal() {
        if (!_playing) return;
        _player.stop();
        _player.release();
        _player = null;
        _playing = false;
        handleStopped();
    }

    private boolean tryWrite() {
        if (!_playing) {
            return false;
        }

        int written = 0;

        while (!_buffers.isEmpty()) {
            final short[] wasBuffer = _buffers.remove();

            int actuallyWritten = _player.write(wasBuffer);

            // A negative result logs an error and ends this pass; the polling runnable tries again
            // later.
            if (actuallyWritten < 0) {
                Logger.error(this, "Error writing audio buffer");
                break;
            } else if (actuallyWritten == 0) {
                // Zero means the player took nothing, so the buffer goes back to the front to keep
                // order and is retried on the next pass.
                if (wasBuffer.length > 0) {
                    _buffers.addFirst(wasBuffer);
                }
                break;
            } else {
                written += actuallyWritten;
                if (actuallyWritten < wasBuffer.length) {
                    /* Repeat write of unwritten suffix */
                    short[] remainder = new short[wasBuffer.length - actuallyWritten];
                    System.arraycopy(wasBuffer, actuallyWritten, remainder, 0, remainder.length);
                    _buffers.addFirst(remainder);
                    break;
                }
            }
        }

        // Requests more audio whenever the queue is empty, even if nothing was written this pass.
        if (_buffers.isEmpty()) {
            handleAudioNeeded(REQUEST_SIZE_MS);
        }

        if (!_started && written > 0) {
            _started = true;
            handleStarted();
        }

        // Played chunks are collected only after a successful write, since the player stamps them
        // inside write.
        if (written > 0) {
            AudioChunk chunk;
            ArrayList<AudioChunk> chunks = new ArrayList<AudioChunk>();
            do {
                chunk = _player.getPlayedAudio();
                if (chunk != null) {
                    chunks.add(chunk);
                }
            } while (chunk != null);

            if (!chunks.isEmpty()) {
                handleChunksPlayed(chunks);
            }
        }

        return (written > 0);
    }

    private void handleNoMore() {
        _noMore = true;
        // Stopping needs both a stalled player and an empty queue; otherwise _noMore stays set and
        // the polling runnable calls this again.
        if (_player.isStalled()) {
            if (_buffers.isEmpty()) {
                stopPlayingInternal();
            }
        }
    }

    // Amount of audio requested at a time, in ms.
    private final static int REQUEST_SIZE_MS = 400;

    private boolean _noMore;
    private boolean _started;

    private boolean _playing;
    private final NativeAudio _audio;
    private NativeAudio.Player _player;

    private final LinkedList<short[]> _buffers;
}
