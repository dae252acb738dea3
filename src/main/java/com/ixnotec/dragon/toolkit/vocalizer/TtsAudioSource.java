/*
 * Queues one TTS request's audio chunks for a reader and reports its stages to a TtsListener.
 * start fires generation-started and the first addChunk fires streaming-started. complete fires
 * generation-finished and tells the job listener. Streaming-finished fires once the request is
 * complete and its queue is drained. Only the chunk queue is locked; the stage flags rely on
 * single-thread use.
 */
package com.ixnotec.dragon.toolkit.vocalizer;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioSource;
import com.ixnotec.dragon.toolkit.audio.AudioType;

import java.util.LinkedList;

/** The audio of one TTS request, as the vocalizer generates it. Used on the vocalizer's main thread. */
public class TtsAudioSource extends AudioSource<AudioChunk> {
    interface JobCompleteListener {
        void onComplete(TtsAudioSource source);
    }

    /**
     * Request settings kept for the generating side; this class itself only reads _text, which it
     * passes to each listener call.
     */
    final String _text;
    final boolean _ssml;
    final int _speed;
    final int _pitch;
    final int _volume;
    final int _msPerChunk;
    final int _samplesPerChunk;
    /** How many chunks may wait unread before generation pauses; -1 for no limit. */
    final int _bufferCount;

    private final Vocalizer _vocalizer;
    private final JobCompleteListener _jobCompleteListener;
    private final Vocalizer.TtsListener _listener;
    private final Object _listenerData;
    /**
     * Guarded by this, since getChunksAvailable is synchronized and chunks are added and polled
     * under the same lock.
     */
    private final LinkedList<AudioChunk> _chunks = new LinkedList<AudioChunk>();
    private boolean _streaming;
    private boolean _complete;
    private boolean _streamingFinished;

    TtsAudioSource(Vocalizer vocalizer, String text, boolean ssml, int speed, int pitch, int volume, int msPerChunk,
            int samplesPerChunk, int bufferCount, JobCompleteListener jobCompleteListener,
            Vocalizer.TtsListener listener, Object listenerData) {
        _vocalizer = vocalizer;
        _text = text;
        _ssml = ssml;
        _speed = speed;
        _pitch = pitch;
        _volume = volume;
        _msPerChunk = msPerChunk;
        _samplesPerChunk = samplesPerChunk;
        _bufferCount = bufferCount;
        _jobCompleteListener = jobCompleteListener;
        _listener = listener;
        _listenerData = listenerData;
    }

    void start() {
        if (_listener != null) _listener.ttsGenerationStarted(_text, _listenerData, _vocalizer);
    }

    void addChunk(AudioChunk chunk) {
        synchronized (this) {
            _chunks.add(chunk);
        }
        // Only the first chunk starts streaming, so a request that yields no audio never reports
        // streaming started or finished.
        if (!_streaming) {
            _streaming = true;
            if (_listener != null) _listener.ttsStreamingStarted(_text, _listenerData, _vocalizer);
        }
        notifyChunksAvailable();
    }

    /** Generation ended, whole (success) or not. */
    void complete(boolean success) {
        // This guard makes a second complete or cancel do nothing, so the listeners fire only
        // once.
        if (_complete) return;
        _complete = true;
        // cancelled is the inverse of success, so cancel() reports cancelled as true.
        if (_listener != null) _listener.ttsGenerationFinished(_text, _listenerData, _vocalizer, !success);
        _jobCompleteListener.onComplete(this);
        notifySourceClosed();
        // Covers the case where the reader had already drained every chunk before completion.
        checkStreamingFinished();
    }

    public void cancel() {
        complete(false);
    }

    public boolean isComplete() {
        return _complete;
    }

    @Override
    public AudioType getAudioType() {
        return _vocalizer.getAudioType();
    }

    @Override
    public boolean isActive() {
        // Stays active after completion until every queued chunk has been read.
        return !_complete || !isEmpty();
    }

    @Override
    protected AudioChunk getAudioChunk() {
        AudioChunk c;
        synchronized (this) {
            c = _chunks.poll();
        }
        // An empty poll after completion is where streaming-finished fires when chunks were still
        // queued at the time of complete.
        if (c == null) checkStreamingFinished();
        return c;
    }

    @Override
    public synchronized int getChunksAvailable() {
        return _chunks.size();
    }

    private void checkStreamingFinished() {
        if (_complete && _streaming && !_streamingFinished && isEmpty()) {
            _streamingFinished = true;
            if (_listener != null) _listener.ttsStreamingFinished(_text, _listenerData, _vocalizer);
        }
    }
}
