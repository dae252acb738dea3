/*
 * A sink is attached to at most one source at a time and gets chunk, drop and close events through
 * three abstract callbacks.
 */
package com.ixnotec.dragon.toolkit.audio;

import com.ixnotec.dragon.toolkit.oem.api.NMTHandler;

/**
 * Takes audio from one connected AudioSource, which tells it when chunks come and when it closes:
 * on the given handler's thread, or else on the source's.
 */
public abstract class AudioSink<T> {
    private final NMTHandler _handler;
    private AudioSource<T> _source;

    protected AudioSink() {
        this(null);
    }

    protected AudioSink(NMTHandler handler) {
        _handler = handler;
    }

    /**
     * With no handler, r runs synchronously on the calling thread; otherwise it is queued on the
     * handler.
     */
    void run(Runnable r) {
        if (_handler == null) {
            r.run();
        } else {
            _handler.post(r);
        }
    }

    public void connectAudioSource(AudioSource<T> source) {
        // Detaches from any earlier source first, so the sink is never registered with two sources
        // at once.
        disconnectAudioSource();
        _source = source;
        source.addAudioSink(this);
    }

    public void disconnectAudioSource() {
        if (_source != null) {
            AudioSource<T> s = _source;
            // Cleared before removeAudioSink, so a call back into disconnectAudioSource from there
            // finds null and does nothing.
            _source = null;
            s.removeAudioSink(this);
        }
    }

    public AudioSource<T> getConnectedSource() {
        return _source;
    }

    public abstract void chunksAvailable(AudioSource<T> source);

    public abstract void framesDropped(AudioSource<T> source);

    public abstract void sourceClosed(AudioSource<T> source);
}
