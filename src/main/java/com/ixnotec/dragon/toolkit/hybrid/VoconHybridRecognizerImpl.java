/*
 * Runs one speech recognition at a time that feeds the same audio to a local VoCon recognizer and,
 * when the scenario has a cloud spec, to a cloud recognizer, then delivers one combined outcome to
 * a listener. setupAudioChain splits the input through a duplicator: the raw branch goes to VoCon
 * and a Speex-encoded branch goes to the cloud. Each start call builds a fresh HybridRecognition,
 * makes it _currentRecognition, and gives anonymous listeners that share it as their state. Those
 * listeners wait for whichever side finishes last and then call reportResult or reportError.
 * Anything reported for a recognition that is no longer current is dropped.
 */
package com.ixnotec.dragon.toolkit.hybrid;

import android.util.Pair;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioSource;
import com.ixnotec.dragon.toolkit.audio.SpeechDetectionListener;
import com.ixnotec.dragon.toolkit.audio.pipes.DuplicatorPipe;
import com.ixnotec.dragon.toolkit.audio.pipes.SpeexEncoderPipe;
import com.ixnotec.dragon.toolkit.cloudservices.CloudServices;
import com.ixnotec.dragon.toolkit.cloudservices.DataParam;
import com.ixnotec.dragon.toolkit.cloudservices.recognizer.CloudRecognitionError;
import com.ixnotec.dragon.toolkit.cloudservices.recognizer.CloudRecognitionResult;
import com.ixnotec.dragon.toolkit.cloudservices.recognizer.CloudRecognizer;
import com.ixnotec.dragon.toolkit.cloudservices.recognizer.RecogSpec;
import com.ixnotec.dragon.toolkit.grammar.Scenario;
import com.ixnotec.dragon.toolkit.oem.api.Logger;
import com.ixnotec.dragon.toolkit.oem.api.internal.AsyncTaskHandler;
import com.ixnotec.dragon.toolkit.oem.api.internal.Checker;
import com.ixnotec.dragon.toolkit.recognition.InterpretException;
import com.ixnotec.dragon.toolkit.recognition.InterpretedRecognition;
import com.ixnotec.dragon.toolkit.recognition.InterpretedRecognitionCombiner;
import com.ixnotec.dragon.toolkit.recognition.LocalRecognitionResult;
import com.ixnotec.dragon.toolkit.recognition.RecognitionInterpreter;
import com.ixnotec.dragon.toolkit.vocon.VoconContext;
import com.ixnotec.dragon.toolkit.vocon.VoconError;
import com.ixnotec.dragon.toolkit.vocon.VoconRecognizer;
import com.ixnotec.dragon.toolkit.vocon.VoconResult;

import java.util.ArrayList;
import java.util.List;

final class VoconHybridRecognizerImpl extends HybridRecognizer {
    /**
     * Holds the state of one recognition, shared by every listener created in the same start call.
     * Its object identity is compared with _currentRecognition to tell live callbacks from stale
     * ones after a cancel or a restart.
     */
    private static final class HybridRecognition {
        /**
         * Cloud result after interpretation; set only by the interpreter-and-combiner start path.
         */
        private InterpretedRecognition _cloudRecognitionResult;
        private CloudRecognitionError _cloudError;
        /**
         * Every raw cloud result received, partial ones included, in arrival order; used only by
         * the local-arbitration start path.
         */
        private List<CloudRecognitionResult> _cloudRecognitionRawResults;
        /**
         * Non-null only while the cloud side is still expected to report. Cloud callbacks that
         * arrive after it is cleared are logged and ignored.
         */
        private CloudRecognizer _cloudRecognizer;
        private VoconError _voconError;
        private InterpretedRecognition _voconResult;
        private LocalRecognitionResult _voconRawResult;
        /**
         * True while VoCon is recognizing or end-pointing. While it is true, and VoCon does full
         * recognition, cloud callbacks only record their data and leave the report to the VoCon
         * listener.
         */
        private boolean _voconRecognizerActive;
        /**
         * True when the scenario has no VoCon contexts, so VoCon only detects speech boundaries
         * and the cloud supplies the result.
         */
        private boolean _localFxOnly;
        private AsyncTaskHandler.TaskRunnable<Pair<HybridRecognitionResult, HybridRecognitionError>> _reportingTask;
        /**
         * Filled from the cloud interpreter in the combiner path and passed to the result
         * constructors; stays null in the local-arbitration path.
         */
        private List<String> _slotsToUpdate;
    }

