/*
 * Drives a native speaker-identification engine through five kinds of session: identification
 * against voiceprints, language detection, enrollment, adaptation, and group metadata save, load
 * and delete. Public methods check arguments and state on the caller's thread. They then post
 * native work to a worker handler, and results come back to listeners through a main-thread
 * handler. Only one Identification session is current at a time: every start method cancels the
 * previous one, and session callbacks drop events once their session is no longer current. Live or
 * file audio is queued into the session as an AudioSink, and the native engine pulls it back out
 * in sample-sized slices. Enrollment runs as a chain of audio check, then a consistency check in
 * TD mode, then native enrollment; the stages are linked by an inner listener. initialize must
 * precede any start method, and release ends the object's life.
 */
package com.ixnotec.dragon.toolkit.nvsl;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioSink;
import com.ixnotec.dragon.toolkit.audio.AudioSource;
import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.audio.sources.BurstFileRecorderSource;
import com.ixnotec.dragon.toolkit.oem.api.Factory;
import com.ixnotec.dragon.toolkit.oem.api.FileManager;
import com.ixnotec.dragon.toolkit.oem.api.Logger;
import com.ixnotec.dragon.toolkit.oem.api.NMTHandler;
import com.ixnotec.dragon.toolkit.oem.api.internal.Checker;
import com.ixnotec.dragon.toolkit.util.JSONUtils;
import com.ixnotec.dragon.toolkit.util.internal.Pair;
import com.ixnotec.dragon.toolkit.util.internal.ThreadUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Pattern;

import org.json.JSONObject;

/*package*/
abstract class NVSLIdentifierBase extends NVSLIdentifier {
    /**
     * Native engine wrapper built over the file manager. Creation, destruction and every session
     * start go through it, always from runnables posted to the worker handler.
     */
    private final NativeNVSL _nativeNVSL;
    private final FileManager _fileManager;
    /**
     * Group whose id becomes the directory prefix for enrollment audio and voiceprint files; null
     * means files go in the file manager's root. createGroup and the group overload of
     * startIdentification set it; deleteGroup clears it only when the deleted group is this same
     * object.
     */
    private NVSLGroup _currentGroup;

    /**
     * The single active session. Each start method replaces it after cancelling the old one, and
     * it is set back to null when the session reports a final result, an error or enrollment
     * completion. Callbacks compare their session with this field to detect that they are stale.
     */
    private Identification _currentIdentification;

    /**
     * Chosen from NVSLConfig.isTIMode. TI_MODE sends a checked recording straight to enrollment;
     * TD_MODE first runs a consistency check against the previous recording.
     */
    private enum EnrollmentMode {
        TI_MODE, TD_MODE
    }

    private EnrollmentMode _eMode;

    /**
     * Set directly by release when the object was never initialized, otherwise only once the
     * posted release runnable runs, so checks made before that still pass.
     */
    private boolean _isReleased;
    private boolean _isLangIDSupported;
    private String _confSetName;
    private boolean _isInitialized;
    /**
     * True only after createNVSL succeeded on the worker, so release destroys the native instance
     * only when one exists.
     */
    private boolean _isNVSLCreated;
    /**
     * Thresholds copied from the config in initialize and compared against the end-of-audio signal
     * info during audio checks.
     */
    private AudioBounds _audioCheckBounds;

    /**
     * All listener callbacks are delivered through this handler, never directly from the worker.
     */
    private final NMTHandler _mainThreadHandler;
    private final NMTHandler _workerThreadHandler;

    /**
     * A null worker handler makes the constructor fall back to the subclass-provided handler from
     * getWorkerThreadHandler.
     */
    NVSLIdentifierBase(FileManager fileManager, NMTHandler workerThreadHandler) {
        _fileManager = fileManager;
        _nativeNVSL = new NativeNVSLImpl(_fileManager);
        _mainThreadHandler = Factory.createNMTHandler();
        _workerThreadHandler = (workerThreadHandler == null ? getWorkerThreadHandler() : workerThreadHandler);
    }

    @Override
    public void enableVerboseAndroidLogging(boolean enable) {
        // Forwards the flag to the native wrapper's verbose logging switch.
        this._nativeNVSL.enableVoconVerboseLogging(enable);
    }


