package com.ixnotec.dragon.toolkit.vocon;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioEnergyListener;
import com.ixnotec.dragon.toolkit.audio.AudioSink;
import com.ixnotec.dragon.toolkit.audio.AudioSource;
import com.ixnotec.dragon.toolkit.audio.SpeechDetectionListener;
import com.ixnotec.dragon.toolkit.oem.api.Factory;
import com.ixnotec.dragon.toolkit.oem.api.NMTHandler;
import com.ixnotec.dragon.toolkit.oem.api.internal.Checker;

import java.util.ArrayList;
import java.util.List;

/**
 * Drives the VoCon engine: audio from the source goes to the engine on the worker thread, and
 * what the engine reports goes to the listeners on the main thread.
 */
abstract class VoconRecognizerBase extends VoconRecognizer {
    private final NativeVoconImpl _nativeVocon;
    private final NMTHandler _mainThreadHandler;
    private final NMTHandler _workerThreadHandler;
    private Recognition _current;
    private boolean _isReleased;

    VoconRecognizerBase(NativeVoconImpl nativeVocon, NMTHandler workerThreadHandler) {
        _nativeVocon = nativeVocon;
        _mainThreadHandler = Factory.createNMTHandler();
        _workerThreadHandler = workerThreadHandler != null ? workerThreadHandler : getWorkerThreadHandler();
    }

    protected abstract NMTHandler getWorkerThreadHandler();

    @Override
    public void startRecognition(AudioSource<AudioChunk> audioSource, List<VoconContext> contexts,
            SpeechDetectionListener speechListener, AudioEnergyListener energyListener, ResultListener resultListener) {
        Checker.checkArgForNull("contexts", contexts);
        start(audioSource, contexts, speechListener, energyListener, resultListener);
    }

    @Override
    public void startSpeechDetection(AudioSource<AudioChunk> audioSource, SpeechDetectionListener speechListener) {
        start(audioSource, null, speechListener, null, null);
    }

    private void start(AudioSource<AudioChunk> audioSource, List<VoconContext> contexts,
            SpeechDetectionListener speechListener, AudioEnergyListener energyListener, ResultListener resultListener) {
        Checker.checkState(this, !_isReleased);
        Checker.checkArgForNull("audioSource", audioSource);
        cancelRecognition();
        final List<String> files = new ArrayList<String>();
        if (contexts != null) {
            for (VoconContext c : contexts) files.add(c.getFileName());
        }
        final Recognition r = new Recognition(speechListener, energyListener, resultListener);
        _current = r;
        _workerThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                final boolean ok = files.isEmpty() ? _nativeVocon.startSpeechDetection()
                        : _nativeVocon.startRecognition(files);
                if (!ok) r.fail(VoconError.ENGINE_ERROR);
            }
        });
        r.connectAudioSource(audioSource);
    }

    @Override
    public void stopListening() {
        if (_current != null) _current.stop(false);
    }

    @Override
    public void cancelRecognition() {
        if (_current != null) _current.stop(true);
    }

    @Override
    public void release() {
        if (_isReleased) return;
        cancelRecognition();
        _isReleased = true;
        _workerThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                _nativeVocon.release();
            }
        });
    }

    /** One recognition: takes the audio and hands the engine's reports to its listeners. */
    private final class Recognition extends AudioSink<AudioChunk> {
        private final SpeechDetectionListener _speechListener;
        private final AudioEnergyListener _energyListener;
        private final ResultListener _resultListener;
        private boolean _done;
        private boolean _inSpeech;

        Recognition(SpeechDetectionListener speechListener, AudioEnergyListener energyListener,
                ResultListener resultListener) {
            _speechListener = speechListener;
            _energyListener = energyListener;
            _resultListener = resultListener;
        }

        @Override
        public void chunksAvailable(AudioSource<AudioChunk> source) {
            for (final AudioChunk c : source.getAllAudioChunksForSink(this)) {
                _workerThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!_done) report(_nativeVocon.processAudio(c.audioShorts));
                    }
                });
            }
        }

        @Override
        public void framesDropped(AudioSource<AudioChunk> source) {
        }

        @Override
        public void sourceClosed(AudioSource<AudioChunk> source) {
            stop(false);
        }

        /** Ends the audio; results still come unless canceled. */
        void stop(final boolean cancel) {
            disconnectAudioSource();
            _workerThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (_done) return;
                    List<VoconResult> results = _nativeVocon.stop(cancel);
                    if (!cancel) deliver(results);
                    _done = true;
                }
            });
            if (cancel && _current == this) _current = null;
        }

        /** Runs on the worker thread. */
        private void report(final int event) {
            final float level = _nativeVocon.getEnergyLevel();
            _mainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (_energyListener != null) _energyListener.onEnergyLevelAvailable(level, _inSpeech);
                    if (event == NativeVoconImpl.EVENT_START_OF_SPEECH && !_inSpeech) {
                        _inSpeech = true;
                        if (_speechListener != null) _speechListener.onStartOfSpeech();
                    } else if (event == NativeVoconImpl.EVENT_END_OF_SPEECH && _inSpeech) {
                        _inSpeech = false;
                        if (_speechListener != null) _speechListener.onEndOfSpeech();
                    }
                }
            });
        }

        private void deliver(final List<VoconResult> results) {
            _mainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (_current == Recognition.this) _current = null;
                    if (_resultListener == null) return;
                    if (results == null) {
                        _resultListener.onError(new VoconError(VoconError.ENGINE_ERROR));
                    } else {
                        for (VoconResult r : results) _resultListener.onResult(r);
                    }
                }
            });
        }

        /** Runs on the worker thread. */
        void fail(final int reason) {
            _done = true;
            _mainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    disconnectAudioSource();
                    if (_current == Recognition.this) _current = null;
                    if (_resultListener != null) _resultListener.onError(new VoconError(reason));
                }
            });
        }
    }
}