    private final VoconRecognizer _voconRecognizer;
    private final CloudServices _cloudServices;
    /**
     * Runs the report tasks: run builds the result object, then onPostRun delivers it to the
     * listener.
     */
    private final AsyncTaskHandler _workerThreadHandler;
    /**
     * The audio pipes are rebuilt on every start and torn down once neither recognizer needs more
     * audio.
     */
    private DuplicatorPipe<AudioChunk> _duplicator;
    private AudioSource<AudioChunk> _localAudioSource;
    private SpeexEncoderPipe _speexEncoderPipe;
    private AudioSource<AudioChunk> _remoteAudioSource;
    /**
     * Null when idle. Set by a start call and cleared by cancel or when a final result or an error
     * is delivered.
     */
    private HybridRecognition _currentRecognition;

    /**
     * Both collaborators must be non-null; the worker handler is created here and is owned by this
     * instance.
     */
    public VoconHybridRecognizerImpl(VoconRecognizer voconRecognizer, CloudServices cloudServices) {
        Checker.checkArgForNull("voconRecognizer", voconRecognizer);
        Checker.checkArgForNull("cloudServices", cloudServices);

        _voconRecognizer = voconRecognizer;
        _cloudServices = cloudServices;
        _workerThreadHandler = new AsyncTaskHandler();
    }

    private void reportError(final HybridRecognition recog, HybridRecognitionError error, final Listener listener) {
        // Errors from a cancelled or replaced recognition are dropped, as in reportResult.
        if (recog != _currentRecognition) {
            return;
        }
        // Cleared before notifying the listener, so a new start made from inside onError does not
        // cancel anything, and any later report for this recognition is dropped.
        _currentRecognition = null;

        listener.onError(error);
    }

    /**
     * Builds a CompositeRecognitionResult from the raw VoCon and cloud results as a posted task.
     * An InterpretException thrown while building it becomes an error that names the exception for
     * both sides. A non-final delivery leaves the recognition current, so further partial cloud
     * results can follow.
     */
    private void reportResult(final HybridRecognition recog,
            final LocalRecognitionResult voconRawResult,
            final List<CloudRecognitionResult> cloudRawResults, final CloudRecognitionError cloudError,
            final boolean isFinal, final Listener listener) {
        if (recog != _currentRecognition) {
            return;
        }

        recog._reportingTask = new AsyncTaskHandler.TaskRunnable<Pair<HybridRecognitionResult, HybridRecognitionError>>() {
            @Override
            public Pair<HybridRecognitionResult, HybridRecognitionError> run() {
                try {
                    CompositeRecognitionResult result = new CompositeRecognitionResult(voconRawResult, cloudRawResults,
                            cloudError, recog._slotsToUpdate);
                    return new Pair<HybridRecognitionResult, HybridRecognitionError>(result, null);
                } catch (InterpretException e) {
                    HybridRecognitionError error = new HybridRecognitionError();
                    error.setCloudError(e);
                    error.setVoconError(e);
                    return new Pair<HybridRecognitionResult, HybridRecognitionError>(null, error);
                }
            }

            @Override
            public void onPostRun(Pair<HybridRecognitionResult, HybridRecognitionError> result) {
                // Checked again because a cancel or a new start can happen between posting the
                // task and delivering its result.
                if (recog != _currentRecognition) {
                    return;
                }

                // A partial result keeps the recognition alive; a final one or a failure ends it.
                // For example, two partial cloud results followed by a final one give three
                // onResult calls, and only the last clears _currentRecognition.
                if (isFinal || result.first == null) {
                    _currentRecognition = null;
                }

                if (null != result.first) {
                    listener.onResult(result.first);
                } else {
                    listener.onError(result.second);
                }
            }
        };
        _workerThreadHandler.post(_currentRecognition._reportingTask);
    }

