/*
 * Hands chunks from one producer to many sinks that each read at their own pace. Subclasses supply
 * chunks through getAudioChunk(). The first sink to call getAllAudioChunksForSink drains all of
 * them into a pending list for every connected sink, then takes its own list. The notify methods
 * pass each event to every sink through that sink's run method. The sink map and the pending lists
 * are guarded by this object's lock.
 */
package com.ixnotec.dragon.toolkit.audio;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Gives audio chunks to its sinks. New chunks come from getAudioChunk(); each chunk taken from
 * there goes to every sink connected at that time, which reads it with getAllAudioChunksForSink.
 */
public abstract class AudioSource<T> {
    /**
     * Each connected sink, with the chunks it has not read yet. Insertion order sets the order in
     * which sinks are notified.
     */
    private final Map<AudioSink<T>, List<T>> _sinks = new LinkedHashMap<AudioSink<T>, List<T>>();

    public abstract AudioType getAudioType();

    /** false once the source is closed and has nothing left to give. */
    public abstract boolean isActive();

    /** The next chunk not yet handed to the sinks, or null. */
    protected abstract T getAudioChunk();

    /** Chunks still waiting in getAudioChunk(). */
    public abstract int getChunksAvailable();

    public boolean isEmpty() {
        return getChunksAvailable() == 0;
    }

    /**
     * A sink that is already present is ignored, so its unread chunks survive. A new sink starts
     * with an empty list and sees only the chunks drained after it joined.
     */
    synchronized void addAudioSink(AudioSink<T> sink) {
        if (!_sinks.containsKey(sink)) {
            _sinks.put(sink, new ArrayList<T>());
            onSinkConnected(sink);
        }
    }

    /**
     * The removed sink's unread chunks are discarded along with its list.
     */
    synchronized void removeAudioSink(AudioSink<T> sink) {
        if (_sinks.remove(sink) != null) {
            onSinkDisconnected(sink);
        }
    }

    protected void onSinkConnected(AudioSink<T> sink) {
    }

    protected void onSinkDisconnected(AudioSink<T> sink) {
    }

    /**
     * Returns a copy, so the notify loops call sinks without holding the lock, and a sink may
     * disconnect while it is being notified.
     */
    protected synchronized List<AudioSink<T>> getAudioSinks() {
        return new ArrayList<AudioSink<T>>(_sinks.keySet());
    }

    /** Every chunk this sink has not read yet. */
    public synchronized List<T> getAllAudioChunksForSink(AudioSink<T> sink) {
        T chunk;
        // Example: sinks A and B, with two chunks queued. A's call puts both chunks in both lists
        // and returns them to A, while B's list keeps them for B's own call. A sink that is not
        // connected gets an empty list, but the drained chunks still reach the others.
        while ((chunk = getAudioChunk()) != null) {
            for (List<T> pending : _sinks.values()) {
                pending.add(chunk);
            }
        }
        List<T> pending = _sinks.get(sink);
        List<T> ret = new ArrayList<T>();
        if (pending != null) {
            ret.addAll(pending);
            pending.clear();
        }
        return ret;
    }

    protected void notifyChunksAvailable() {
        for (final AudioSink<T> s : getAudioSinks()) {
            s.run(new Runnable() {
                @Override
                public void run() {
                    s.chunksAvailable(AudioSource.this);
                }
            });
        }
    }

    protected void notifyFramesDropped() {
        for (final AudioSink<T> s : getAudioSinks()) {
            s.run(new Runnable() {
                @Override
                public void run() {
                    s.framesDropped(AudioSource.this);
                }
            });
        }
    }

    protected void notifySourceClosed() {
        for (final AudioSink<T> s : getAudioSinks()) {
            s.run(new Runnable() {
                @Override
                public void run() {
                    s.sourceClosed(AudioSource.this);
                }
            });
        }
    }
}
