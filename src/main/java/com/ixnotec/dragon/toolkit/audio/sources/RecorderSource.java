/*
 * Base for sources that record. startRecording checks the codec and starts the subclass. The
 * subclass then calls handleStarted, handleNewAudio for each chunk, and handleSourceClosed to
 * finish, whether stopRecording asked it to or not. Chunks go to the inherited queue and sinks are
 * notified directly, while listener callbacks are posted to the handler, a new HandlerOem when
 * none is given.
 */
package com.ixnotec.dragon.toolkit.audio.sources;

import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.audio.QueuedAudioSource;
import com.ixnotec.dragon.toolkit.oem.api.Logger;
import com.ixnotec.dragon.toolkit.oem.api.NMTHandler;
import com.ixnotec.dragon.toolkit.oem.impl.HandlerOem;

/**
 * An AudioSource that records: startRecording/stopRecording drive the subclass's
 * startRecordingInternal/stopRecordingInternal, which report back through handleStarted,
 * handleNewAudio and handleSourceClosed. Listener calls run on the given handler's thread.
 */
public abstract class RecorderSource<T> extends QueuedAudioSource<T> {
    public interface Listener<T> {
        void onStarted(RecorderSource<T> source);

        void onStopped(RecorderSource<T> source);

        void onError(RecorderSource<T> source);
    }

    private final AudioType _audioType;
    private final NMTHandler _handler;
    private Listener<T> _listener;
    /**
     * True from a successful start until handleSourceClosed. It blocks a second start and makes
     * stopRecording do nothing when idle.
     */
    private boolean _recording;

    protected RecorderSource(AudioType audioType, NMTHandler handler) {
        this(audioType, null, handler);
    }

    protected RecorderSource(AudioType audioType, Listener<T> listener, NMTHandler handler) {
        _audioType = audioType;
        _listener = listener;
        _handler = handler != null ? handler : new HandlerOem();
    }

    public void startRecording() {
        // Reuses the listener from the constructor or the previous start.
        startRecording(_listener);
    }

    public void startRecording(Listener<T> listener) {
        if (_recording) {
            Logger.error(this, "Already recording");
            return;
        }
        _listener = listener;
        // Reopens the queue so isActive is true again after an earlier recording closed it.
        setClosed(false);
        if (!isCodecSupported(_audioType)) {
            Logger.error(this, "Audio type not supported: " + _audioType);
            // An unsupported type posts onError and leaves _recording false; no onStarted or
            // onStopped follows.
            notifyError();
            return;
        }
        // Set before the subclass starts. If the start fails, it is reset and onError is posted
        // instead of onStopped.
        _recording = true;
        if (!startRecordingInternal(_audioType)) {
            _recording = false;
            notifyError();
        }
    }

    public void stopRecording() {
        if (_recording) {
            // Only asks the subclass to stop; the recording ends when the subclass calls
            // handleSourceClosed.
            stopRecordingInternal();
        }
    }

    @Override
    public AudioType getAudioType() {
        return _audioType;
    }

    protected abstract boolean isCodecSupported(AudioType audioType);

    protected abstract boolean startRecordingInternal(AudioType audioType);

    protected abstract void stopRecordingInternal();

    protected void handleStarted() {
        final Listener<T> l = _listener;
        if (l != null) {
            _handler.postToLooper(new Runnable() {
                @Override
                public void run() {
                    l.onStarted(RecorderSource.this);
                }
            });
        }
    }

    /** chunk goes to the sinks; null only tells them that getAudioChunk() has more. */
    protected void handleNewAudio(T chunk) {
        if (chunk != null) {
            // Queued before the notification, so a sink that reacts at once finds the chunk.
            addChunk(chunk);
        }
        notifyChunksAvailable();
    }

    protected void handleSourceClosed() {
        handleSourceClosed(true);
    }

    /** Ends the recording; ok=false reports it to the listener as an error. */
    protected void handleSourceClosed(boolean ok) {
        // The steps run in order: the queue is marked closed, then the sinks are told, then the
        // listener. A sink checking isActive on sourceClosed sees true only while chunks remain.
        _recording = false;
        setClosed(true);
        notifySourceClosed();
        if (ok) {
            // The listener is read when this is called, so a posted callback keeps the one it was
            // given.
            final Listener<T> l = _listener;
            if (l != null) {
                _handler.postToLooper(new Runnable() {
                    @Override
                    public void run() {
                        l.onStopped(RecorderSource.this);
                    }
                });
            }
        } else {
            // ok=false posts onError instead of onStopped; the sinks are told of the close either
            // way.
            notifyError();
        }
    }

    private void notifyError() {
        final Listener<T> l = _listener;
        if (l != null) {
            _handler.postToLooper(new Runnable() {
                @Override
                public void run() {
                    l.onError(RecorderSource.this);
                }
            });
        }
    }
}