    /**
     * Same posting scheme as the raw overload, but it combines already interpreted results through
     * the combiner, and every delivery, result or error, ends the recognition.
     */
    private void reportResult(final HybridRecognition recog, final InterpretedRecognition voconResult,
            final InterpretedRecognition cloudResult, final InterpretedRecognitionCombiner combiner,
            final Listener listener) {
        if (recog != _currentRecognition) {
            return;
        }

        recog._reportingTask = new AsyncTaskHandler.TaskRunnable<Pair<HybridRecognitionResult, HybridRecognitionError>>() {
            @Override
            public Pair<HybridRecognitionResult, HybridRecognitionError> run() {
                try {
                    // Either interpreted result may be null here, when only one side produced an
                    // outcome.
                    HybridRecognitionResult result = new HybridRecognitionResult(voconResult, cloudResult, combiner,
                            recog._slotsToUpdate);
                    return new Pair<HybridRecognitionResult, HybridRecognitionError>(result, null);
                } catch (InterpretException e) {
                    HybridRecognitionError error = new HybridRecognitionError();
                    error.setCloudError(e);
                    error.setVoconError(e);
                    return new Pair<HybridRecognitionResult, HybridRecognitionError>(null, error);
                }
            }

            @Override
            public void onPostRun(Pair<HybridRecognitionResult, HybridRecognitionError> result) {
                if (recog != _currentRecognition) {
                    return;
                }

                _currentRecognition = null;

                if (null != result.first) {
                    listener.onResult(result.first);
                } else {
                    listener.onError(result.second);
                }
            }
        };
        _workerThreadHandler.post(_currentRecognition._reportingTask);
    }

    @Override
    public void startRecognition(AudioSource<AudioChunk> audioSource, Scenario scenario, Listener listener) {
        // Only the overloads that take interpreters can start a recognition; this one always
        // throws.
        Logger.error(this, "Method is not supported. See other startRecognition() methods.");
        throw new UnsupportedOperationException("Method is not supported. See other startRecognition() methods.");
    }

