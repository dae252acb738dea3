/*
 * Backs AudioSource with a FIFO list: addChunk appends at the tail and getAudioChunk polls from
 * the head, both under this object's lock.
 */
package com.ixnotec.dragon.toolkit.audio;

import java.util.LinkedList;

/**
 * An AudioSource whose chunks wait in a queue until getAudioChunk() takes them. It stays active
 * until it is closed and the queue is empty.
 */
public abstract class QueuedAudioSource<T> extends AudioSource<T> {
    private final LinkedList<T> _chunks = new LinkedList<T>();
    private boolean _closed;

    /**
     * Only queues the chunk; the caller must still call notifyChunksAvailable for sinks to learn
     * of it.
     */
    protected synchronized void addChunk(T chunk) {
        _chunks.add(chunk);
    }

    protected void setClosed(boolean closed) {
        _closed = closed;
    }

    @Override
    public boolean isActive() {
        // After closing, the source stays active until the last queued chunk is taken, so sinks
        // can finish draining.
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