    /**
     * Copies all config-derived settings on the caller's thread, then creates the native instance
     * on the worker and reports its success on the main thread. Start methods test only
     * _isInitialized, which is already true before native creation finishes.
     */
    public void initialize(final NVSLConfig config, final InitializeListener listener) {
        Checker.checkState(this, !_isReleased);
        Checker.checkState(this, !_isInitialized, "Already initialized");
        Checker.checkArgForNull("config", config);
        // Set before the worker runs, so a second initialize is rejected even while creation is
        // still pending or after it failed.
        _isInitialized = true;

        _isLangIDSupported = config.isLangID();
        _eMode = config.isTIMode() ? EnrollmentMode.TI_MODE : EnrollmentMode.TD_MODE;
        _confSetName = config.getConfSetName();
        _audioCheckBounds =
                new AudioBounds(config.getMinAudioLength(), config.getMaxAudioLength(), config.getMinSpeechLength(),
                        config.getMaxSpeechLength(), config.getAudioNoisyThreshold(), config.getAudioSoftThreshold(),
                        config.getAudioLoudThreshold());

        _workerThreadHandler.post(new Runnable() {
            public void run() {

                // The creation result decides both _isNVSLCreated and the success value handed to
                // the listener; a failure leaves the object initialized but without a native
                // instance.
                final boolean success = _nativeNVSL.createNVSL(config);

                if (success) {
                    _isNVSLCreated = true;
                }
                // The listener is optional; without it the outcome of creation is only visible
                // through later native calls.
                if (listener != null) {
                    _mainThreadHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            listener.onLoaded(NVSLIdentifierBase.this, success);
                        }
                    });
                }
            }
        });
    }


    public void initialize(final NVSLConfig config) {
        this.initialize(config, null);
    }

    /**
     * When initialize was never called there is nothing native to free, so the object is marked
     * released at once and the listener is called synchronously on the caller's thread. Otherwise
     * destruction and the flag change happen on the worker, and the listener is called later on
     * the main thread.
     */
    public void release(final ReleaseListener listener) {
        Checker.checkState(this, !_isReleased);
        if (!_isInitialized) {
            _isReleased = true;
            if (listener != null) {
                listener.onReleased(this);
            }
            return;
        }

        // Posting to the same worker handler orders the destroy after any creation or session work
        // already queued there.
        _workerThreadHandler.post(new Runnable() {
            public void run() {
                if (_isNVSLCreated) {
                    _nativeNVSL.destroyNVSL();
                }
                _isNVSLCreated = false;

                _isReleased = true;
                if (listener != null) {
                    _mainThreadHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            listener.onReleased(NVSLIdentifierBase.this);

                        }
                    });
                }
            }
        });
    }

    public void release() {
        release(null);
    }

    /**
     * Ends audio intake without cancelling the native engine: stop(false) clears _started so the
     * pending poll returns once the queue is empty. The session stays current, so the final result
     * can still reach its listener.
     */
    @Override
    public void stopListening() {
        Checker.checkState(this, !_isReleased);
        Checker.checkState(this, _isInitialized);

        // Reads the field once into a local because result and error callbacks can null it between
        // the check and the call.
        Identification copyIdentification = _currentIdentification;
        if (copyIdentification != null) {
            copyIdentification.stop(false);
        }
    }


    /**
     * Unlike stopListening, this cancels the native engine and reports error code 0 to the current
     * session's listener.
     */
    public void cancel() {
        Checker.checkState(this, !_isReleased);
        Checker.checkState(this, _isInitialized);

        terminateCurrentIdentification();
    }


    public void startEnrollment(AudioSource<AudioChunk> audioSource, NVSLVoiceprint vp,
            SignalListener signalListener, EnrollmentListener enrollmentListener) {
        // Uses a default EnrollParam, so no noise files are mixed in unless the builder's defaults
        // supply any.
        startEnrollment(audioSource, vp, new EnrollParam.Builder().build(), signalListener, enrollmentListener);
    }


    /**
     * Accepts only PCM_8k or PCM_16k sources. Any running session is cancelled first, which
     * reports error code 0 to that session's listener, before the new enrollment session becomes
     * current.
     */
    public void startEnrollment(AudioSource<AudioChunk> audioSource, NVSLVoiceprint vp, EnrollParam enrollParam,
            SignalListener signalListener, EnrollmentListener enrollmentListener) {
        Checker.checkArgForNull("audioSource", audioSource);
        Checker.checkArgForCondition("audioSource", "a supported audio type",
                audioSource.getAudioType().equals(AudioType.PCM_8k) || audioSource.getAudioType().equals(
                        AudioType.PCM_16k));
        Checker.checkArgForNull("voiceprint", vp);
        Checker.checkArgForNull("enrollParam", enrollParam);
        Checker.checkState(this, !_isReleased);
        Checker.checkState(this, _isInitialized);

        this.cancel();

        // No result listener is given; startEnrolling sets _isAdaptation, so errors from this
        // session reach the enrollment listener.
        _currentIdentification = new Identification(null, signalListener, enrollmentListener);
        _currentIdentification.startEnrolling(audioSource, vp, enrollParam);
    }


    /**
     * Same checks and cancellation as startEnrollment, but the voiceprint is marked for adaptation
     * and no noise mixing is offered.
     */
    public void startAdaptation(AudioSource<AudioChunk> audioSource, NVSLVoiceprint vp, SignalListener signalListener,
            EnrollmentListener enrollmentListener) {
        Checker.checkArgForNull("audioSource", audioSource);
        Checker.checkArgForCondition("audioSource", "a supported audio type",
                audioSource.getAudioType().equals(AudioType.PCM_8k) || audioSource.getAudioType().equals(
                        AudioType.PCM_16k));
        Checker.checkArgForNull("voiceprint", vp);
        Checker.checkState(this, !_isReleased);
        Checker.checkState(this, _isInitialized);

        this.cancel();

        _currentIdentification = new Identification(null, signalListener, enrollmentListener);
        _currentIdentification.startAdaptation(audioSource, vp);
    }


    public void startIdentification(AudioSource<AudioChunk> audioSource, List<NVSLVoiceprint> voiceprints,
            SignalListener signalListener, ResultListener resultListener) {
        // Delegates with default identify parameters.
        startIdentification(audioSource, voiceprints, new IdentifyParam.Builder().build(), signalListener,
                resultListener);
    }


    public void startIdentification(AudioSource<AudioChunk> audioSource, NVSLGroup group,
            SignalListener signalListener, ResultListener resultListener) {
        startIdentification(audioSource, group, new IdentifyParam.Builder().build(), signalListener,
                resultListener);
    }


    /**
     * A result listener is mandatory here because identification outcomes and errors are reported
     * only through it.
     */
    public void startIdentification(AudioSource<AudioChunk> audioSource, List<NVSLVoiceprint> voiceprints,
            IdentifyParam identifyParam, SignalListener signalListener, ResultListener resultListener) {
        Checker.checkArgForNull("audioSource", audioSource);
        Checker.checkArgForCondition("audioSource", "a supported audio type",
                audioSource.getAudioType().equals(AudioType.PCM_8k) || audioSource.getAudioType().equals(
                        AudioType.PCM_16k));
        Checker.checkArgForNull("voiceprints", voiceprints);
        Checker.checkArgForNull("identifyParam", identifyParam);
        Checker.checkArgForNull("resultListener", resultListener);
        Checker.checkState(this, !_isReleased);
        Checker.checkState(this, _isInitialized);

        this.cancel();

        _currentIdentification = new Identification(resultListener, signalListener, null);
        _currentIdentification.startIdentifying(audioSource, voiceprints, identifyParam, false);
    }


    /**
     * Flattens every voiceprint of every speaker in the group into one list and makes the group
     * current, so later enrollments use its directory. A group with no voiceprints yields an empty
     * list, which makes startIdentifying fall back to every .svm file the file manager finds.
     */
    public void startIdentification(AudioSource<AudioChunk> audioSource, NVSLGroup group, IdentifyParam identifyParam,
            SignalListener signalListener, ResultListener resultListener) {
        Checker.checkArgForNull("audioSource", audioSource);
        Checker.checkArgForCondition("audioSource", "a supported audio type",
                audioSource.getAudioType().equals(AudioType.PCM_8k) || audioSource.getAudioType().equals(
                        AudioType.PCM_16k));
        Checker.checkArgForNull("group", group);
        Checker.checkArgForNull("identifyParam", identifyParam);
        Checker.checkArgForNull("resultListener", resultListener);
        Checker.checkState(this, !_isReleased);
        Checker.checkState(this, _isInitialized);

        this.cancel();

        _currentIdentification = new Identification(resultListener, signalListener, null);
        List<NVSLVoiceprint> voiceprints = new ArrayList<NVSLVoiceprint>();
        for (NVSLSpeaker speaker : group.getSpeakers()) {
            for (NVSLVoiceprint vp : speaker.getVoiceprints()) {
                voiceprints.add(vp);
            }
        }
        _currentGroup = group;
        _currentIdentification.startIdentifying(audioSource, voiceprints, identifyParam, false);
    }


    /**
     * Passes null voiceprints and parameters; startIdentifying takes the language-ID branch, which
     * never touches them.
     */
    public void startLanguageDetection(AudioSource<AudioChunk> audioSource, SignalListener signalListener,
            ResultListener resultListener) {
        Checker.checkArgForNull("audioSource", audioSource);
        Checker.checkArgForCondition("audioSource", "a supported audio type",
                audioSource.getAudioType().equals(AudioType.PCM_8k) || audioSource.getAudioType().equals(
                        AudioType.PCM_16k));
        Checker.checkArgForNull("resultListener", resultListener);
        Checker.checkState(this, !_isReleased);
        Checker.checkState(this, _isInitialized);

        this.cancel();

        _currentIdentification = new Identification(resultListener, signalListener, null);
        _currentIdentification.startIdentifying(audioSource, null, null, true);
    }

    /**
     * Cancelling reports error code 0 through handleError, which already clears the field and then
     * calls the listener. That listener may start a new session, so the field is cleared here only
     * if it still holds the cancelled session.
     */
    private void terminateCurrentIdentification() {
        Identification copyIdentification = _currentIdentification;
        if (copyIdentification != null) {
            copyIdentification.cancel();

            if (copyIdentification == _currentIdentification) {
                _currentIdentification = null;
            }
        }
    }


    /**
     * Loads or creates a group on the worker. Its metadata lives at "<groupId>/<groupId>.json";
     * for groupId "g1" on a '/' separator that is "g1/g1.json". An existing file is parsed, and a
     * missing one means a new group object plus a new directory. A read or parse failure reports a
     * fresh, unsaved group with false and leaves _currentGroup unchanged.
     */
    public void createGroup(final String groupId, final GroupListener listener) {
        Checker.checkStringArgForNullOrEmpty("groupId", groupId);

        _workerThreadHandler.post(new Runnable() {
            public void run() {
                NVSLGroup group;
                final String groupDir = groupId + File.separator;
                final String fileName = groupDir + groupId + ".json";
                if (_fileManager.exists(fileName)) {
                    FileInputStream in = _fileManager.openFileForReading(fileName);
                    if (in != null) {
                        try {
                            JSONObject json = JSONUtils.readFromStream(in);
                            in.close();
                            group = NVSLGroup.createFromJSON(json);
                        } catch (Exception e) {
                            Logger.error(this, "Error reading NVSL group meta file", e);
                            group = null;
                        }
                    } else {
                        group = null;
                    }
                } else {
                    group = new NVSLGroup(groupId);
                    // The directory is created only for a new group; the JSON file itself is not
                    // written until saveGroup.
                    _fileManager.createDir(group.getGroupId());
                }

                if (group != null) {
                    _currentGroup = group;
                    if (listener != null) {
                        _mainThreadHandler.post(new Runnable() {
                            public void run() {
                                // Reads _currentGroup when the main-thread runnable runs rather
                                // than the local group, so it reports whatever group is current at
                                // that moment.
                                listener.onDone(_currentGroup, true);
                            }
                        });
                    }

                } else {
                    final NVSLGroup copyGroup = new NVSLGroup(groupId);
                    if (listener != null) {
                        _mainThreadHandler.post(new Runnable() {
                            public void run() {
                                listener.onDone(copyGroup, false);
                            }
                        });
                    }
                }
            }
        });
    }


    /**
     * Removes the speakers on the caller's thread, then deletes the metadata file and the group
     * directory on the worker. Success is judged only by deleteDir's result.
     */
    public void deleteGroup(final NVSLGroup group, final GroupListener listener) {
        Checker.checkArgForNull("group", group);

        group.removeAllSpeakers(_fileManager);

        _workerThreadHandler.post(new Runnable() {
            public void run() {
                final String groupDir = group.getGroupId() + File.separator;
                final String metaFileName = groupDir + group.getGroupId() + ".json";
                if (_fileManager.exists(metaFileName)) {
                    _fileManager.delete(metaFileName);
                }

                if (_fileManager.deleteDir(group.getGroupId())) {
                    // Posted even without a listener, because clearing _currentGroup must also
                    // happen on success.
                    _mainThreadHandler.post(new Runnable() {
                        public void run() {
                            if (_currentGroup == group) {
                                _currentGroup = null;
                            }
                            if (listener != null) {
                                listener.onDone(group, true);
                            }
                        }
                    });
                } else {
                    if (listener != null) {
                        _mainThreadHandler.post(new Runnable() {
                            public void run() {
                                listener.onDone(group, false);
                            }
                        });
                    }
                }
            }
        });
    }


    /**
     * Writes the group's JSON to "<groupId>/<groupId>.json" on the worker. A null stream from
     * openFileForWriting or any exception during the write reports false.
     */
    public void saveGroup(final NVSLGroup group, final GroupListener listener) {
        Checker.checkArgForNull("group", group);

        _workerThreadHandler.post(new Runnable() {
            public void run() {
                final String groupDir = group.getGroupId() + File.separator;
                final String fileName = groupDir + group.getGroupId() + ".json";
                FileOutputStream out = _fileManager.openFileForWriting(fileName);
                if (out != null) {
                    try {
                        JSONUtils.saveToStream(group.toJSON(), out);
                        out.close();
                    } catch (Exception e) {
                        Logger.error(this, "Error saving NVSL group", e);
                        // The stream variable doubles as the success flag: it is nulled on failure
                        // so the check below picks the failure branch.
                        out = null;
                    }
                }

                if (out != null) {
                    if (listener != null) {
                        _mainThreadHandler.post(new Runnable() {
                            public void run() {
                                listener.onDone(group, true);
                            }
                        });
                    }

                } else {
                    if (listener != null) {
                        _mainThreadHandler.post(new Runnable() {
                            public void run() {
                                listener.onDone(group, false);
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Supplies the worker handler when the constructor receives null.
     */
    protected abstract NMTHandler getWorkerThreadHandler();

    /**
     * Inputs for mixing noise into an enrollment recording: the chosen noise file, the random
     * value it was chosen with (also passed to the native call), the degradation level, and the
     * path where the mixed audio is dumped.
     */
    private class NoiseSumParam {
        final String noisyFilename;
        final int rand;
        final int degradationLevel;
        final String audioNoiseDumpFile;

        NoiseSumParam(String noisyFile, int rand, int degradationLevel, String audioNoiseDumpFile) {
            this.noisyFilename = noisyFile;
            this.rand = rand;
            this.degradationLevel = degradationLevel;
            this.audioNoiseDumpFile = audioNoiseDumpFile;
        }
    }

    /**
     * Limits that the audio check applies to a finished recording; each violated limit maps to its
     * own error code.
     */
    private class AudioBounds {
        final float minAudioLength;
        final float maxAudioLength;
        final float minSpeechLength;
        final float maxSpeechLength;
        final float audioNoisyThreshold;
        final float audioSoftThreshold;
        final float audioLoudThreshold;

        AudioBounds(float minAudioLength, float maxAudioLength, float minSpeechLength, float maxSpeechLength,
                float audioNoisyThreshold, float audioSoftThreshold, float audioLoudThreshold) {
            this.minAudioLength = minAudioLength;
            this.maxAudioLength = maxAudioLength;
            this.minSpeechLength = minSpeechLength;
            this.maxSpeechLength = maxSpeechLength;
            this.audioNoisyThreshold = audioNoisyThreshold;
            this.audioSoftThreshold = audioSoftThreshold;
            this.audioLoudThreshold = audioLoudThreshold;
        }
    }

    /**
     * Links the enrollment stages. Its Pair carries the recorded audio file in first and the noise
     * dump file, or null, in second.
     */
    private interface NVSLInnerListener {
        void onAudioCheckComplete(NVSLVoiceprint vp, Pair<String, String> f);

        void onConsistencyCheckComplete(NVSLVoiceprint vp, Pair<String, String> f);
    }

    /**
     * One identification, language detection, enrollment or adaptation session. As an AudioSink it
     * receives chunks into _audioQueue, and the native engine drains them through onGetAudioChunk.
     * _currentAudioChunk and _currentAudioChunkOffset hold a chunk that has been only partly
     * handed out.
     */
    private class Identification extends AudioSink<AudioChunk> {
        private final LinkedBlockingQueue<AudioChunk> _audioQueue;
        private AudioChunk _currentAudioChunk;
        private int _currentAudioChunkOffset;
        private boolean _started;
        private BurstFileRecorderSource _fileAudioSource;
        /**
         * True for every enrollment or adaptation session; it routes errors to the enrollment
         * listener instead of the result listener.
         */
        private boolean _isAdaptation = false;
        /**
         * Stays -1 unless an end-of-audio signal during an audio check finds a bound violated, in
         * which case it holds a code from 11 to 17.
         */
        private int _errCode = -1;
        private NVSLIdentifier.ResultListener _resultListener;
        private NVSLIdentifier.EnrollmentListener _enrollmentListener;
        private final SignalListener _signalListener;

        NVSLInnerListener _innerListener = new NVSLInnerListener() {
            @Override
            public void onAudioCheckComplete(NVSLVoiceprint vp, Pair<String, String> f) {
                // A session that was cancelled or replaced while its audio check ran must not
                // continue; its enrollment listener gets error code 8 instead.
                if (Identification.this == getOuter()._currentIdentification) {
                    if (_eMode == EnrollmentMode.TI_MODE) {
                        // TI mode keeps only the newest recording: existing segments are cleared
                        // before the new one is added, so enrollment always runs on one segment.
                        vp.clearAllAudioSegs(_fileManager);
                        vp.addAudioSegFile(f, vp.audioType);
                        _currentIdentification.startEnrollingInternal(vp, vp.isAdaptation());
                    } else {
                        _currentIdentification.startConsistencyCheck(vp, f, _innerListener);
                    }
                } else {
                    if (_enrollmentListener != null) {
                        _enrollmentListener.onError(new NVSLError(8));
                    }
                }
            }

            @Override
            public void onConsistencyCheckComplete(NVSLVoiceprint vp, Pair<String, String> f) {
                // The segment is added to the voiceprint before the currency check, so a stale
                // session still leaves the voiceprint holding it.
                vp.addAudioSegFile(f, vp.audioType);

                Logger.debug(this, "audio consistency check ok, file: [" + f + "] added to voiceprint");

                if (Identification.this == getOuter()._currentIdentification) {
                    _currentIdentification.startEnrollingInternal(vp, vp.isAdaptation());
                } else {
                    if (_enrollmentListener != null) {
                        _enrollmentListener.onError(new NVSLError(9));
                    }
                }
            }
        };

        Identification(ResultListener resultListener, SignalListener signalListener,
                EnrollmentListener enrollmentListener) {
            // AudioSink is constructed with null here; the source is attached later through
            // connectAudioSource.
            super(null);
            _resultListener = resultListener;
            _signalListener = signalListener;
            _enrollmentListener = enrollmentListener;
            _audioQueue = new LinkedBlockingQueue<AudioChunk>();
        }

        /**
         * Makes poll wait for new audio and drops any audio left from an earlier stage. Each stage
         * calls it before it starts, and file-fed stages call it again when the native engine
         * begins pulling a file.
         */
        void resetToStart() {
            _started = true;
            _audioQueue.clear();
            _currentAudioChunk = null;
            _currentAudioChunkOffset = 0;
        }

        void startIdentifying(final AudioSource<AudioChunk> audioSource, final List<NVSLVoiceprint> voiceprints,
                final IdentifyParam identifyParam, final boolean isLanguageID) {
            // Fails on the caller's thread, so the result listener's onError runs before
            // startLanguageDetection returns.
            if (isLanguageID && !_isLangIDSupported) {
                handleError(new NVSLError(5));
                return;
            }

            resetToStart();

            // The source is connected before the worker starts the native call, so audio arriving
            // meanwhile is queued rather than lost.
            connectAudioSource(audioSource);

            _workerThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    NativeNVSL.NVSLAudioListener audioListener = new NativeNVSL.NVSLAudioListener() {
                        @Override
                        public void onStartAudioPull(String audioFileNm) {
                            // empty
                        }

                        @Override
                        public void onStopAudioPull(String audioFileName) {
                            // The engine has stopped pulling, so the source is detached on the
                            // main thread; results still arrive through the result listener.
                            _mainThreadHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    disconnectAudioSource();
                                }
                            });
                        }

                        @Override
                        public void onSignalUpdate(AudioInfoJni audioInfoJni) {
                            if (_signalListener != null) {
                                final NVSLAudioInfo audioInfo = audioInfoJni.createAudioInfo();
                                _mainThreadHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        _signalListener.onUpdate(audioInfo);
                                    }
                                });
                            }
                        }

                        @Override
                        public AudioChunk onGetAudioChunk(int sampleNum) {
                            // The duration of the requested sample count is used as the poll sleep
                            // interval, so waits scale with the slice size.
                            long timeLength = audioSource.getAudioType().getDuration(sampleNum);
                            if (poll(timeLength)) {
                                return getNextAudioChunk(sampleNum);
                            }
                            return null;
                        }

                        @Override
                        public void onCanceled() {
                            _mainThreadHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    disconnectAudioSource();
                                }
                            });
                        }
                    };

                    final NativeNVSL.NVSLResultListener resultListener = new NativeNVSL.NVSLResultListener() {
                        @Override
                        public void onIdentificationResult(final ResultJni resultJni) {
                            // A null result from the native conversion is reported as error code
                            // 2.
                            final NVSLResult result = resultJni.createNVSLResult(_confSetName);
                            _mainThreadHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (result != null) {
                                        handleResult(result);
                                    } else {
                                        handleError(new NVSLError(2));
                                    }
                                }
                            });
                        }
                    };

                    /* start identifying */
                    boolean isStartingOK;

                    if (isLanguageID) {
                        isStartingOK =
                                _nativeNVSL.startDetectingLanguage(audioSource.getAudioType().frequency, audioListener,
                                        resultListener);
                        if (!isStartingOK) {
                            Logger.error(this, "Unable to start Detection.");
                            handleStartError();
                        }
                    } else {

                        List<String> vpFileNames = new ArrayList<String>();

                        /* if voiceprints are given, add those matching the config set to the vpFileNames */
                        if (!voiceprints.isEmpty()) {

                            for (NVSLVoiceprint vp : voiceprints) {

                                // A voiceprint with no config set adopts the current one and is
                                // then included. With config set "A", voiceprints tagged "A", ""
                                // and "B" give two files: the "" one becomes "A", and the "B" one
                                // is skipped.
                                if (vp.getConfigSetName() == null || vp.getConfigSetName().equals("")) {
                                    vp.setConfigSetName(_confSetName);
                                }

                                if (_confSetName.equals(vp.getConfigSetName())) {
                                    vpFileNames.add(vp.getVpFileName());
                                }
                            }
                        } else {
                            /* otherwise add all the .svm voiceprint files found by the file manager */
                            String[] listFiles = _fileManager.findFiles(Pattern.compile("(.*).svm"));
                            // findFiles may return null, which leaves the list empty and the
                            // native call gets no voiceprint files.
                            if (listFiles != null) {
                                for (String str : listFiles) {
                                    vpFileNames.add(str);
                                }
                            }
                        }

                        isStartingOK =
                                _nativeNVSL.startIdentifying(vpFileNames, audioSource.getAudioType().frequency,
                                        identifyParam.getMaxResults(), identifyParam.isMultiIdentEnabled(),
                                        identifyParam.getPartialResultTimerMs(),
                                        audioListener, resultListener);

                        // handleStartError posts to the main thread, because the worker cannot
                        // safely change session state or call listeners.
                        if (!isStartingOK) {
                            Logger.error(this, "Unable to start Identifier.");
                            handleStartError();
                        }
                    }

                }
            });
        }

        void startEnrolling(final AudioSource<AudioChunk> audioSource, final NVSLVoiceprint vp,
                final EnrollParam enrollParam) {
            // Set to true for a plain enrollment as well; it only selects the enrollment listener
            // for error reporting.
            this._isAdaptation = true;

            // A source whose audio type differs from the voiceprint's fails at once with error
            // code 3, on the caller's thread.
            if (!vp.checkAudioConsistent(audioSource.getAudioType())) {
                handleError(new NVSLError(3));
                return;
            }

            vp.setAdaptation(false);

            final String groupDirName;
            if (_currentGroup == null) {
                groupDirName = "";
            } else {
                groupDirName = _currentGroup.getGroupId() + File.separator;
            }

            /* generate the audio file names */
            Pair<String, String> f = vp.generateVpAudioSegFileName();
            // Recording names are placed under the current group's directory, or in the root when
            // no group is current.
            String audioFileName = groupDirName + (String) f.first;

            NoiseSumParam noiseSumParam = null;
            if (!enrollParam.getNoisyFiles().isEmpty()) {
                int numSeek;
                int rand = new Random().nextInt();

                // Picks a noise file with a random index. For rand = -7 and three files, -7 % 3 is
                // -1 and abs gives 1. The remainder's magnitude is always below the list size, so
                // the index stays in range.
                numSeek = Math.abs(rand % enrollParam.getNoisyFiles().size());

                String noisyFile = (String) enrollParam.getNoisyFiles().get(numSeek);
                String audioNoiseDumpFile = groupDirName + (String) f.second;
                noiseSumParam = new NoiseSumParam(noisyFile, rand, enrollParam.getDegradationLevel(),
                        audioNoiseDumpFile);
            }

            // Task type 1 and the noise parameters are forwarded unchanged to the native audio
            // check.
            _currentIdentification
                    .startAudioCheck(audioSource, vp, audioFileName, 1, noiseSumParam,
                            _innerListener);
        }

        void startAdaptation(final AudioSource<AudioChunk> audioSource, final NVSLVoiceprint vp) {
            this._isAdaptation = true;

            if (!vp.checkAudioConsistent(audioSource.getAudioType())) {
                handleError(new NVSLError(3));
                return;
            }

            // Marks the voiceprint for adaptation, which the audio-check callbacks pass on to
            // startEnrollingInternal.
            vp.setAdaptation(true);

            final String groupDirName;
            if (_currentGroup == null) {
                groupDirName = "";
            } else {
                groupDirName = _currentGroup.getGroupId() + File.separator;
            }

            /* generate the audio file name */
            Pair<String, String> f = vp.generateVpAudioSegFileName();
            String audioFileName = groupDirName + (String) f.first;

            _currentIdentification
                    .startAudioCheck(audioSource, vp, audioFileName, 1, null,
                            _innerListener);
        }

        /**
         * Runs native enrollment or adaptation on audio files already recorded. The voiceprint's
         * config set must match the engine's unless it is empty, otherwise the session fails with
         * error code 7. The native engine replays each file into this sink through a file recorder
         * source created on the main thread.
         */
        private void startEnrollingInternal(final NVSLVoiceprint vp, final boolean isAdaptation) {
            if ((vp.getConfigSetName() != null) && (!vp.getConfigSetName().equals(""))) {
                if (!_confSetName.equals(vp.getConfigSetName())) {
                    handleError(new NVSLError(7));
                    return;
                }
            }

            resetToStart();

            _workerThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (vp.getConfigSetName() == null || vp.getConfigSetName().equals("")) {
                        vp.setConfigSetName(_confSetName);
                    }

                    /* generate the voiceprint file name for enrolling/adapting */
                    final String vpFileName = vp.generateVpFileName();

                    final String groupName;
                    if (_currentGroup != null) {
                        groupName = _currentGroup.getGroupId() + File.separator;
                    } else {
                        groupName = "";
                    }

                    // The voiceprint file name is stored with the group directory prefix, so later
                    // identification passes the prefixed path to the engine.
                    final String gidvpFileName = groupName + vpFileName;
                    /* set the vpFileName in the vp */
                    vp.setVpFileName(gidvpFileName);

                    NativeNVSL.NVSLAudioListener audioListener = new NativeNVSL.NVSLAudioListener() {
                        @Override
                        public void onStartAudioPull(final String audioFileName) {
                            // Clears leftovers before each file replay so audio from a previous
                            // file is not fed into the next one.
                            resetToStart();

                            _mainThreadHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // The recorder source replays the named file into this sink;
                                    // it is stopped and dropped when the pull stops or is
                                    // cancelled.
                                    _fileAudioSource =
                                            new BurstFileRecorderSource(vp.audioType, audioFileName, _fileManager, true);
                                    _fileAudioSource.startRecording();

                                    connectAudioSource(_fileAudioSource);
                                }
                            });
                        }

                        @Override
                        public void onStopAudioPull(String audioFileName) {
                            _mainThreadHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    disconnectAudioSource();

                                    if (_fileAudioSource != null) {
                                        _fileAudioSource.stopRecording();
                                        _fileAudioSource = null;
                                    }
                                }
                            });
                        }

                        @Override
                        public void onSignalUpdate(AudioInfoJni audioInfoJni) {
                        }

                        @Override
                        public AudioChunk onGetAudioChunk(int sampleNum) {
                            long timeLength = vp.audioType.getDuration(sampleNum);
                            if (poll(timeLength)) {
                                return getNextAudioChunk(sampleNum);
                            }
                            return null;
                        }

                        @Override
                        public void onCanceled() {
                            _mainThreadHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    disconnectAudioSource();

                                    if (_fileAudioSource != null) {
                                        _fileAudioSource.stopRecording();
                                        _fileAudioSource = null;
                                    }
                                }
                            });
                        }
                    };

                    /* start enrolling/adapting */
                    boolean isStartingOK;

                    if (isAdaptation) {
                        // Adaptation uses only the newest segment. It needs at least one segment,
                        // which both audio-check paths add before enrolling starts.
                        int lastNumber = vp.getNumOfAudioSegFiles() - 1;
                        Pair<String, String> lastAudioSegFile = vp.getAudioSegFile(lastNumber);
                        isStartingOK =
                                _nativeNVSL.startAdapting(gidvpFileName, (String) lastAudioSegFile.first,
                                        vp.audioType.frequency, audioListener);
                    } else {
                        // Plain enrollment feeds every recorded segment followed by every
                        // noise-mixed file.
                        List<String> audioFileNames = new ArrayList<String>();
                        audioFileNames.addAll(vp.getAudioSegFiles());
                        audioFileNames.addAll(vp.getAudioNoiseFiles());

                        isStartingOK =
                                _nativeNVSL.startEnrolling(gidvpFileName, audioFileNames, vp.audioType.frequency,
                                        audioListener);
                    }

                    if (!isStartingOK) {
                        Logger.error(this, "Unable to start enrollment/adaption.");
                        _mainThreadHandler.post(new Runnable() {
                            public void run() {
                                stop(true);
                                handleError(new NVSLError(3));
                            }
                        });
                    } else {
                        // Completion is reported to the enrollment listener as soon as the native
                        // start call returns true.
                        _mainThreadHandler.post(new Runnable() {
                            public void run() {
                                handleAdaptationStep();
                            }
                        });
                    }
                }
            });
        }

        /**
         * Records live audio through the native engine into a dump file, optionally mixing in
         * noise, and grades the finished recording against _audioCheckBounds. On success the inner
         * listener moves to the next enrollment stage; on any failure the dump files are deleted
         * and an error is reported.
         */
        private void startAudioCheck(final AudioSource<AudioChunk> audioSrc, final NVSLVoiceprint vp,
                final String audioDumpFileName, final int taskType, final NoiseSumParam noiseSumParam,
                final NVSLInnerListener listener) {
            final boolean hasNoisyFile = noiseSumParam != null;

            resetToStart();

            connectAudioSource(audioSrc);

            _workerThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    NativeNVSL.NVSLAudioListener audioListener = new NativeNVSL.NVSLAudioListener() {
                        @Override
                        public void onStartAudioPull(String audioFileName) {
                            // empty
                        }

                        @Override
                        public void onStopAudioPull(String audioFileName) {
                            _mainThreadHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    disconnectAudioSource();
                                }
                            });
                        }

                        @Override
                        public void onSignalUpdate(AudioInfoJni audioInfoJni) {
                            // The bound checks run only when a signal listener was supplied;
                            // without one _errCode stays -1 and only the native result decides.
                            if (_signalListener != null) {
                                final NVSLAudioInfo userAudioInfo = audioInfoJni.createAudioInfo();
                                if (audioInfoJni.isAudioEnded) {
                                    // Bounds are tested in a fixed order and the first violation
                                    // wins. A recording of acceptable length but with too little
                                    // speech gets 16 even if it is also too soft.
                                    if (userAudioInfo.processedAudio < _audioCheckBounds.minAudioLength) {
                                        _errCode = 11;
                                    } else if (userAudioInfo.processedAudio > _audioCheckBounds.maxAudioLength) {
                                        _errCode = 12;
                                    } else if (userAudioInfo.processedSpeech < _audioCheckBounds.minSpeechLength) {
                                        _errCode = 16;
                                    } else if (userAudioInfo.processedSpeech > _audioCheckBounds.maxSpeechLength) {
                                        _errCode = 17;
                                    } else if (userAudioInfo.snr < _audioCheckBounds.audioNoisyThreshold) {
                                        _errCode = 15;
                                    } else if (userAudioInfo.speechLevel < _audioCheckBounds.audioSoftThreshold) {
                                        _errCode = 13;
                                    } else if (userAudioInfo.saturationLevel > _audioCheckBounds.audioLoudThreshold) {
                                        _errCode = 14;
                                    }
                                } else {
                                    _mainThreadHandler.post(new Runnable() {
                                        public void run() {
                                            _signalListener.onUpdate(userAudioInfo);
                                        }
                                    });
                                }
                            }
                        }

                        @Override
                        public AudioChunk onGetAudioChunk(int sampleNum) {
                            long timeLength = audioSrc.getAudioType().getDuration(sampleNum);
                            if (poll(timeLength)) {
                                return getNextAudioChunk(sampleNum);
                            }
                            return null;
                        }

                        @Override
                        public void onCanceled() {
                            _mainThreadHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    disconnectAudioSource();
                                }
                            });
                        }
                    };

                    /* start audio check */
                    boolean isAudioCheckOK;

                    // With noise, the native call also reads the noise file and writes the mixed
                    // audio to its own dump path; both paths are resolved through the file
                    // manager.
                    if (hasNoisyFile) {
                        isAudioCheckOK =
                                _nativeNVSL.startAudioCheck(audioSrc.getAudioType().frequency, taskType,
                                        _fileManager.getAbsFilePathForWriting(audioDumpFileName),
                                        _fileManager.getAbsFilePathForReading(noiseSumParam.noisyFilename),
                                        noiseSumParam.rand, noiseSumParam.degradationLevel, _fileManager
                                                .getAbsFilePathForWriting(noiseSumParam.audioNoiseDumpFile),
                                        audioListener);
                    } else {
                        isAudioCheckOK =
                                _nativeNVSL.startAudioCheck(audioSrc.getAudioType().frequency, taskType, _fileManager
                                                .getAbsFilePathForWriting(audioDumpFileName),
                                        audioListener);
                    }

                    // Only codes set before the native call returns are seen here, because
                    // _errCode is read right after it.
                    if (isAudioCheckOK && (_errCode <= 0)) {
                        // A voiceprint already at its maximum segment count cannot take this
                        // recording, so the files are deleted and error code 10 is reported.
                        if (vp.getNumOfAudioSegFiles() >= vp.getMaxAudioSegNum()) {
                            Logger.error(this,
                                    "Registered audio files in voiceprint: " + vp.getVoiceTag() + " are full");

                            _fileManager.delete(audioDumpFileName);
                            if (hasNoisyFile) {
                                _fileManager.delete(noiseSumParam.audioNoiseDumpFile);
                            }
                            _mainThreadHandler.post(new Runnable() {
                                public void run() {
                                    handleError(new NVSLError(10));
                                }
                            });
                            return;
                        }
                        _mainThreadHandler.post(new Runnable() {
                            public void run() {
                                if (listener != null) {
                                    listener.onAudioCheckComplete(vp,
                                            new Pair<String, String>(audioDumpFileName,
                                                    hasNoisyFile ?
                                                            noiseSumParam.audioNoiseDumpFile :
                                                            null));
                                }
                            }
                        });
                    } else {
                        // Removes the recording and any noise dump so failed attempts leave no
                        // files behind.
                        _fileManager.delete(audioDumpFileName);
                        if (hasNoisyFile) {
                            _fileManager.delete(noiseSumParam.audioNoiseDumpFile);
                        }

                        _mainThreadHandler.post(new Runnable() {
                            public void run() {
                                // A positive bound code takes priority and is reported as is;
                                // otherwise the native call itself failed and error code 8 is
                                // used.
                                if (_errCode > 0) {
                                    NVSLError error = new NVSLError(_errCode);
                                    Logger.error(this, "audio check error: " + error.getReason());
                                    handleError(error);
                                } else {
                                    Logger.error(this, "Unable to start audio check.");
                                    handleError(new NVSLError(8));
                                }
                            }
                        });
                    }
                }
            });
        }

        /**
         * Asks the native engine whether the new recording matches the voiceprint's newest
         * existing segment. The files are replayed into this sink the same way as in enrollment.
         */
        private void startConsistencyCheck(final NVSLVoiceprint vp, final Pair<String, String> f,
                final NVSLInnerListener listener) {
            resetToStart();

            _workerThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    NativeNVSL.NVSLAudioListener audioListener = new NativeNVSL.NVSLAudioListener() {
                        @Override
                        public void onStartAudioPull(final String audioFileName) {
                            resetToStart();

                            _mainThreadHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    _fileAudioSource =
                                            new BurstFileRecorderSource(vp.audioType, audioFileName, _fileManager, true);
                                    _fileAudioSource.startRecording();

                                    connectAudioSource(_fileAudioSource);
                                }
                            });
                        }

                        @Override
                        public void onStopAudioPull(String audioFileName) {
                            _mainThreadHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (_fileAudioSource != null) {
                                        _fileAudioSource.stopRecording();
                                        _fileAudioSource = null;
                                    }

                                    disconnectAudioSource();
                                }
                            });
                        }

                        @Override
                        public void onSignalUpdate(AudioInfoJni audioInfoJni) {
                        }

                        @Override
                        public AudioChunk onGetAudioChunk(int sampleNum) {
                            long timeLength = vp.audioType.getDuration(sampleNum);
                            if (poll(timeLength)) {
                                return getNextAudioChunk(sampleNum);
                            }
                            return null;
                        }

                        @Override
                        public void onCanceled() {
                            _mainThreadHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (_fileAudioSource != null) {
                                        _fileAudioSource.stopRecording();
                                        _fileAudioSource = null;
                                    }

                                    disconnectAudioSource();
                                }
                            });
                        }
                    };

                    /* start consistency check */
                    boolean isConsistenceCheckOK;

                    List<String> audioFileNames = new ArrayList<String>();
                    int num = vp.getNumOfAudioSegFiles();
                    // With three segments the comparison uses index 2 plus the new file; with
                    // none, only the new file is passed.
                    if (num > 0) {
                        num -= 1;
                        Pair<String, String> lastAudioSegFile = vp.getAudioSegFile(num);
                        audioFileNames.add(lastAudioSegFile.first);
                    }
                    audioFileNames.add(f.first);

                    isConsistenceCheckOK =
                            _nativeNVSL.startCheckConsistency(audioFileNames, vp.audioType.frequency, audioListener);

                    if (!isConsistenceCheckOK) {

                        Logger.error(this, "Unable to start audio consistency check.");

                        // On failure the new recording and its noise dump are deleted, so the
                        // voiceprint never references them.
                        _fileManager.delete(f.first);
                        if (f.second != null) {
                            _fileManager.delete(f.second);    // delete the noise dump file
                        }
                        _mainThreadHandler.post(new Runnable() {
                            public void run() {
                                handleError(new NVSLError(9));
                            }
                        });
                    } else {
                        _mainThreadHandler.post(new Runnable() {
                            public void run() {
                                if (listener != null) {
                                    listener.onConsistencyCheckComplete(vp, f);
                                }
                            }
                        });
                    }
                }
            });

        }

        /**
         * Clearing _started releases any poll wait. Passing true also cancels the native engine;
         * false lets the engine drain the remaining queued audio and then receive null.
         */
        void stop(boolean cancel) {
            this._started = false;
            if (cancel) {
                _nativeNVSL.cancel();
            }
        }

        /**
         * Error code 0 reaches the listener only if this session is still current.
         */
        void cancel() {
            stop(true);

            handleError(new NVSLError(0));
        }

        /**
         * Posted so that the stop and the error report happen on the main thread, like every other
         * listener call.
         */
        private void handleStartError() {
            NVSLIdentifierBase.this._mainThreadHandler.post(new Runnable() {
                public void run() {
                    stop(true);

                    handleError(new NVSLError(3));
                }
            });
        }

        /**
         * Partial results keep the session current. A final result drops the listener and the
         * session, so later results from the same session are ignored.
         */
        private void handleResult(NVSLResult result) {
            if (NVSLIdentifierBase.this._currentIdentification == this) {
                NVSLIdentifier.ResultListener listener = _resultListener;
                if (listener != null) {
                    listener.onResult(result);
                }

                if (result.isFinal()) {
                    _resultListener = null;
                    NVSLIdentifierBase.this._currentIdentification = null;
                }
            }
        }

        /**
         * The session is cleared before the listener runs, so the listener may start a new
         * session. The listener reference is nulled so each session reports at most one error.
         */
        private void handleError(NVSLError error) {
            if (NVSLIdentifierBase.this._currentIdentification == this) {
                NVSLIdentifierBase.this._currentIdentification = null;

                if (this._isAdaptation) {
                    NVSLIdentifier.EnrollmentListener listener = _enrollmentListener;
                    if (listener != null) {
                        listener.onError(error);
                        this._enrollmentListener = null;
                    }
                } else {
                    NVSLIdentifier.ResultListener listener = _resultListener;
                    if (listener != null) {
                        listener.onError(error);
                        this._resultListener = null;
                    }
                }

            }
        }

        /**
         * Reports enrollment or adaptation completion once and then retires the session.
         */
        private void handleAdaptationStep() {
            if (NVSLIdentifierBase.this._currentIdentification == this) {
                NVSLIdentifierBase.this._currentIdentification = null;

                NVSLIdentifier.EnrollmentListener listener = _enrollmentListener;
                if (listener != null) {
                    listener.onComplete();
                    _enrollmentListener = null;
                }
            }
        }

        /**
         * Sleeps in steps of the slice duration until audio is queued or the session is stopped.
         * It returns false only when stopped with nothing left, and the native pull then gets
         * null.
         */
        private boolean poll(long durationInMs) {
            while (_started && _currentAudioChunk == null && _audioQueue.isEmpty()) {
                ThreadUtils.sleep(durationInMs);
            }
            return (_currentAudioChunk != null || _audioQueue.size() > 0);
        }

        /**
         * Hands out at most sampleNums samples. With a 320-sample chunk and requests of 160:
         * offset 0 gives samples 0 to 159 and offset 160. The next call, 160+160 not being below
         * 320, returns the remaining 160 and drops the chunk. A request larger than what remains
         * returns only the remainder.
         */
        private AudioChunk getNextAudioChunk(int sampleNums) {
            if (_currentAudioChunk != null) {
                if (_currentAudioChunkOffset + sampleNums < _currentAudioChunk.audioShorts.length) {
                    short[] newShorts = new short[sampleNums];
                    System.arraycopy(_currentAudioChunk.audioShorts, _currentAudioChunkOffset, newShorts, 0,
                            sampleNums);
                    _currentAudioChunkOffset += sampleNums;

                    return new AudioChunk(_currentAudioChunk.audioType, newShorts);
                } else if (_currentAudioChunkOffset < _currentAudioChunk.audioShorts.length) {
                    int oldShortsLen = _currentAudioChunk.audioShorts.length - _currentAudioChunkOffset;
                    short[] newShorts = new short[oldShortsLen];
                    System.arraycopy(_currentAudioChunk.audioShorts, _currentAudioChunkOffset, newShorts, 0,
                            oldShortsLen);
                    AudioChunk newAudioChunk = new AudioChunk(_currentAudioChunk.audioType, newShorts);

                    _currentAudioChunk = null;
                    _currentAudioChunkOffset = 0;
                    return newAudioChunk;
                }
            }

            // Nothing left in the current chunk, so the next queued chunk is taken and sliced by
            // recursion. An empty chunk falls through both branches and is skipped; an empty queue
            // returns null.
            _currentAudioChunkOffset = 0;
            _currentAudioChunk = _audioQueue.peek();
            if (_currentAudioChunk != null) {
                _audioQueue.remove();

                return getNextAudioChunk(sampleNums);
            }
            return null;
        }

        private void handleNewAudio(AudioSource<AudioChunk> audioSource) {
            if (this == NVSLIdentifierBase.this._currentIdentification) {
                // Drains every chunk the source holds for this sink in one call; audio for a stale
                // session is only logged here.
                _audioQueue.addAll(audioSource.getAllAudioChunksForSink(this));
            } else {
                Logger.warn(this, "Got audio for old identification/enrollment/adaption");
            }
        }

        @Override
        public void chunksAvailable(AudioSource<AudioChunk> audioSource) {
            handleNewAudio(audioSource);
        }

        @Override
        public void framesDropped(AudioSource<AudioChunk> audioSource) {
            // Lost frames make the audio unusable, so a current session is cancelled with error
            // code 1.
            if (this == NVSLIdentifierBase.this._currentIdentification) {
                stop(true);
                handleError(new NVSLError(1));
            }
        }

        @Override
        public void sourceClosed(AudioSource<AudioChunk> audioSource) {
            if (this == NVSLIdentifierBase.this._currentIdentification) {
                // Stops without cancelling the native engine, so audio already queued is still
                // consumed before the pull ends.
                stop(false);
            }
        }

        /**
         * Lets the anonymous inner listener reach the outer instance, since this inside it refers
         * to the listener.
         */
        private NVSLIdentifierBase getOuter() {
            return NVSLIdentifierBase.this;
        }
    }
}