    /**
     * Local-arbitration mode: VoCon runs once per context, the highest-confidence VoCon result
     * goes to the interpreter, and the interpreter decides whether the cloud result is still
     * wanted. The final report carries raw results from both sides.
     */
    @Override
    public void startRecognition(AudioSource<AudioChunk> audioSource, Scenario scenario,
            final RecognitionInterpreter<LocalRecognitionResult> localArbitrationInterpreter, final Listener listener) {

        Checker.checkArgForNull("audioSource", audioSource);
        Checker.checkArgForNull("scenario", scenario);
        Checker.checkArgForNull("localArbitrationInterpreter", localArbitrationInterpreter);
        Checker.checkArgForNull("listener", listener);

        RecogSpec cloudRecogSpec = scenario.getCloudRecogSpec();
        final List<VoconContext> voconContexts = scenario.getVoconContexts();

        Checker.checkArgsForNull("Cloud recognition spec and Vocon contexts",
                cloudRecogSpec,
                voconContexts);
        // Ends any recognition in progress, so its pending callbacks and reports are dropped
        // before the new state is installed.
        cancel();

        final HybridRecognition recog = new HybridRecognition();
        recog._cloudRecognitionRawResults = new ArrayList<CloudRecognitionResult>();
        // A null context list is treated like an empty one, which makes VoCon an end-pointer only.
        recog._localFxOnly = (voconContexts == null) ? true : voconContexts.isEmpty();
        // Must be current before the cloud recognizer starts, because that recognizer may report
        // an error synchronously, and the report is only delivered for the current recognition.
        _currentRecognition = recog;

        // The pipes must exist before either recognizer starts, since both read from the sources
        // created here.
        setupAudioChain(audioSource);

        if (cloudRecogSpec != null) {
            recog._cloudRecognizer = new CloudRecognizer(_cloudServices);
            recog._cloudRecognizer.startRecognition(cloudRecogSpec, _remoteAudioSource,
                    new CloudRecognizer.Listener() {
                        @Override
                        public void onTransactionIdGenerated(String id) {
                            // not used
                        }

                        @Override
                        public void onResult(CloudRecognitionResult cloudResult) {
                            Logger.debug(VoconHybridRecognizerImpl.this, "Cloud result received");
                            // Reached when the cloud side already finished, failed, or was dropped
                            // by the arbitration interpreter.
                            if (recog._cloudRecognizer == null) {
                                Logger.error(VoconHybridRecognizerImpl.this, "Got unexpected Cloud result");
                                return;
                            }

                            recog._cloudRecognitionRawResults.add(cloudResult);
                            if (cloudResult.isFinal()) {
                                // Only a final result ends the cloud side; partial results leave
                                // it pending.
                                recog._cloudRecognizer = null;
                            }

                            // During full VoCon recognition the VoCon listener reports later,
                            // using the results collected here. In end-pointing mode partial cloud
                            // results are reported at once, even while listening goes on.
                            if ((recog._voconRecognizerActive) && (!recog._localFxOnly)) {
                                return;
                            }

                            // Audio keeps flowing for partial results; the pipes come down only
                            // with the final one.
                            if (cloudResult.isFinal()) {
                                cleanupAudioChain();
                            }
                            reportResult(recog, recog._voconRawResult, recog._cloudRecognitionRawResults,
                                    recog._cloudError, cloudResult.isFinal(), listener);
                        }

                        @Override
                        public void onError(CloudRecognitionError error) {
                            Logger.debug(VoconHybridRecognizerImpl.this, "Cloud error received");
                            if (recog._cloudRecognizer == null) {
                                Logger.error(VoconHybridRecognizerImpl.this, "Got unexpected Cloud error");
                                return;
                            }

                            recog._cloudError = error;
                            recog._cloudRecognizer = null;

                            if ((recog._voconRecognizerActive) && (!recog._localFxOnly)) {
                                return;
                            }

                            cleanupAudioChain();
                            // A VoCon result already received still wins over the cloud failure:
                            // it is reported as final with the cloud error attached. Otherwise
                            // both sides failed, and their errors are combined.
                            if (recog._voconRawResult != null) {
                                reportResult(recog, recog._voconRawResult, recog._cloudRecognitionRawResults,
                                        recog._cloudError, true, listener);
                            } else {
                                HybridRecognitionError hybridError = new HybridRecognitionError();
                                hybridError.setVoconError(recog._voconError);
                                hybridError.setCloudError(error);

                                reportError(recog, hybridError, listener);
                            }
                        }
                    }
            );
        }

        // The synchronous error handler has already torn down the audio chain and cleared
        // _currentRecognition, so VoCon must not be started.
        if (recog != _currentRecognition) {
            // Cloud error reported synchronously
            return;
        }

        if (recog._localFxOnly) {
            Logger.warn(this, "VoCon is only used for end-pointing in this recognition.");
            // Set before detection starts, so cloud callbacks that arrive during listening see
            // VoCon as active. In this mode that flag still does not hold back their reports.
            recog._voconRecognizerActive = true;
            _voconRecognizer.startSpeechDetection(_localAudioSource,
                    new SpeechDetectionListener() {
                        @Override
                        public void onStartOfSpeech() {
                            listener.onStartOfSpeech();
                        }

                        @Override
                        public void onEndOfSpeech() {
                            // Guards against an end-of-speech that arrives after stopRecognition
                            // already ended the end-pointing.
                            if (!recog._voconRecognizerActive) {
                                Logger.error(VoconHybridRecognizerImpl.this, "Got unexpected Vocon end-of-speech");
                                return;
                            }

                            recog._voconRecognizerActive = false;
                            _voconRecognizer.stopListening();
                            cleanupAudioChain();

                            listener.onEndOfSpeech();

                            if (recog._cloudRecognizer != null) {
                                // With listening over, the cloud recognizer is asked for its
                                // result, which then arrives through the cloud listener above.
                                recog._cloudRecognizer.processResult();
                            }
                        }
                    });
            return;
        }

        // One VoconResult is expected per context; arbitration starts only when that many have
        // arrived.
        final int totalResultCount = voconContexts.size();
        final List<VoconResult> results = new ArrayList<VoconResult>();
        recog._voconRecognizerActive = true;
        _voconRecognizer.startRecognition(_localAudioSource, voconContexts,
                new SpeechDetectionListener() {
                    @Override
                    public void onStartOfSpeech() {
                        listener.onStartOfSpeech();
                    }

                    @Override
                    public void onEndOfSpeech() {
                        // Unlike end-pointing mode, the active flag stays set here, because VoCon
                        // results still arrive after end of speech.
                        _voconRecognizer.stopListening();
                        cleanupAudioChain();
                        listener.onEndOfSpeech();
                    }
                },
                null, new VoconRecognizer.ResultListener() {
                    @Override
                    public void onResult(VoconResult voconResult) {
                        Logger.debug(VoconHybridRecognizerImpl.this, "Vocon result received");
                        if (!recog._voconRecognizerActive) {
                            Logger.error(VoconHybridRecognizerImpl.this, "Got unexpected Vocon result");
                            return;
                        }

                        results.add(voconResult);
                        // Picks the highest confidence, and ties go to the later result. For
                        // example, confidences 40, 70 and 70 first select 70 over 40, then the
                        // third result over the second, since 70 >= 70.
                        if (results.size() >= totalResultCount) {
                            // Taking the first result out of the list lets the loop compare only
                            // the remaining ones against it.
                            VoconResult lastBestResult = results.remove(0);
                            for (VoconResult result : results) {
                                int lastBestConfidence = lastBestResult.getConfidence();
                                int currentConfidence = result.getConfidence();
                                Logger.debug(this, "Current confidence: " + currentConfidence
                                        + " ,last best confidence: " + lastBestConfidence);
                                if (currentConfidence >= lastBestConfidence) {
                                    lastBestResult = result;
                                }
                            }

                            recog._voconRawResult = lastBestResult;

                            if (recog._cloudRecognizer != null) {
                                List<DataParam> params = new ArrayList<DataParam>(3);

                                // The interpreter fills params with data for the cloud request and
                                // returns whether a cloud result is still wanted.
                                boolean mayProceedToCloud = localArbitrationInterpreter.processForCloud(lastBestResult,
                                        params);

                                for (DataParam param : params) {
                                    recog._cloudRecognizer.sendParam(param);
                                }

                                // processResult is called even when the cloud result will be
                                // ignored, after all params have been sent.
                                recog._cloudRecognizer.processResult();

                                if (!mayProceedToCloud) {
                                    // Dropping the recognizer makes its later callbacks no-ops and
                                    // lets the local result be reported at once below.
                                    recog._cloudRecognizer = null;
                                }
                            }

                            // Cleared so a cloud result that is still pending reports the combined
                            // outcome when it arrives; any further VoCon result is ignored.
                            recog._voconRecognizerActive = false;

                            // Reports now only when no cloud answer is awaited; otherwise the
                            // cloud listener reports.
                            if (recog._cloudRecognizer == null) {
                                cleanupAudioChain();
                                reportResult(recog, recog._voconRawResult, recog._cloudRecognitionRawResults,
                                        recog._cloudError, true, listener);
                            }
                        }
                    }

                    @Override
                    public void onError(VoconError error) {
                        Logger.debug(VoconHybridRecognizerImpl.this, "Vocon error received");
                        onError(error, null);
                    }

                    private void onError(VoconError voconError, InterpretException exception) {
                        if (!recog._voconRecognizerActive) {
                            Logger.error(VoconHybridRecognizerImpl.this, "Got unexpected Vocon error");
                            return;
                        }

                        recog._voconRecognizerActive = false;
                        cleanupAudioChain();
                        // With no cloud answer pending, the VoCon failure ends the recognition.
                        // Otherwise the VoCon error is kept for the cloud listener, which reports
                        // either the cloud result or both errors together.
                        if (recog._cloudRecognizer == null) {
                            HybridRecognitionError hybridError = new HybridRecognitionError();
                            hybridError.setVoconError(voconError);
                            hybridError.setVoconError(exception);

                            reportError(recog, hybridError, listener);
                        } else {
                            recog._voconError = voconError;
                            recog._cloudRecognizer.processResult();
                        }
                    }
                }
        );
    }

