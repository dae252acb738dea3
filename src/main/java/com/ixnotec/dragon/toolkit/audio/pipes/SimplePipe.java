package com.ixnotec.dragon.toolkit.audio.pipes;

import com.ixnotec.dragon.toolkit.audio.AudioSink;
import com.ixnotec.dragon.toolkit.audio.AudioSource;
import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.oem.api.NMTHandler;

import java.util.LinkedList;

/**
 * Takes the chunks of one connected source and gives them on to its own sinks, through
 * processChunk (unchanged here). With a handler, the work runs on that handler's thread.
 */
public class SimplePipe<T> extends AudioSource<T> {
    private final NMTHandler _handler;
    private final LinkedList<T> _chunks = new LinkedList<T>();
    private AudioSource<T> _source;
    private boolean _closed;

    private final AudioSink<T> _input = new AudioSink<T>() {
        @Override
        public void chunksAvailable(final AudioSource<T> source) {
            run(new Runnable() {
                @Override
                public void run() {
                    for (T in : source.getAllAudioChunksForSink(_input)) {
                        T out = processChunk(in);
                        if (out != null) {
                            synchronized (SimplePipe.this) {
                                _chunks.add(out);
                            }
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
                    _closed = true;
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

    private void run(Runnable r) {
        if (_handler == null) {
            r.run();
        } else {
            _handler.postToLooper(r);
        }
    }

    public void connectAudioSource(AudioSource<T> source) {
        _source = source;
        _closed = false;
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

    @Override
    public boolean isActive() {
        return !_closed || !isEmpty();
    }

    @Override
    protected synchronized T getAudioChunk() {
        return _chunks.poll();
    }

    @Override
    public synchronized int getChunksAvailable() {
        return _chunks.size();
    }
}
