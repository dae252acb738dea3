package com.ixnotec.dragon.toolkit.speechkit;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioEnergyListener;
import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.audio.SpeechDetectionListener;
import com.ixnotec.dragon.toolkit.audio.pipes.AudioEnergyCalculatorPipe;
import com.ixnotec.dragon.toolkit.audio.pipes.EndPointerPipe;
import com.ixnotec.dragon.toolkit.audio.pipes.SpeexEncoderPipe;
import com.ixnotec.dragon.toolkit.audio.sources.MicrophoneRecorderSource;
import com.ixnotec.dragon.toolkit.audio.sources.RecorderSource;
import com.ixnotec.dragon.toolkit.audio.sources.StreamingFileRecorderSource;
import com.ixnotec.dragon.toolkit.cloudservices.CloudServices;
import com.ixnotec.dragon.toolkit.cloudservices.recognizer.CloudRecognitionError;
import com.ixnotec.dragon.toolkit.cloudservices.recognizer.CloudRecognitionResult;
import com.ixnotec.dragon.toolkit.cloudservices.recognizer.CloudRecognizer;
import com.ixnotec.dragon.toolkit.cloudservices.recognizer.RecogSpec;
import com.ixnotec.dragon.toolkit.oem.api.Logger;
import com.ixnotec.dragon.toolkit.oem.api.internal.Checker;

/**
 * An object responsible for encapsulating the entire the state of a recognition
 * - sounds/prompts to play, audio to capture, audio to send, cloud recognition,
 * result or error to process, and cleanup. This object is designed to be
 * created, then started, and not used again -- there is no way to "reset" it to
 * start a new recognition.
 */
final public class SKCloudRecognizer {

    /**
     * An interface to be notified when some key events happen during the
     * recognition process
     */
    public static interface Listener {
        /**
         * Called when the start prompt has finished playing and the application
         * is now listening
         *
         * @param skr The recognizer that started listening
         */
        public void onListeningStart(SKCloudRecognizer skr);

        /**
         * Called when the listening process has finished, the results
         * processing is about to begin
         *
         * @param skr The recognizer that has stopped listening
         */
        public void onListeningStop(SKCloudRecognizer skr);

        /**
         * Called when the result has been returned from the server
         *
         * @param skr    The recognizer that created this recognition
         * @param result The results from the server
         */
        public void onResult(SKCloudRecognizer skr, CloudRecognitionResult result);

        /**
         * Called when an error occurs during recognition
         *
         * @param skr   The recognizer on which the error occurred
         * @param error The error that occurred
         */
        public void onError(SKCloudRecognizer skr, CloudRecognitionError error);
    }

    /**
     * A set of constants relating to the various end-of-speech detection types
     */
    public static final class EndPointerTypes {
        /**
         * No local end-of-speech detection
         */
        public static final int NONE = 0;
        /**
         * The end-of-speech detection should be done locally
         */
        public static final int LONG = 1;
    }

    /**
     * A set of constants related to the various types of prompts that can be
     * played
     */
    public static final class PromptTypes {
        /**
         * The "start" prompt should be played when the recording is about to
         * begin
         */
        public static final int START_LISTENING = 0;
        /**
         * The "stop listening" prompt should be played when the recording has
         * finished but processing is about to begin
         */
        public static final int STOP_LISTENING = 1;
        /**
         * The result prompt should be played when the result has been received
         * successfully from the server
         */
        public static final int RESULT = 2;
        /**
         * The error prompt should be played when an error occurs during the
         * recognition process
         */
        public static final int ERROR = 3;
    }

    private final CloudServices _cloud;
    private final CloudRecognizer _recognizer;
    private final RecorderSource<AudioChunk> _recorder;
    private final AudioEnergyCalculatorPipe _energyCalculator;
    private final SpeexEncoderPipe _speexEncoder;
    private final RecogSpec _recogSpec;
    private final int _endPointerType;
    private final Listener _listener;

    /**
     * This is written from the energy calculator callback and holds only the latest reading; it
     * stays 0 until listening starts.
     */
    private float _audioEnergyLevel;

    private EndPointerPipe _endPointer;
    private SKPrompt _startListeningPrompt;
    private SKPrompt _stopListeningPrompt;
    private SKPrompt _resultPrompt;
    private SKPrompt _errorPrompt;
    private SKPrompt _currentPrompt;

    /**
     * These are one-way flags. _started is set once by start(), and _done is set once by
     * cleanup(). Nothing resets them, so an instance runs a single recognition.
     */
    private boolean _started;
    private boolean _stopped;
    private boolean _done;