    /**
     * Interpreter mode: each side's result is interpreted as soon as it arrives, and the combiner
     * merges the two interpreted results in the final HybridRecognitionResult.
     */
    @Override
    public void startRecognition(AudioSource<AudioChunk> audioSource, Scenario scenario,
            final RecognitionInterpreter<LocalRecognitionResult> localInterpreter,
            final RecognitionInterpreter<CloudRecognitionResult> cloudInterpreter,
            InterpretedRecognitionCombiner combiner,
            final Listener listener) {

        Checker.checkArgForNull("audioSource", audioSource);
        Checker.checkArgForNull("scenario", scenario);
        Checker.checkArgForNull("localInterpreter", localInterpreter);
        Checker.checkArgForNull("cloudInterpreter", cloudInterpreter);
        Checker.checkArgForNull("hybridCombiner", combiner);
        Checker.checkArgForNull("listener", listener);

        RecogSpec cloudRecogSpec = scenario.getCloudRecogSpec();
        final List<VoconContext> voconContexts = scenario.getVoconContexts();

        Checker.checkArgsForNull("Cloud recognition spec and Vocon contexts",
                cloudRecogSpec,
                voconContexts);
        cancel();

        final HybridRecognition recog = new HybridRecognition();
        // As in the other mode, null or empty contexts reduce VoCon to end-pointing.
        recog._localFxOnly = (voconContexts == null) ? true : voconContexts.isEmpty();
        _currentRecognition = recog;

        setupAudioChain(audioSource);

        if (cloudRecogSpec != null) {
            recog._cloudRecognizer = new CloudRecognizer(_cloudServices);
            recog._cloudRecognizer.startRecognition(cloudRecogSpec, _remoteAudioSource,
                    new CloudRecognizer.Listener() {
                        @Override
                        public void onTransactionIdGenerated(String id) {
                            // not used
                        }

                        @Override
                        public void onResult(CloudRecognitionResult cloudResult) {
                            Logger.debug(VoconHybridRecognizerImpl.this, "Cloud result received");
                            if (recog._cloudRecognizer == null) {
                                Logger.error(VoconHybridRecognizerImpl.this, "Got unexpected Cloud result");
                                return;
                            }

                            try {
                                // An interpretation failure goes down the cloud error path,
                                // carrying the exception instead of a cloud error.
                                recog._cloudRecognitionResult = cloudInterpreter.getInterpretedResult(cloudResult);
                                recog._slotsToUpdate = cloudInterpreter.getUpdateRequiredList(cloudResult);
                            } catch (InterpretException e) {
                                onError(null, e);
                                return;
                            }

                            // Any cloud result, partial or final, ends the cloud side in this
                            // mode, so only one cloud result is ever used.
                            recog._cloudRecognizer = null;

                            // VoCon is still recognizing; its listener reports once the cloud
                            // result is stored.
                            if ((recog._voconRecognizerActive) && (!recog._localFxOnly)) {
                                return;
                            }

                            cleanupAudioChain();
                            // _voconResult is still null here in end-pointing mode, so the
                            // combiner gets only the cloud result.
                            reportResult(recog, recog._voconResult, recog._cloudRecognitionResult,
                                    combiner, listener);
                        }

                        @Override
                        public void onError(CloudRecognitionError error) {
                            Logger.debug(VoconHybridRecognizerImpl.this, "Cloud error received");
                            onError(error, null);
                        }

                        private void onError(CloudRecognitionError error, InterpretException exception) {
                            if (recog._cloudRecognizer == null) {
                                Logger.error(VoconHybridRecognizerImpl.this, "Got unexpected Cloud error");
                                return;
                            }

                            recog._cloudRecognizer = null;

                            if ((recog._voconRecognizerActive) && (!recog._localFxOnly)) {
                                return;
                            }

                            cleanupAudioChain();
                            // Falls back to the interpreted VoCon result alone, with no cloud
                            // result.
                            if (recog._voconResult != null) {
                                reportResult(recog, recog._voconResult, null,
                                        combiner, listener);
                            } else {
                                HybridRecognitionError hybridError = new HybridRecognitionError();
                                hybridError.setVoconError(recog._voconError);
                                hybridError.setCloudError(error);
                                hybridError.setCloudError(exception);

                                reportError(recog, hybridError, listener);
                            }
                        }
                    });
        }

        // A synchronous cloud error has already ended this recognition and torn down the audio.
        if (recog != _currentRecognition) {
            // Cloud error reported synchronously
            return;
        }

        // Same end-pointing flow as in the local-arbitration overload; the final result then comes
        // only from the cloud.
        if (recog._localFxOnly) {
            Logger.warn(this, "VoCon is only used for end-pointing in this recognition.");
            recog._voconRecognizerActive = true;
            _voconRecognizer.startSpeechDetection(_localAudioSource,
                    new SpeechDetectionListener() {
                        @Override
                        public void onStartOfSpeech() {
                            listener.onStartOfSpeech();
                        }

                        @Override
                        public void onEndOfSpeech() {
                            if (!recog._voconRecognizerActive) {
                                Logger.error(VoconHybridRecognizerImpl.this, "Got unexpected Vocon end-of-speech");
                                return;
                            }

                            recog._voconRecognizerActive = false;
                            _voconRecognizer.stopListening();
                            cleanupAudioChain();

                            listener.onEndOfSpeech();

                            if (recog._cloudRecognizer != null) {
                                recog._cloudRecognizer.processResult();
                            }
                        }
                    });
            return;
        }

        // Here no per-context count is kept: the first VoCon result clears the active flag on
        // every path, so any later VoCon result is ignored.
        recog._voconRecognizerActive = true;
        _voconRecognizer.startRecognition(_localAudioSource, voconContexts,
                new SpeechDetectionListener() {
                    @Override
                    public void onStartOfSpeech() {
                        listener.onStartOfSpeech();
                    }

                    @Override
                    public void onEndOfSpeech() {
                        _voconRecognizer.stopListening();
                        cleanupAudioChain();

                        listener.onEndOfSpeech();
                    }
                },
                null, new VoconRecognizer.ResultListener() {
                    @Override
                    public void onResult(VoconResult voconResult) {
                        Logger.debug(VoconHybridRecognizerImpl.this, "Vocon result received");
                        if (!recog._voconRecognizerActive) {
                            Logger.error(VoconHybridRecognizerImpl.this, "Got unexpected Vocon result");
                            return;
                        }

                        try {
                            // A result that fails to interpret is handled like a VoCon error,
                            // carrying the exception.
                            recog._voconResult = localInterpreter.getInterpretedResult(voconResult);
                        } catch (InterpretException e) {
                            onError(null, e);
                            return;
                        }

                        if (recog._cloudRecognizer != null) {
                            List<DataParam> params = new ArrayList<DataParam>(3);

                            // The raw VoCon result, not the interpreted one, decides whether the
                            // cloud is still needed and which params it gets.
                            boolean mayProceedToCloud = localInterpreter.processForCloud(voconResult, params);

                            for (DataParam param : params) {
                                recog._cloudRecognizer.sendParam(param);
                            }

                            recog._cloudRecognizer.processResult();

                            if (!mayProceedToCloud) {
                                recog._cloudRecognizer = null;
                            }
                        }

                        // From here on, a cloud result that is still pending does the reporting.
                        recog._voconRecognizerActive = false;

                        if (recog._cloudRecognizer == null) {
                            cleanupAudioChain();
                            // _cloudRecognitionResult is null unless a cloud result came in while
                            // VoCon was still running.
                            reportResult(recog, recog._voconResult, recog._cloudRecognitionResult,
                                    combiner, listener);
                        }
                    }

                    @Override
                    public void onError(VoconError error) {
                        Logger.debug(VoconHybridRecognizerImpl.this, "Vocon error received");
                        onError(error, null);
                    }

                    private void onError(VoconError voconError, InterpretException exception) {
                        if (!recog._voconRecognizerActive) {
                            Logger.error(VoconHybridRecognizerImpl.this, "Got unexpected Vocon error");
                            return;
                        }

                        recog._voconRecognizerActive = false;
                        cleanupAudioChain();
                        // Same split as in the other mode: report now when no cloud answer is
                        // pending, or leave the VoCon error for the cloud listener.
                        if (recog._cloudRecognizer == null) {
                            HybridRecognitionError hybridError = new HybridRecognitionError();
                            hybridError.setVoconError(voconError);
                            hybridError.setVoconError(exception);

                            reportError(recog, hybridError, listener);
                        } else {
                            recog._voconError = voconError;
                            recog._cloudRecognizer.processResult();
                        }
                    }
                }
        );
    }

