/*
 * Base for sinks that play audio. startPlaying checks the codec and starts the subclass, then
 * chunks from the connected source go to newChunksInternal as they arrive. When the source closes,
 * the sink flushes and calls noNewChunksInternal. The subclass reports back through handleStarted
 * and handleStopped, which post the listener calls to the handler, and it can pull more audio
 * through handleAudioNeeded. _playing gates all pulling.
 */
package com.ixnotec.dragon.toolkit.audio.sinks;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioSink;
import com.ixnotec.dragon.toolkit.audio.AudioSource;
import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.oem.api.Logger;
import com.ixnotec.dragon.toolkit.oem.api.NMTHandler;
import com.ixnotec.dragon.toolkit.oem.impl.HandlerOem;

import java.util.List;

/**
 * An AudioSink that plays: the subclass's *Internal methods do the playing and report back
 * through handleStarted/handleStopped. Listener calls run on the given handler's thread.
 */
public abstract class PlayerSink extends AudioSink<AudioChunk> {
    public interface Listener {
        void onStarted(PlayerSink sink);

        void onStopped(PlayerSink sink);
    }

    private final AudioType _audioType;
    private final NMTHandler _handler;
    private Listener _listener;
    /**
     * True from a successful start until handleStopped; no chunks are pulled while it is false.
     */
    private boolean _playing;

    protected PlayerSink(AudioType audioType, NMTHandler handler) {
        _audioType = audioType;
        _handler = handler != null ? handler : new HandlerOem();
    }

    public void startPlaying(Listener listener) {
        // Set before any check, so a failure below still reaches this listener as onStopped.
        _listener = listener;
        if (!isCodecSupported(_audioType)) {
            Logger.error(this, "Audio type not supported: " + _audioType);
            // An unsupported type or a failed start gives onStopped with no onStarted.
            handleStopped();
            return;
        }
        if (!startPlayingInternal(_audioType)) {
            handleStopped();
            return;
        }
        _playing = true;
        AudioSource<AudioChunk> source = getConnectedSource();
        if (source != null) {
            // Hands over at once any chunks that queued up before playback started.
            chunksAvailable(source);
            // If the source is already inactive, the subclass is told of the end right away, after
            // the chunks just handed over.
            if (!source.isActive()) noNewChunksInternal();
        }
    }

    public void stopPlaying() {
        if (_playing) stopPlayingInternal();
    }

    @Override
    public void chunksAvailable(AudioSource<AudioChunk> source) {
        // While not playing, nothing is pulled, so the chunks stay queued in the source for this
        // sink.
        if (_playing) {
            List<AudioChunk> chunks = source.getAllAudioChunksForSink(this);
            if (!chunks.isEmpty()) newChunksInternal(chunks);
        }
    }

    @Override
    public void framesDropped(AudioSource<AudioChunk> source) {
    }

    @Override
    public void sourceClosed(AudioSource<AudioChunk> source) {
        if (_playing) {
            // Pulls the last chunks before signalling the end, so no queued chunk is skipped.
            chunksAvailable(source);
            noNewChunksInternal();
        }
    }

    protected abstract boolean isCodecSupported(AudioType audioType);

    protected abstract boolean startPlayingInternal(AudioType audioType);

    protected abstract void stopPlayingInternal();

    protected abstract void newChunksInternal(List<AudioChunk> chunks);

    /** The source is closed: play what is queued, then stop. */
    protected abstract void noNewChunksInternal();

    /** The player could take ms more audio now. */
    protected void handleAudioNeeded(int ms) {
        AudioSource<AudioChunk> source = getConnectedSource();
        if (source != null) chunksAvailable(source);
    }

    /** These chunks have been played. */
    protected void handleChunksPlayed(List<AudioChunk> chunks) {
    }

    protected void handleStarted() {
        // The listener is read when this is called, so a later startPlaying with another listener
        // does not redirect a callback already posted.
        final Listener l = _listener;
        if (l != null) {
            _handler.postToLooper(new Runnable() {
                @Override
                public void run() {
                    l.onStarted(PlayerSink.this);
                }
            });
        }
    }

    protected void handleStopped() {
        // Cleared before posting, so chunks arriving from now on are ignored even before the
        // listener runs.
        _playing = false;
        final Listener l = _listener;
        if (l != null) {
            _handler.postToLooper(new Runnable() {
                @Override
                public void run() {
                    l.onStopped(PlayerSink.this);
                }
            });
        }
    }
}