    SKCloudRecognizer(
            CloudServices cloud,
            RecogSpec recogSpec,
            int endPointerType,
            String audioFileSrc,
            boolean looping,
            Listener listener) {
        this._cloud = cloud;
        this._recognizer = new CloudRecognizer(cloud);
        // A null file source means live microphone input; otherwise audio streams from the file,
        // repeating if looping is set. Both paths produce 16 kHz PCM.
        if (audioFileSrc == null) {
            this._recorder = new MicrophoneRecorderSource(AudioType.PCM_16k);
        } else {
            this._recorder = new StreamingFileRecorderSource(AudioType.PCM_16k, audioFileSrc, looping);
        }
        this._energyCalculator = new AudioEnergyCalculatorPipe(new AudioEnergyListener() {
            @Override
            public void onEnergyLevelAvailable(float energy, boolean isSpeechDetected) {
                _audioEnergyLevel = energy;
            }
        });
        this._speexEncoder = new SpeexEncoderPipe();
        this._recogSpec = recogSpec;
        this._endPointerType = endPointerType;
        this._listener = listener;
    }

    /**
     * Sets the prompt to play at each step of the recognition. The possible
     * steps are defined in the PromptTypes class.
     *
     * @param ptype  The type of prompt to set
     * @param prompt The prompt to play during this step, or null if no
     *               prompt should be played (default) -- NOTE: These should
     *               NOT BE REUSED. They should only ever be added to one
     *               SKCloudRecognizer
     */
    public void setPrompt(int ptype, SKPrompt prompt) {
        // Unknown prompt types are ignored without an error.
        switch (ptype) {
            case PromptTypes.START_LISTENING:
                this._startListeningPrompt = prompt;
                break;
            case PromptTypes.STOP_LISTENING:
                this._stopListeningPrompt = prompt;
                break;
            case PromptTypes.RESULT:
                this._resultPrompt = prompt;
                break;
            case PromptTypes.ERROR:
                this._errorPrompt = prompt;
                break;
        }
    }

    /**
     * Returns the current energy level of the audio signal
     *
     * @return The last audio energy level reported by the energy calculator
     */
    public float getAudioLevel() {
        return this._audioEnergyLevel;
    }

    /**
     * Starts the recognition process -- plays the start prompt if there is one,
     * turns on audio recording, sends audio to the server, and sets up
     * end-of-speech detection.
     */
    public void start() {
        Checker.checkState(this, !this._started, "Already started");
        Checker.checkState(this, !this._done, "Already finished");

        this._started = true;
        this._stopped = false;

        this._recorder.startRecording(new RecorderSource.Listener<AudioChunk>() {

            @Override
            public void onStarted(RecorderSource<AudioChunk> source) {
                // cancel() may have run before the recorder reported it had started, so every
                // async callback bails out once _done is set.
                if (_done) {
                    return;
                }

                // If there is a start prompt, then play that and only start
                // listening when it's done
                if (_startListeningPrompt != null) {
                    Logger.debug(SKCloudRecognizer.this, "Recorder started, playing prompt");
                    // Moving the prompt into _currentPrompt lets cleanup() or stopListening()
                    // cancel it, and clearing the slot means it plays only once.
                    _currentPrompt = _startListeningPrompt;
                    _startListeningPrompt = null;
                    _currentPrompt.start(new SKPrompt.Listener() {
                        @Override
                        public void onFinished(SKPrompt prompt) {
                            if (_done) {
                                return;
                            }

                            Logger.debug(SKCloudRecognizer.this, "Prompt finished, listening");
                            _currentPrompt = null;
                            startListening();
                        }
                    });
                } else {
                    Logger.debug(SKCloudRecognizer.this, "Recorder started, listening");
                    startListening();
                }
            }

            @Override
            public void onError(RecorderSource<AudioChunk> source) {
                if (_done) {
                    return;
                }

                Logger.debug(SKCloudRecognizer.this, "Recorder error, cancelling");
                cleanup();
            }

            @Override
            public void onStopped(RecorderSource<AudioChunk> source) {
                // Nothing to do -- this is the normal process
            }
        });

        // The end pointer sits after the Speex encoder, so the chain becomes recorder, energy
        // calculator, encoder, end pointer, recognizer. With NONE, the recognizer reads the
        // encoder directly.
        if (this._endPointerType != EndPointerTypes.NONE) {
            this._endPointer = new EndPointerPipe(new SpeechDetectionListener() {
                @Override
                public void onStartOfSpeech() {
                }

                @Override
                public void onEndOfSpeech() {
                    if (_done) {
                        return;
                    }

                    Logger.debug(SKCloudRecognizer.this, "End of speech detected, stopping recorder");
                    // Links are cut from the recognizer end back toward the recorder, which stops
                    // any more audio from flowing downstream.
                    if(_endPointer != null) {
                        _endPointer.disconnectAudioSource();
                    }

                    _speexEncoder.disconnectAudioSource();
                    _energyCalculator.disconnectAudioSource();

                    stopListening();
                }
            });
            this._endPointer.connectAudioSource(this._speexEncoder);
        }

        // Recognition starts before any audio is connected. The head of the chain is only attached
        // to the recorder in startListening(), after the recorder starts and any start prompt has
        // finished.
        this._recognizer.startRecognition(_recogSpec, (_endPointer != null ? _endPointer : _speexEncoder),
                new CloudRecognizer.Listener() {

                    @Override
                    public void onResult(final CloudRecognitionResult result) {
                        if (_done) {
                            return;
                        }

                        Logger.debug(SKCloudRecognizer.this, "Result received");

                        // The result prompt is never stored as _currentPrompt, so cleanup() does
                        // not cancel it and it keeps playing after this recognition is done.
                        if (_resultPrompt != null) {
                            _resultPrompt.start(null);
                            _resultPrompt = null;
                        }

                        // cleanup() runs before the listener call, so the recognizer is already
                        // finished when the application sees the result.
                        cleanup();
                        _listener.onResult(SKCloudRecognizer.this, result);
                    }

                    @Override
                    public void onError(CloudRecognitionError error) {
                        // Unlike onResult, this callback does not return early once _done is set.
                        // The listener still receives the error after a cancel, but the error
                        // prompt only plays if the recognition was still active.
                        Logger.debug(SKCloudRecognizer.this, "Error received");
                        if (!_done) {
                            if (_errorPrompt != null) {
                                _errorPrompt.start(null);
                                _errorPrompt = null;
                            }
                        }

                        cleanup();
                        _listener.onError(SKCloudRecognizer.this, error);
                    }

                    @Override
                    public void onTransactionIdGenerated(String transactionId) {
                    }

                });
    }