    /**
     * Ends audio capture but keeps the recognition current, so results still in flight are
     * delivered as usual. In end-pointing mode it does what a detected end of speech does: it
     * clears the active flag and asks the cloud side for its result.
     */
    @Override
    public void stopRecognition() {
        if (_currentRecognition != null) {
            _voconRecognizer.stopListening();
            cleanupAudioChain();
            // In full recognition mode the active flag stays set, because VoCon results are still
            // expected after listening stops.
            if (_currentRecognition._localFxOnly) {
                _currentRecognition._voconRecognizerActive = false;
                CloudRecognizer cloudRecognizer = _currentRecognition._cloudRecognizer;
                if (cloudRecognizer != null) {
                    cloudRecognizer.processResult();
                }
            }
        }
    }

    /**
     * Abandons the current recognition, if any, without notifying the listener.
     */
    @Override
    public void cancel() {
        if (_currentRecognition != null) {
            // The recognition object stays reachable from its listener closures, so its
            // interpreted results are released here.
            _currentRecognition._voconResult = null;
            _currentRecognition._cloudRecognitionResult = null;

            CloudRecognizer cloudRecognizer = _currentRecognition._cloudRecognizer;

            // Cleared before the recognizers are cancelled, so anything they report synchronously
            // while cancelling fails the identity check and is dropped.
            _currentRecognition = null;

            _voconRecognizer.cancelRecognition();

            if (cloudRecognizer != null) {
                cloudRecognizer.cancel();
            }

            cleanupAudioChain();
        }
    }

