/*
 * Chains a source to downstream sinks. Its private sink _input listens to the upstream source,
 * drains and transforms the chunks through processChunk, queues the results in the inherited queue
 * and notifies its own sinks. Dropped-frame and close events are forwarded the same way. All of
 * this runs through run, inline or on the handler's looper.
 */
package com.ixnotec.dragon.toolkit.audio.pipes;

import com.ixnotec.dragon.toolkit.audio.AudioSink;
import com.ixnotec.dragon.toolkit.audio.AudioSource;
import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.audio.QueuedAudioSource;
import com.ixnotec.dragon.toolkit.oem.api.NMTHandler;

/**
 * Takes the chunks of one connected source and gives them on to its own sinks, through
 * processChunk (unchanged here). With a handler, the work runs on that handler's thread.
 */
public class SimplePipe<T> extends QueuedAudioSource<T> {
    private final NMTHandler _handler;
    /**
     * Used only to report the audio type; chunks arrive through _input.
     */
    private AudioSource<T> _source;

    private final AudioSink<T> _input = new AudioSink<T>() {
        @Override
        public void chunksAvailable(final AudioSource<T> source) {
            run(new Runnable() {
                @Override
                public void run() {
                    // Drains everything queued for this pipe and queues each non-null result. It
                    // then notifies downstream once per batch, not once per chunk.
                    for (T in : source.getAllAudioChunksForSink(_input)) {
                        T out = processChunk(in);
                        if (out != null) {
                            addChunk(out);
                        }
                    }
                    notifyChunksAvailable();
                }
            });
        }

        @Override
        public void framesDropped(AudioSource<T> source) {
            run(new Runnable() {
                @Override
                public void run() {
                    notifyFramesDropped();
                }
            });
        }

        @Override
        public void sourceClosed(AudioSource<T> source) {
            run(new Runnable() {
                @Override
                public void run() {
                    // The queue is marked closed before notifying, so downstream sinks checking
                    // isActive still see true while queued chunks remain.
                    setClosed(true);
                    notifySourceClosed();
                }
            });
        }
    };

    public SimplePipe() {
        this(null);
    }

    public SimplePipe(NMTHandler handler) {
        _handler = handler;
    }

    /**
     * With no handler, the work runs inline on the caller's thread, so upstream callbacks reach
     * downstream synchronously.
     */
    private void run(Runnable r) {
        if (_handler == null) {
            r.run();
        } else {
            _handler.postToLooper(r);
        }
    }

    public void connectAudioSource(AudioSource<T> source) {
        _source = source;
        // Reopens the queue, so a pipe closed by an earlier source becomes active again.
        setClosed(false);
        _input.connectAudioSource(source);
    }

    public void disconnectAudioSource() {
        _input.disconnectAudioSource();
        _source = null;
    }

    /** The chunk to pass on for in, or null to drop it. */
    protected T processChunk(T in) {
        return in;
    }

    @Override
    public AudioType getAudioType() {
        return _source == null ? null : _source.getAudioType();
    }
}