    /**
     * Stops the recording process if it's still in progress, and kicks off the
     * processing process.
     */
    public void stopListening() {
        // start() must have been called first. Repeat calls, including one from the end pointer,
        // do nothing after the first call.
        Checker.checkState(this, this._started, "Not started yet");

        // This may be called more than once. Make sure we only do all of this
        // stuff the first time
        if (!this._stopped) {
            Logger.debug(this, "Stopping recorder");

            this._stopped = true;

            // If the recognition has already finished, the result is not requested, but
            // onListeningStop is still delivered.
            if (!this._done) {
                this._recognizer.processResult();
                this._recorder.stopRecording();
            } else {
                Logger.warn(this, "current recognition has been already processed");
            }

            this._listener.onListeningStop(this);

            // If there is a "stop listening" prompt, play it now
            if (this._stopListeningPrompt != null) {
                if (this._currentPrompt != null) {
                    // There really shouldn't be a "current prompt" at this point
                    // because the "start listening" prompt should have finished,
                    // but if there is one, then cancel it.
                    this._currentPrompt.cancel();
                }

                this._currentPrompt = this._stopListeningPrompt;
                this._stopListeningPrompt = null;
                this._currentPrompt.start(new SKPrompt.Listener() {
                    @Override
                    public void onFinished(SKPrompt prompt) {
                        // Only clear the slot if this prompt still owns it, so a prompt that has
                        // since replaced it is not forgotten.
                        if (!_done) {
                            if (prompt == _currentPrompt) {
                                _currentPrompt = null;
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Cancels this recognition process. This stops the recorder, stops the
     * sounds and cancels the cloud recognition -- it has the same effect as
     * calling cleanup().
     */
    public void cancel() {
        // Calling cancel more than once does nothing after the first call; it also does nothing
        // after a result or error.
        if (this._done) {
            return;
        }

        Logger.debug(this, "Canceling");
        this.cleanup();
    }

    private void startListening() {
        // Downstream pipes are connected to their sources in order from the recorder toward the
        // recognizer.
        this._energyCalculator.connectAudioSource(this._recorder);
        this._speexEncoder.connectAudioSource(this._energyCalculator);
        this._listener.onListeningStart(this);
    }

    private void cleanup() {
        if (this._done) {
            return;
        }

        // _done is set before teardown so that callbacks fired by stopping the recorder or
        // cancelling the recognizer return early.
        this._done = true;

        if (this._currentPrompt != null) {
            this._currentPrompt.cancel();
            this._currentPrompt = null;
        }

        // No more prompts after this point
        this._startListeningPrompt = null;
        this._stopListeningPrompt = null;
        this._resultPrompt = null;
        this._errorPrompt = null;

        // Make sure the recorder has stopped
        this._recorder.stopRecording();

        // Cancel the recognition
        this._recognizer.cancel();

        // Stop sending audio to the server
        this._speexEncoder.release();
    }
}
