package com.ixnotec.dragon.toolkit.audio;

/** Takes audio from one connected AudioSource, which tells it when chunks come and when it closes. */
public abstract class AudioSink<T> {
    private AudioSource<T> _source;

    public void connectAudioSource(AudioSource<T> source) {
        disconnectAudioSource();
        _source = source;
        source.addAudioSink(this);
    }

    public void disconnectAudioSource() {
        if (_source != null) {
            AudioSource<T> s = _source;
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