    /**
     * Tears down any earlier chain first, so the old pipes are disconnected and the old encoder is
     * released before the fields are overwritten.
     */
    private void setupAudioChain(AudioSource<AudioChunk> audioSource) {
        cleanupAudioChain();

        _duplicator = new DuplicatorPipe<AudioChunk>();
        _duplicator.connectAudioSource(audioSource);
        _localAudioSource = _duplicator;

        _speexEncoderPipe = new SpeexEncoderPipe();
        // The encoder reads from the duplicator, so the cloud branch receives the same audio as
        // VoCon, Speex-encoded.
        _speexEncoderPipe.connectAudioSource(_duplicator);
        _remoteAudioSource = _speexEncoderPipe;
    }

    /**
     * Called from many handlers, sometimes more than once in one recognition, for example at end
     * of speech and again on the final cloud result. The null checks make repeated calls do
     * nothing.
     */
    private void cleanupAudioChain() {
        if (_duplicator != null) {
            _duplicator.disconnectAudioSource();
            _duplicator = null;
        }
        if (_speexEncoderPipe != null) {
            _speexEncoderPipe.disconnectAudioSource();
            // The encoder is also released, while the duplicator is only disconnected.
            _speexEncoderPipe.release();
            _speexEncoderPipe = null;
        }
    }
}
