/*
 * Runs a native speech engine (NativeElvis) asynchronously for recognition, wake-up phrase
 * spotting, adaptation, speech endpointing and grammar loading. Public methods check state on the
 * calling thread and post jobs to a worker handler that makes the native calls. Those jobs post
 * listener callbacks back through a main-thread handler. The inner Recognition sink feeds 20 ms
 * frames to the engine in one of four modes. Rebuild pushes a grammar in chained worker jobs:
 * constraints, word slots, transitions, state save. Only one Recognition and one Rebuild are
 * current at a time, and late callbacks stay silent once theirs is replaced.
 */
package com.ixnotec.dragon.toolkit.elvis;

import android.os.SystemClock;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioEnergyListener;
import com.ixnotec.dragon.toolkit.audio.AudioSink;
import com.ixnotec.dragon.toolkit.audio.AudioSource;
import com.ixnotec.dragon.toolkit.audio.SpeechDetectionListener;
import com.ixnotec.dragon.toolkit.core.Word;
import com.ixnotec.dragon.toolkit.core.WordAction;
import com.ixnotec.dragon.toolkit.language.LanguageEvent;
import com.ixnotec.dragon.toolkit.oem.api.Factory;
import com.ixnotec.dragon.toolkit.oem.api.Logger;
import com.ixnotec.dragon.toolkit.oem.api.NMTHandler;
import com.ixnotec.dragon.toolkit.oem.api.internal.Checker;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import junit.framework.Assert;

/**
 * Most public methods require initialize to have been called and release not to have completed,
 * enforced through Checker.checkState, which throws on the calling thread. Methods that touch the
 * grammar or start audio sessions also refuse to run while _currentRebuild is set.
 */
abstract class ElvisRecognizerBase extends ElvisRecognizer {

    /**
     * Number of word actions a single run of Rebuild's words job applies before reposting itself.
     * Reposting between batches lets the job re-check _started, so a cancelled rebuild stops after
     * at most this many further words.
     */
    private static final int WORDCLASS_BATCH_SIZE = 100;

    /**
     * Every native engine call goes through this object. All of them run inside worker jobs except
     * listAvailableModels (reached through getAvailableModels), enableElvisVerboseLogging and
     * logMiscInfo, which are called directly on the caller's thread.
     */
    private final NativeElvis _nativeElvis;
    /**
     * Runs all engine jobs; it is either the handler passed to the constructor or the one supplied
     * by the subclass through getWorkerThreadHandler.
     */
    private final NMTHandler _workerThreadHandler;
    /**
     * Created once in the constructor; each listener callback in this class is posted through it,
     * except the synchronous paths in release (never initialized), cancel, cancelRecognition and
     * framesDropped.
     */
    protected final NMTHandler _mainThreadHandler;

    /**
     * Set synchronously only when release runs before initialize; otherwise it is set by the
     * worker job after the engine is destroyed.
     */
    private boolean _isReleased;
    /**
     * Set on the calling thread as soon as initialize passes its checks, before the engine exists,
     * so a second initialize call fails even while the first is still queued.
     */
    private boolean _isInitialized;
    /**
     * Written and read only inside worker jobs: true after createElvis succeeds, false after
     * destroyElvis. Jobs that find it false report error code 9, a false result or just a log line
     * instead of touching the engine.
     */
    private boolean _isElvisCreated;

    /**
     * Assigned inside the initialize worker job, then passed, alongside a suffix where one
     * applies, to every native load, save, clear and finish call that persists engine state.
     */
    private String _stateFileName;

    /**
     * Main-thread view of the grammar held by the engine. A successful Rebuild merges into it,
     * clearGrammar replaces it, and each Recognition captures the reference current at its start
     * to resolve results.
     */
    private Grammar _grammar;

    /**
     * Defaults used only by the two-argument startWakeupMode; a recognizer that was never
     * configured starts wake-up with no phrases and penalty 0.
     */
    private int _wakeUpPenalty;
    /**
     * Holds constraint ids, not Constraint objects, so setActiveConstraints and
     * setActiveConstraintNames produce the same content.
     */
    private final ArrayList<String> _activeConstraints;
    private final List<String> _wakeupPhrases;

    /**
     * Mirrors the native logging status, except that 4 is substituted when copying ready logs
     * fails; written on the worker by updateRecognitionLoggingStatus.
     */
    private int _recognitionLoggingStatus;

    /**
     * The single live audio session; Recognition callbacks compare against it and do nothing once
     * it points elsewhere or is null.
     */
    private Recognition _currentRecognition;
    /**
     * The single live rebuild; while non-null, startRecognition, startWakeupMode, startAdaptation,
     * startSpeechDetection and setCustomPronunciations throw. loadStateAndGrammar also stores an
     * unstarted Rebuild here as a token for its own pending callbacks.
     */
    private Rebuild _currentRebuild;

    private String _fxLoggingFolder;
    private String _recognitionLoggingFolder;
    private String _recognitionLoggingPrefix;

    /**
     * Called from the base constructor when no worker handler is passed in, so it runs before the
     * subclass's own field initializers; an implementation cannot rely on its instance fields
     * being set yet.
     */
    abstract protected NMTHandler getWorkerThreadHandler();

    /**
     * workerThreadHandler may be null, in which case the subclass supplies one; the grammar starts
     * empty and the wake-up penalty at 0.
     */
    ElvisRecognizerBase(NativeElvis nativeElvis, NMTHandler workerThreadHandler/*possibly null*/) {
    	_nativeElvis = nativeElvis;
        _mainThreadHandler = Factory.createNMTHandler();

        _grammar = new Grammar();
        _activeConstraints = new ArrayList<String>();
        _wakeupPhrases = new ArrayList<String>(0);
        _wakeUpPenalty = 0;

        if (workerThreadHandler == null) {
            _workerThreadHandler = getWorkerThreadHandler();
        } else {
            _workerThreadHandler = workerThreadHandler; 
        }
    }

    @Override
    public List<ElvisModelInfo> getAvailableModels() {
        ArrayList<NativeModelInfo> nativeModelInfoList = new ArrayList<NativeModelInfo>();
        if (!_nativeElvis.listAvailableModels(nativeModelInfoList)) {
            Logger.error(this, "Unable to detect supported Elvis models");
            return new ArrayList<ElvisModelInfo>(0);
        }
        final ArrayList<ElvisModelInfo> modelInfoList = new ArrayList<ElvisModelInfo>(nativeModelInfoList.size());

        for (NativeModelInfo info : nativeModelInfoList) {
            int freq = info.rateKhz * 1000;
            String quality = info.quality;
            if (freq == 16000 || freq == 8000) {
                for (ElvisLanguage lang : ElvisRecognizer.Languages.ALL_LANGUAGES) {
                    if (lang.name.equals(info.language)) {
                        modelInfoList.add(new ElvisModelInfo(lang, quality, freq));
                    }
                }
            }
        }
        return modelInfoList;
    }

    @Override
    public List<ElvisModelInfo> getAvailableModels(ElvisLanguage language) {
        List<ElvisModelInfo> modelList = getAvailableModels();
        for (int ii = 0; ii < modelList.size(); ii++) {
            if (!modelList.get(ii).language.equals(language)) {
                modelList.remove(ii);
                ii--;
            }
        }
        return modelList;
    }

    @Override
    public List<ElvisModelInfo> getAvailableModels(int samplingRateHz) {
        List<ElvisModelInfo> modelList = getAvailableModels();
        for (int ii = 0; ii < modelList.size(); ii++) {
            if (modelList.get(ii).frequencyHz != samplingRateHz) {
                modelList.remove(ii);
                ii--;
            }
        }
        return modelList;
    }
    
    @Override
    public void initialize(final ElvisConfig config, final String stateFileName, final ElvisRecognizer.InitializeListener listener) {
        Checker.checkState(this, !_isReleased);
        Checker.checkState(this, !_isInitialized, "Already initialized");
        Checker.checkStringArgForNullOrEmpty("stateFileName", stateFileName);
        Checker.checkArgForNull("config", config);

        _isInitialized = true;

        _workerThreadHandler.post(new Runnable() {

            @Override
            public void run() {
                // Stored before creation so that the state file name is set even when createElvis
                // fails.
                _stateFileName = stateFileName;    
                boolean success = false;

                String language = config.language;
                int samplingRate = config.samplingRate;
                String binfile = config.binfile;
                String quality = config.quality;

                // "unspecified" is resolved to the best quality found among installed models for
                // this language and rate; see getQuality.
                if ("unspecified".equals(quality)) {
                    quality = getQuality(language, samplingRate);
                }
                // A binfile named in the config takes precedence; otherwise it is derived from
                // language, quality and the rate in kHz (16000 is passed as 16). With a null
                // language the binfile stays null.
                if (binfile == null && language != null) {
                    binfile = LangSpecs.getBinfileName(language, quality, samplingRate / 1000);
                }
                success = _nativeElvis.createElvis(language, samplingRate, binfile);

                if (success) {
                    // Both adaptation files are loaded only after successful creation, and their
                    // results are ignored, so a missing or unreadable adaptation file does not
                    // fail initialization.
                    _nativeElvis.loadAdaptation(_stateFileName, ".adp", false);
                    _nativeElvis.loadAdaptation(_stateFileName, ".wuwadp", true);
                    _isElvisCreated = true;
                }

                final boolean finalSuccess = success;
                _mainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Listener may be null (the two-argument initialize passes null); it is
                        // told on the main thread whether creation succeeded.
                        if (listener != null) {
                            listener.onLoaded(ElvisRecognizerBase.this, finalSuccess);
                        }
                    }
                });
            }
        });
    }

    @Override
    public void initialize(ElvisConfig config, String stateFileName) {
        initialize(config, stateFileName, null);
    }

    @Override
    public void release(final ReleaseListener listener) {
        Checker.checkState(this, !_isReleased);

        if (!_isInitialized) {
            _isReleased = true;
            if (listener != null) {
                listener.onReleased(this);
            }
            return;
        }

        // Cancelling first makes a live recognition report error code 0 (or a failed adaptation
        // step) synchronously, and posts the adaptation cancel before the destroy job below is
        // posted.
        terminateCurrentRecognition();
        terminateAdaptation();

        _workerThreadHandler.post(new Runnable() {

            @Override
            public void run() {
                // Destroy only when creation succeeded; the flags are reset either way, so later
                // jobs take their not-created branch.
                if (_isElvisCreated) {
                    _nativeElvis.destroyElvis();
                }

                _isElvisCreated = false;
                _isReleased = true;

                if (listener != null) {
                    _mainThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onReleased(ElvisRecognizerBase.this);
                        }
                    });
                }
            }
        });
    }

    @Override
    public void release() {
        release(null);
    }

    @Override
    public void saveState(final SaveListener listener) {
        // Requires an initialized recognizer; the save itself happens on the worker.
        Checker.checkState(this, !_isReleased);
        Checker.checkState(this, _isInitialized);

        // The grammar reference is taken on the caller's thread, so the worker saves the grammar
        // current at call time even if clearGrammar or a load replaces _grammar before the job
        // runs.
        final Grammar grammar = _grammar;
        
        _workerThreadHandler.post(new Runnable() {

            @Override  public void run() {

                final boolean success = _nativeElvis.saveGrammar(_stateFileName, grammar);

                if (listener != null) {
                    _mainThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onSaved(ElvisRecognizerBase.this, success);
                        }
                    });
                }
            }
        });
    }

    @Override
    public void saveState() {
        saveState(null);
    }

    @Override
    public void loadState(RebuildListener listener) {
        loadStateAndGrammar(null, listener);
    }

    @Override
    public void loadStateAndGrammar(final Grammar grammar/*possibly null*/, final RebuildListener rebuildListener) {
        Checker.checkArgForNull("rebuildListener", rebuildListener);
        Checker.checkState(this, !_isReleased);
        Checker.checkState(this, _isInitialized);

        cancelRebuild();
        cancelRecognition();

        // _grammar is emptied in place rather than replaced, so recognitions still holding the old
        // reference see an empty grammar too.
        _grammar.clearConstraints();
        _grammar.clearWordSlots();

        // This Rebuild is never started; it only marks _currentRebuild so the posted callbacks can
        // tell whether another load, rebuild or cancelRebuild happened since. With a null grammar
        // the token is null, and the callbacks proceed only while no other rebuild is current.
        final Rebuild rebuild = (grammar != null) ? new Rebuild(grammar, _grammar, rebuildListener) : null;
        _currentRebuild = rebuild;

        _workerThreadHandler.post(new Runnable() {
            @Override  public void run() {
                final String stateFileName;
                final Grammar loadedGrammar;
                final List<ElvisRecognizer.RebuildListener.SkippedWord> skippedWords = new ArrayList<ElvisRecognizer.RebuildListener.SkippedWord>();

                // Engine never created: the listener gets error code 9, unless this load was
                // superseded meanwhile.
                if (!_isElvisCreated) {
                    _mainThreadHandler.post(new Runnable() {
                        @Override  public void run() {
                            if (rebuild == _currentRebuild) {
                                Logger.error(ElvisRecognizerBase.this, "Cannot load Elvis State or Grammar.  Elvis is not initialized. ");
                                rebuildListener.onError(new ElvisError(9));
                            }
                        }
                    });
                    return;
                }

                stateFileName = _stateFileName;

                // The engine is recreated before the grammar is read back from the state file;
                // loadGrammar returns null when nothing could be loaded.
                _nativeElvis.recreateElvis(false);
                loadedGrammar = _nativeElvis.loadGrammar(_stateFileName);

                _mainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (rebuild == _currentRebuild) {
                            // Four outcomes. With a loaded grammar and a requested grammar, an
                            // incremental rebuild treats loaded constraints and slots as already
                            // present. With no loaded grammar but a requested one, a full rebuild
                            // starts from empty. A loaded grammar alone replaces _grammar and
                            // completes with no skipped words. Neither gives error code 7.
                            if (loadedGrammar != null || grammar != null) {
                                if (grammar != null) {
                                    // Replaces the token with a real Rebuild whose base is the
                                    // loaded grammar (or nothing when loading failed); its start
                                    // both sets _started and begins the worker job chain.
                                    _currentRebuild = new Rebuild(grammar, loadedGrammar, rebuildListener);
                                    if (loadedGrammar == null) {
                                        Logger.warn(ElvisRecognizerBase.this, "Unable to load Elvis state from: " + stateFileName + ", doing a full grammar rebuild");
                                        _currentRebuild.start(true);
                                    } else {
                                        Logger.debug(ElvisRecognizerBase.this, "Elvis state loaded, now building grammar");
                                        _currentRebuild.start(false);
                                    }
                                } else {
                                    _grammar = loadedGrammar;
                                    rebuildListener.onComplete(loadedGrammar, skippedWords/*empty*/);
                                }
                            } else {
                                Logger.error(ElvisRecognizerBase.this, "Error loading Elvis state from: " + stateFileName);
                                rebuildListener.onError(new ElvisError(7));
                            }
                        }
                    }
                });
            }
        });
    }

    @Override
    public void loadGrammar(Grammar grammar, RebuildListener listener) {
    	Checker.checkArgForNull("grammar", grammar);
        Checker.checkArgForNull("listener", listener);
        Checker.checkState(this, !_isReleased);
        Checker.checkState(this, _isInitialized);

        cancelRebuild();
        cancelRecognition();

        Rebuild rebuild = new Rebuild(grammar, _grammar, listener);
        _currentRebuild = rebuild;
        rebuild.start(false);
    }

    @Override
    public void clearGrammar(final RebuildListener listener) {
        cancelRebuild();
        cancelRecognition();
        
        final List<ElvisRecognizer.RebuildListener.SkippedWord> skippedWords = new ArrayList<ElvisRecognizer.RebuildListener.SkippedWord>();
       
        _workerThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                // Engine not created: error code 9, and _grammar is left unchanged.
                if (!_isElvisCreated) {
                    _mainThreadHandler.post(new Runnable() {
                        @Override  public void run() {
                            if (listener != null) listener.onError(new ElvisError(9));
                        }
                    });
                    return;
                }

                final boolean success = _nativeElvis.clearGrammar();

                _mainThreadHandler.post(new Runnable() {
                    @Override  public void run() {
                        if (listener != null) {
                            if (success) {
                                // The listener receives the grammar as it was before clearing,
                                // because _grammar is replaced with an empty Grammar only after
                                // the callback; the replacement happens even when the native clear
                                // failed with error code 5.
                                listener.onComplete(_grammar, skippedWords/*empty*/);
                            } else {
                                listener.onError(new ElvisError(5));
                            }
                        }
                        _grammar = new Grammar();
                    }
                });                
            }
        });
    }

    @Override
    public void clearAdaptation(AdaptationStepListener listener) {
        clearAdaptation(false, listener);
    }

    @Override
    public void clearAdaptation(final boolean useCopy, final AdaptationStepListener listener) {
        _workerThreadHandler.post(new Runnable() {

            @Override
            public void run() {
                if (!_isElvisCreated) {
                    _mainThreadHandler.post(new Runnable() { 
                        @Override public void run() {
                            if (listener != null) {
                                if (listener instanceof AdaptationProgressListener) {
                                    ((AdaptationProgressListener)listener).onComplete(new ElvisAdaptationResult(false, null));
                                } else { 
                                listener.onComplete(false);
                            }
                        }
                    }
                    });
                    return;
                }

                final boolean success = _nativeElvis.clearAdaptation(_stateFileName, ".adp", useCopy);
                
                _mainThreadHandler.post(new Runnable() {
                    @Override 
                    public void run() {
                        if (listener != null) {
                            if (listener instanceof AdaptationProgressListener) {
                                ((AdaptationProgressListener)listener).onComplete(new ElvisAdaptationResult(success, null));
                            } else {
                            listener.onComplete(success);
                        }
                    }
                    }
                });
            }
        });
    }

    @Override
    public void clearWuWAdaptation(AdaptationProgressListener listener) {
        clearWuWAdaptation(false, listener);
    }

    @Override
    public void clearWuWAdaptation(final boolean useCopy, final AdaptationProgressListener listener) {
        _workerThreadHandler.post(new Runnable() {

            @Override
            public void run() {
                if (!_isElvisCreated) {
                    _mainThreadHandler.post(new Runnable() { 
                        @Override public void run() {
                            if (listener != null) {
                                    listener.onComplete(new ElvisAdaptationResult(false, null));
                            }
                        }
                    });
                    return;
                }

                final boolean success = _nativeElvis.clearAdaptation(_stateFileName, ".wuwadp", useCopy);
                
                _mainThreadHandler.post(new Runnable() {
                    @Override 
                    public void run() {
                        if (listener != null) {
                            listener.onComplete(new ElvisAdaptationResult(success, null));
                        }
                    }
                });
            }
        });
    }

    @Override
    public void cancelRebuild() {
        if (_currentRebuild != null) {
            _currentRebuild.cancel();
            _currentRebuild = null;
        }
    }

    @Override
    public Constraint findConstraint(String id) {
        return _grammar.getConstraintByName(id);
    }

    @Override
    public WordSlot findWordSlot(String id) {
        return _grammar.getWordSlotByName(id);
    }

    @Override
    public void setActiveConstraints(List<Constraint> constraints/*possibly null*/) {
        Checker.checkState(this, !_isReleased);
        Checker.checkState(this, _isInitialized);
        _activeConstraints.clear();
        if (constraints != null) {
            _activeConstraints.ensureCapacity(constraints.size());
            for (Constraint curConstraint : constraints) {
                _activeConstraints.add(curConstraint.getId());
            }
        }
    }

    @Override
    public void setActiveConstraintNames(List<String> constraintIds/*possibly null*/) {
        Checker.checkState(this, !_isReleased);
        Checker.checkState(this, _isInitialized);
        _activeConstraints.clear();
        if (constraintIds != null) {
            _activeConstraints.addAll(constraintIds);
        }
    }

    @Override
    public void setWakeupPhrases(List<String> phrases) {
        _wakeupPhrases.clear();
        if (phrases != null) {
            _wakeupPhrases.addAll(phrases);
        }
    }

    @Override
    public void setWakeupPenalty(int penalty) {
        _wakeUpPenalty = penalty;
    }

    @Override
    public void setCustomPronunciations(final List<Word> words) {
        Checker.checkArgForNull("words", words);
        Checker.checkState(this, !_isReleased);
        Checker.checkState(this, _isInitialized);
        Checker.checkState(this, _currentRebuild == null, "A rebuild is in progress");

        _workerThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                if (_isElvisCreated) {
                    for (Word word : words) {
                        if (_nativeElvis.addExternalPronunciation(word) != 0) {
                            Logger.error(this, "Unable to set custom pronunciation for " + word.toString());
                        }
                    }
                } else {
                    Logger.error(this, "Unable to set custom pronunciations. Elvis is not created.");
                }
            }
        });
    }

    @Override
    public final void startRecognition(AudioSource<AudioChunk> audioSource, SpeechDetectionListener speechListener/*possibly null*/, ResultListener resultListener) {
        this.startRecognition(audioSource, new ArrayList<String>(_activeConstraints), speechListener, null, resultListener);
    }

    @Override
    public void startRecognition(AudioSource<AudioChunk> audioSource, List<String> activeConstraintNames, SpeechDetectionListener speechListener, ResultListener resultListener) {
        this.startRecognition(audioSource, activeConstraintNames, speechListener, null, resultListener);
    }

    @Override
    public void startRecognition(AudioSource<AudioChunk> audioSource, List<String> activeConstraintNames, SpeechDetectionListener speechListener/*possibly null*/, AudioEnergyListener audioEnergyListener/*possibly null*/, ResultListener resultListener) {
        Checker.checkState(this, !_isReleased);
        Checker.checkState(this, _isInitialized);
        Checker.checkState(this, _currentRebuild == null, "A rebuild is in progress");
        Checker.checkArgForNull("audioSource", audioSource);
        Checker.checkArgForNull("activeConstraintNames", activeConstraintNames);
        Checker.checkArgForNull("resultListener", resultListener);

        if (_currentRebuild == null) {
            cancelRecognition();
            _currentRecognition = new Recognition(_grammar, resultListener, speechListener, audioEnergyListener, null);
            _currentRecognition.startRecognizing(audioSource, activeConstraintNames);
        }
    }

    @Override
    public void startWakeupMode(AudioSource<AudioChunk> audioSource, List<String> wakeupPhrases, int wakeupPenalty, int commandStartBailoutDurationMs, int engineWakeupMode, ResultListener resultListener) {
        Checker.checkState(this, !_isReleased);
        Checker.checkState(this, _isInitialized);
        Checker.checkState(this, _currentRebuild == null, "A rebuild is in progress");
        Checker.checkArgForNull("audioSource", audioSource);
        Checker.checkArgForNull("wakeupPhrases", wakeupPhrases);
        Checker.checkArgForCondition("pauseDurationMs", "greater than 0", commandStartBailoutDurationMs >= 0);
        // 0 is the regular mode, 1 the seamless one
        Checker.checkArgForCondition("engineWakeupMode", "REGULAR or SEAMLESS", engineWakeupMode == 0 ||
                engineWakeupMode == 1);
        Checker.checkArgForNull("resultListener", resultListener);

        if (_currentRebuild == null) {
            cancelRecognition();
            _currentRecognition = new Recognition(_grammar, resultListener, null, null, null);
            _currentRecognition.startWakeupMode(audioSource,
                    new WakeupParam.Builder(wakeupPhrases)
                            .setMode(engineWakeupMode == 1 ? WakeupParam.Mode.WAKEUP_COMMAND : WakeupParam.Mode.WAKEUP)
                            .setPenalty(wakeupPenalty)
                            .setCommandStartBailoutDuration(commandStartBailoutDurationMs)
                            .build());
        }
    }

    @Override
    public void startWakeupMode(AudioSource<AudioChunk> audioSource, WakeupParam wakeupParam, AudioEnergyListener audioEnergyListener, ResultListener resultListener) {
        Checker.checkState(this, !_isReleased);
        Checker.checkState(this, _isInitialized);
        Checker.checkState(this, _currentRebuild == null, "A rebuild is in progress");
        Checker.checkArgForNull("audioSource", audioSource);
        Checker.checkArgForNull("wakeupParam", wakeupParam);
        Checker.checkArgForNull("resultListener", resultListener);

        if (_currentRebuild == null) {
            cancelRecognition();
            _currentRecognition = new Recognition(_grammar, resultListener, null, audioEnergyListener, null);
            _currentRecognition.startWakeupMode(audioSource, wakeupParam);
        }
    }

    @Override
    public final void startWakeupMode(AudioSource<AudioChunk> audioSource, ResultListener resultListener) {
        this.startWakeupMode(audioSource, new ArrayList<String>(_wakeupPhrases), _wakeUpPenalty, 0, 0, resultListener);
    }

    @Override
    public void startWakeupMode(AudioSource<AudioChunk> audioSource, List<String> wakeupPhrases, ResultListener resultListener) {
        // Regular mode with penalty 0 and no bailout.
        this.startWakeupMode(audioSource, wakeupPhrases, 0, 0, 0, resultListener);
    }

    @Override
    public void startWakeupMode(AudioSource<AudioChunk> audioSource, List<String> wakeupPhrases, int wakeupPenalty, ResultListener resultListener) {
        // Regular mode with no bailout.
        this.startWakeupMode(audioSource, wakeupPhrases, wakeupPenalty, 0, 0, resultListener);
    }

    @Override
    public void startSeamlessWakeupMode(AudioSource<AudioChunk> audioSource, List<String> wakeupPhrases, int wakeupPenalty, ResultListener resultListener) {
        this.startWakeupMode(audioSource, wakeupPhrases, wakeupPenalty, 1000, 1, resultListener);
    }

    @Override
    public void startWakeupMode(AudioSource<AudioChunk> audioSource, List<String> wakeupPhrases, int wakeupPenalty, int commandStartBailoutDurationMs, ResultListener resultListener) {
        this.startWakeupMode(audioSource, wakeupPhrases, wakeupPenalty, commandStartBailoutDurationMs, commandStartBailoutDurationMs > 0 ? 1 : 0, resultListener);
    }

    @Override
    public void checkWakeupPhrases(final List<String> phrases, final WakeupCheckListener listener) {
        Checker.checkArgForNull("wakeupPhrases", phrases);
        Checker.checkArgForNull("wakeupCheckListener", listener);
        Checker.checkState(this, !_isReleased);
        Checker.checkState(this, _isInitialized);

        _workerThreadHandler.post(new Runnable() {
            @Override public void run() {
                if (!_isElvisCreated) {
                    _mainThreadHandler.post(new Runnable() {
                        @Override public void run() {
                            listener.onError(new ElvisError(9));
                        }
                    });
                    return;
                }
                final ArrayList<String> rejectedPhrases = new ArrayList<String>();
                for (String curPhrase : phrases) {
                    boolean accepted = _nativeElvis.checkWakeupPhrase(curPhrase);
                    if (!accepted) {
                        rejectedPhrases.add(curPhrase);
                    }
                }
                _mainThreadHandler.post(new Runnable() {
                    @Override public void run() {
                        listener.onComplete(rejectedPhrases);
                    }
                });
            }
        });
    }

    @Override
    public void checkAdaptationStatus(AdaptationCheckListener adaptationCheckListener) {
        Checker.checkArgForNull("adaptationCheckListener", adaptationCheckListener);
        Checker.checkState(this, !_isReleased);
        Checker.checkState(this, _isInitialized);

        final AdaptationCheckListener finalListener = adaptationCheckListener;
        _workerThreadHandler.post(new Runnable() {
            @Override public void run() {
                if (!_isElvisCreated) {
                    _mainThreadHandler.post(new Runnable() {
                        @Override public void run() {
                            finalListener.onComplete(false);
                        }
                    });
                    return;
                }

                final boolean adapted = _nativeElvis.checkAdaptationStatus(_stateFileName);
                _mainThreadHandler.post(new Runnable() {
                    @Override public void run() {
                        finalListener.onComplete(adapted);
                    }
                });
            }
        });
    }

    @Override
    public final void startAdaptation(AudioSource<AudioChunk> audioSource, String phrase, boolean stopContinuousAdaptation, SpeechDetectionListener speechListener/*possibly null*/, AudioEnergyListener audioEnergyListener/*possibly null*/,  AdaptationStepListener listener) {
        Checker.checkState(this, !_isReleased);
        Checker.checkState(this, _isInitialized);
        Checker.checkState(this, _currentRebuild == null, "A rebuild is in progress");
        Checker.checkArgForNull("audioSource", audioSource);
        Checker.checkStringArgForNullOrEmpty("phrase", phrase);
        Checker.checkArgForNull("stepListener", listener);

        if (_currentRebuild == null) {
            cancelRecognition();

            _currentRecognition = new Recognition(_grammar, null, speechListener, audioEnergyListener,listener);
            _currentRecognition.startAdapting(audioSource, phrase, stopContinuousAdaptation);
        }
    }

    @Override
    public final void startAdaptation(AudioSource<AudioChunk> audioSource, String phrase, boolean terminateAdaptationSession, SpeechDetectionListener speechListener, AdaptationStepListener listener) {
        startAdaptation(audioSource, phrase, terminateAdaptationSession, speechListener, null/*audioEnergyListener*/, listener);
    }

    @Override
    public void abortAdaptation() {
        Checker.checkState(this, !_isReleased);
        Checker.checkState(this, _isInitialized);

        terminateAdaptation();
    }

    @Override
    public final void stopListening() {
        Checker.checkState(this, !_isReleased);
        Checker.checkState(this, _isInitialized);

        if (_currentRecognition != null) {
            _currentRecognition.stop(false/*abort*/);
        }
    }

    @Override
    public final void cancelRecognition() {
        Checker.checkState(this, !_isReleased);
        Checker.checkState(this, _isInitialized);

        terminateCurrentRecognition();
    }

    @Override
    public final void startSpeechDetection(AudioSource<AudioChunk> audioSource, SpeechDetectionListener speechListener) {
        startSpeechDetection(audioSource, 1500/*silenceDurationMs*/, 0/*ignoreDurationMs*/, true/*resetChannel*/, speechListener, null/*audioEnergyListener*/);
    }

    @Override
    public final void startSpeechDetection(AudioSource<AudioChunk> audioSource, boolean shortDuration, SpeechDetectionListener speechListener) {
        // shortDuration true selects 1500 ms of silence and false selects 900 ms.
        startSpeechDetection(audioSource, shortDuration ? 1500 : 900/*silenceDurationMs*/, 0/*ignoreDurationMs*/, true/*resetChannel*/, speechListener, null/*audioEnergyListener*/);
    }

    @Override
    public final void startSpeechDetection(AudioSource<AudioChunk> audioSource, int silenceDurationMs, SpeechDetectionListener speechListener) {
        startSpeechDetection(audioSource, silenceDurationMs, 0/*ignoreDurationMs*/, true/*resetChannel*/, speechListener, null/*audioEnergyListener*/);
    }

    @Override
    public final void startSpeechDetection(AudioSource<AudioChunk> audioSource, int silenceDurationMs, SpeechDetectionListener speechListener, AudioEnergyListener audioEnergyListener) {
        startSpeechDetection(audioSource, silenceDurationMs, 0/*ignoreDurationMs*/, true/*resetChannel*/, speechListener, audioEnergyListener);
    }

    @Override
    public final void startSpeechDetection(AudioSource<AudioChunk> audioSource, int silenceDurationMs, int ignoreDurationMs, boolean resetChannel, SpeechDetectionListener speechListener, AudioEnergyListener audioEnergyListener) {
        Checker.checkState(this, !_isReleased);
        Checker.checkState(this, _isInitialized);
        Checker.checkState(this, _currentRebuild == null, "A rebuild is in progress");
        Checker.checkArgForNull("audioSource", audioSource);
        Checker.checkArgForCondition("silenceDurationMs", "> 0", silenceDurationMs > 0);
        Checker.checkArgForCondition("ignoreDurationMs", ">= 0", ignoreDurationMs >= 0);
        Checker.checkArgForNull("speechDetectionListener", speechListener);
        
        if (_currentRebuild == null) {
            cancelRecognition();

            _currentRecognition = new Recognition(_grammar, null, speechListener, audioEnergyListener, null);
            _currentRecognition.startEndpointing(audioSource, 
                new EndpointingParam.Builder()
                .setSilenceDuration(silenceDurationMs)
                .setIgnoreDuration(ignoreDurationMs)
                .setResetChannel(resetChannel)
                .build());
        }
    }

    @Override
    public void startSpeechDetection(AudioSource<AudioChunk> audioSource, EndpointingParam endpointingParam, SpeechDetectionListener speechListener, AudioEnergyListener audioEnergyListener) {
        Checker.checkState(this, !_isReleased);
        Checker.checkState(this, _isInitialized);
        Checker.checkState(this, _currentRebuild == null, "A rebuild is in progress");
        Checker.checkArgForNull("audioSource", audioSource);
        Checker.checkArgForNull("endpointingParam", endpointingParam);
        Checker.checkArgForNull("speechDetectionListener", speechListener);

        if (_currentRebuild == null) {
            cancelRecognition();

            _currentRecognition = new Recognition(_grammar, null, speechListener, audioEnergyListener, null);
            _currentRecognition.startEndpointing(audioSource, endpointingParam);
        }
    }

    @Override
    public void enableRecognitionLogging(String destinationFolder, String filenamePrefix, int logMilliseconds) {
        enableRecognitionLogging(destinationFolder, filenamePrefix, logMilliseconds, null);
    }

    @Override
    public void enableRecognitionLogging(final String destinationFolder, final String filenamePrefix, final int logMilliseconds, final String uuid) {
        Checker.checkState(this, !_isReleased);
        _workerThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                if (filenamePrefix == null || logMilliseconds <= 0) {
                    _nativeElvis.enableElvisRecognitionLogging(null, 0, null);
                    _fxLoggingFolder = null;
                    _recognitionLoggingFolder = null;
                    _recognitionLoggingPrefix = null;
                } else {
                    if (_nativeElvis.enableElvisRecognitionLogging(filenamePrefix, logMilliseconds, uuid)) {
	                    _fxLoggingFolder = destinationFolder;
	                    _recognitionLoggingFolder = destinationFolder;
	                    _recognitionLoggingPrefix = filenamePrefix;
	                }
                }
	                updateRecognitionLoggingStatus();
            }
        });
    }

    @Override
    public void createBlob(final BlobActionListener blobActionListener, final List<String> phrases, final String cpu, 
    		final int numPhrases, final int decoyPenalty, final boolean isMagic, final int maxDuration) {
        Checker.checkState(this, !_isReleased);
        Checker.checkState(this, _isInitialized);
        Checker.checkArgForNull("blobActionListener", blobActionListener);
        _workerThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                if (cpu != null) {
                    _nativeElvis.setTargetCPU(cpu);
                }
                
                final int[] blob = _nativeElvis.createBlob(phrases, numPhrases, decoyPenalty, isMagic, maxDuration);
                _mainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (blob == null) {
                            blobActionListener.onBlobCreate(false, null);
                        } else {
                            blobActionListener.onBlobCreate(true, blob);
                        }
                    }

                });
            }
        });
    }

    @Override
    public void forgetBlob(final BlobActionListener blobActionListener) {
        Checker.checkState(this, !_isReleased);
        Checker.checkState(this, _isInitialized);
        Checker.checkArgForNull("blobActionListener", blobActionListener);

        _workerThreadHandler.post(new Runnable() {
            @Override
            public void run() {
            	final int status = _nativeElvis.forgetBlob();
                _mainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (status == 0) {
                        	blobActionListener.onBlobForget(true);
                        } else {
                        	blobActionListener.onBlobForget(false);
                        }
                    }});
            }
        });
    }
    
    @Override
    public void evaluateWakeupPhrase(final EvaluatePhraseListener evaluationListener,
                                     final String phrase) {
        Checker.checkState(this, !_isReleased);
        Checker.checkState(this, _isInitialized);
        Checker.checkArgForNull("evaluationListener", evaluationListener);

        _workerThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                final int evaluationStatus = _nativeElvis.evaluateWakeupPhrase(phrase);
                _mainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        evaluationListener.onPhraseEvaluation(true, evaluationStatus);
                    }
                });
            }
        });
    }

    @Override
    public void enableVerboseAndroidLogging(boolean toggle) {
        _nativeElvis.enableElvisVerboseLogging(toggle);
	}

	@Override
    public int getRecognitionLoggingStatus() {
        return _recognitionLoggingStatus;
    }

    @Override
    public boolean logMiscInfo(String key, String value) {
        return _nativeElvis.logMiscInfo(key, value);
    }

    @Override
    public void onApplicationLanguageChange(Object source, final LanguageEvent.Listener listener) {
        clearGrammar(new ElvisRecognizer.RebuildListener() {
            @Override
            public void onComplete(Grammar grammar, List<ElvisRecognizer.RebuildListener.SkippedWord> skippedWords) {
                if (listener != null) { listener.onComplete(true); }
            }

            @Override
            public void onError(ElvisError error) {
                if (listener != null) { listener.onComplete(false); }
            }
        });
    }

    /**
     * Set on the worker in each start job, and chooses which native calls handleNewAudio and stop
     * make. Until that job runs, _mode is still null.
     */
    private enum RecognitionMode {
        RECOGNITION,
        WAKEUP,
        ADAPTATION,
        ENDPOINTING
    }

    /**
     * Runs on the worker and acts only when the native status differs from the stored one. With
     * native 3 and a folder set, a successful copy stores 3, so the next call with 3 does not copy
     * again. A failed copy clears the folder and stores 4, and later calls with native 3 store 4
     * again without retrying until logging is re-enabled.
     */
    private void updateRecognitionLoggingStatus() {
        int curRecLoggingStatus = _recognitionLoggingStatus;
        int nativeRecLoggingStatus = _nativeElvis.getElvisRecognitionLoggingStatus();
        if (curRecLoggingStatus != nativeRecLoggingStatus) {
            // status 3: native logs are ready to be copied; status 4: copying failed
            if (nativeRecLoggingStatus == 3) {
                if (_recognitionLoggingFolder != null) {
                    if (_nativeElvis.copyElvisRecognitionLogs(_recognitionLoggingFolder, _recognitionLoggingPrefix)) {
                        _recognitionLoggingStatus = nativeRecLoggingStatus;
                    } else {
                        _recognitionLoggingFolder = null;
                    }
                }

                if (_recognitionLoggingFolder == null) {
                    _recognitionLoggingStatus = 4;
                }

            } else {
                _recognitionLoggingStatus = nativeRecLoggingStatus;
            }
        }
    }

    private void terminateCurrentRecognition() {
        // A local copy is needed because cancel reaches handleError, which nulls
        // _currentRecognition itself. The identity check keeps a session started from inside the
        // error callback from being wiped.
        Recognition recognition = _currentRecognition;
        if (recognition != null) {
            recognition.cancel();
            if (recognition == _currentRecognition) {
                _currentRecognition = null;
            }
        }
    }

    private void terminateAdaptation() {
        // Posted rather than run directly so it is ordered with other engine jobs; cancel true
        // discards the adaptation in progress.
        _workerThreadHandler.post(new Runnable() {
            @Override public void run() {
                if (_isElvisCreated) {
                    _nativeElvis.finishAdapting(_stateFileName, true/*cancel*/);
                }
            }
        });
    }

    /**
     * One audio session, started once and never reused. Start methods post the engine setup job
     * before connecting the source. Audio frames then arrive through chunksAvailable and each
     * becomes a worker job. Completion is delivered on the main thread through handleResult,
     * handleError or handleAdaptationStep, each acting only while this object is current.
     */
    private class Recognition extends AudioSink<AudioChunk> {

        /**
         * Grammar captured at session start; results are resolved against it even if _grammar is
         * replaced later.
         */
        private final Grammar _recogGrammar;

        private ResultListener _resultListener;

        /**
         * Both hold the same listener; each is nulled once its event fires or the session stops,
         * so start and end of speech are each reported at most once.
         */
        private SpeechDetectionListener _speechStartListener;
        private SpeechDetectionListener _speechEndListener;
        private AudioEnergyListener _audioEnergyListener;
        private AdaptationStepListener _adaptationStepListener;

        private RecognitionMode _mode;
        private boolean _started;
        private boolean _speechEnded;
        /**
         * Copied from the start arguments on the worker; after a successful adaptation step it
         * triggers a committing finishAdapting.
         */
        private boolean _terminateAdaptationSession;
        /**
         * True only for WAKEUP_COMMAND; it makes status 2 deliver a result without ending the
         * session.
         */
        private boolean _seamlessWakeup;

        /**
         * Last native wake-up status, starting at 0. A result is fetched only when the status
         * changes, so the sequence 0, 0, 3, 3 fetches once, at the first 3.
         */
        private int _lastWakeupStatus;

        /**
         * Audio shorter than one 20 ms frame, held until the next chunk, together with the
         * timestamp of its first sample; reset at each session start.
         */
        private short[] _prevAudio;
        private long _prevAudioTimestamp;

        Recognition(final Grammar grammar, ResultListener resultListener/*possibly null*/, SpeechDetectionListener speechDetectionListener/*possibly null*/, AudioEnergyListener audioEnergyListener, AdaptationStepListener adaptationStepListener/*possibly null*/) {
            // The source is connected later by the start methods, so the sink starts with none.
            super(null);

            _recogGrammar = grammar;

            _resultListener = resultListener;
            _speechStartListener = speechDetectionListener;
            _speechEndListener = speechDetectionListener;
            _audioEnergyListener = audioEnergyListener;
            _adaptationStepListener = adaptationStepListener;
        }

        /**
         * A second start on the same object fails the assertion. The engine job is posted before
         * the source is connected, so the audio jobs posted by chunksAvailable are queued after
         * it.
         */
        void startRecognizing(AudioSource<AudioChunk> audioSource, final List<String> activeConstraintNames) {
            Assert.assertFalse(_started);
            if (_started) {
                return;
            }
            _started = true;

            _prevAudio = null;
            _workerThreadHandler.post(new Runnable() {

                @Override
                public void run() {
                    _mode = RecognitionMode.RECOGNITION;
                    // A native refusal is reported through handleStartError as error code 3.
                    boolean success = _nativeElvis.recognize(activeConstraintNames, true);

                    updateRecognitionLoggingStatus();
                    if (!success) {
                        handleStartError();
                    }
                }

            });

            connectAudioSource(audioSource);
        }

        /**
         * Maps the parameter mode to an engine mode number and records whether wake-up is
         * seamless; both choices matter for how handleNewAudio treats status 2.
         */
        void startWakeupMode(AudioSource<AudioChunk> audioSource, final WakeupParam wakeupParam) {
            Assert.assertFalse(_started);
            if (_started) {
                return;
            }
            _started = true;

            _prevAudio = null;
            _workerThreadHandler.post(new Runnable() {

                @Override
                public void run() {
                    _mode = RecognitionMode.WAKEUP;
                    int engineMode;
                    switch (wakeupParam.getMode()) {
                        case WAKEUP_COMMAND:
                            engineMode = 6;
                            _seamlessWakeup = true;
                            break;
                        case WAKEUP_SNAP:
                            engineMode = 7;
                            _seamlessWakeup = false;
                            break;
                        case WAKEUP_SHORT:
                            _seamlessWakeup = false;
                            engineMode = 1;
                            break;
                        default:
                            _seamlessWakeup = false;
                            engineMode = 0;
                            break;
                    }
                    boolean success = _nativeElvis.wakeupMode(wakeupParam.getPhrases(), wakeupParam.getPenalty(),
                            engineMode, wakeupParam.getCommandStartBailoutMs(), wakeupParam.getCommandEndBailoutMs(),
                            wakeupParam.getCommandMinSpeechMs(), wakeupParam.isAutoAdapt());
                    updateRecognitionLoggingStatus();
                    if (!success) {
                        handleStartError();
                    }
                }

            });

            connectAudioSource(audioSource);
        }

        /**
         * Audio is processed like recognition; at end of speech the worker also runs
         * processAdaptation.
         */
        void startAdapting(AudioSource<AudioChunk> audioSource, final String phrase, final boolean terminateAdaptationSession) {
            Assert.assertFalse(_started);
            if (_started) {
                return;
            }
            _started = true;
            
            _prevAudio = null;
            _workerThreadHandler.post(new Runnable() {

                @Override
                public void run() {
                    _mode = RecognitionMode.ADAPTATION;
                    _terminateAdaptationSession = terminateAdaptationSession;

                    // A refused adaptation start is reported as a failed adaptation step, not as
                    // an error.
                    boolean success = _nativeElvis.adapt(phrase);
                    updateRecognitionLoggingStatus();
                    
                    if (!success) {
                        handleStartError();
                    }
                }

            });

            connectAudioSource(audioSource);
        }

        /**
         * Silence and ignore durations are turned into sample counts on the caller's thread using
         * the source's audio type, because the engine takes samples rather than milliseconds.
         */
        void startEndpointing(AudioSource<AudioChunk> audioSource, final EndpointingParam endpointingParam) {
            Assert.assertFalse(_started);
            if (_started) {
                return;
            }
            _started = true;

            _prevAudio = null;
            final int silenceSampleCount = audioSource.getAudioType().getSampleCount(endpointingParam.getSilenceDurationMs());
            final int ignoreSampleCount = audioSource.getAudioType().getSampleCount(endpointingParam.getIgnoreDurationMs());
            _workerThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    _mode = RecognitionMode.ENDPOINTING;

                    // The FX logging folder is passed only to endpointing; it is null unless
                    // logging was enabled successfully.
                    boolean success = _nativeElvis.endpointingMode(silenceSampleCount, ignoreSampleCount,
                            endpointingParam.getResetChannel(), _fxLoggingFolder);
                    updateRecognitionLoggingStatus();
                    if (!success) {
                        handleStartError();
                    }
                }

            });

            connectAudioSource(audioSource);
        }

        /**
         * Listeners are nulled first, so no start or end callback follows a stop. The source is
         * always disconnected, but the engine is finished only once: a session already marked not
         * started just disconnects.
         */
        void stop(final boolean abort) {
            _speechStartListener = null;
            _speechEndListener = null;

            disconnectAudioSource();

            if (!_started) {
                return;
            }
            _started = false;

            _workerThreadHandler.post(new Runnable() {

                @Override
                public void run() {
                    // If handleNewAudio already saw end of speech, the engine is finished and the
                    // result was queued there, so nothing more is done.
                    if (_speechEnded) {
                        return;
                    }

                    boolean finishSuccessful = true;
                    // Wake-up mode has no finish call here; it is closed further down with
                    // finishWakeupMode.
                    if (_mode == RecognitionMode.RECOGNITION || _mode == RecognitionMode.ADAPTATION) {
                        finishSuccessful = _nativeElvis.finishRecognizing(abort);
                    } else if (_mode == RecognitionMode.ENDPOINTING) {
                        finishSuccessful = _nativeElvis.finishEndpointing();
                    }

                    _speechEnded = true;

                    final ElvisResult localResult;
                    // Only a RECOGNITION session that was not aborted and finished successfully
                    // yields a result. A normal stop of a wake-up or endpointing session therefore
                    // leads to error code 2 below; with no result listener, an endpointing session
                    // only stops being current.
                    if (abort || !finishSuccessful || _mode != RecognitionMode.RECOGNITION) {
                        localResult = null;
                    } else {
                        localResult = _nativeElvis.getResult(_recogGrammar);
                    }

                    ElvisAdaptationResult adaptResult = null;
                    if (_mode == RecognitionMode.WAKEUP) {
                        _nativeElvis.finishWakeupMode(_stateFileName);
                    } else {
                        // Adaptation is processed only on a normal, successful finish; a commit
                        // failure keeps the misc logging but turns the status to false.
                        if (!abort && finishSuccessful && _mode == RecognitionMode.ADAPTATION) {
                            adaptResult = _nativeElvis.processAdaptation();

                            if (adaptResult.getStatus() && _terminateAdaptationSession) {
                                if (!_nativeElvis.finishAdapting(_stateFileName, false/*cancel*/)) {
                                    adaptResult = new ElvisAdaptationResult(false, adaptResult.getMiscLogging());
                                }
                            }
                        }

                        _nativeElvis.releaseUnusedMemory();
                    }

                    updateRecognitionLoggingStatus();

                    // Aborted stops post nothing here, because cancel and framesDropped report on
                    // their own right after calling stop.
                    if (!abort) {
                        final ElvisAdaptationResult finalAdaptResult = adaptResult;
                        _mainThreadHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (_mode == RecognitionMode.ADAPTATION) {
                                    handleAdaptationStep(finalAdaptResult);
                                } else if (localResult == null) {
                                    handleError(new ElvisError(2));
                                } else {
                                    handleResult(localResult);
                                }
                            }
                        });
                    }

                }

            });
        }

        /**
         * Reports synchronously on the caller's thread: a failed step for adaptation and error
         * code 0 otherwise. The callback fires only while this is still _currentRecognition.
         */
        void cancel() {
            stop(true);
            if (_mode == RecognitionMode.ADAPTATION) {
                handleAdaptationStep(new ElvisAdaptationResult(false, null));
            } else {
                handleError(new ElvisError(0));
            }
        }

        /**
         * Chunks no longer than maxAudioChunkDuration pass through as the same objects. Longer
         * ones are cut into pieces of chunkSize samples with a shorter remainder: 800 shorts with
         * a chunkSize of 320 give 320, 320 and 160. The new pieces are built from type and samples
         * only.
         */
        private List<AudioChunk> resizeAudioChunks(List<AudioChunk> audioChunks, int maxAudioChunkDuration) {
            List<AudioChunk> result = new ArrayList<AudioChunk>();
            for (AudioChunk chunk : audioChunks) {
                if (chunk.audioDuration <= maxAudioChunkDuration) {
                    result.add(chunk);
                } else {
                    int chunkSize = chunk.audioType.getSampleCount(maxAudioChunkDuration);
                    for (int ii = 0; ii < chunk.audioShorts.length; ) {
                        short[] buffer;
                        if (chunk.audioShorts.length - ii >= chunkSize) {
                            buffer = new short[chunkSize];
                        } else {
                            buffer = new short[chunk.audioShorts.length - ii];
                        }
                        System.arraycopy(chunk.audioShorts, ii, buffer, 0, buffer.length);
                        ii += buffer.length;
                        result.add(new AudioChunk(chunk.audioType, buffer));
                    }
                }
            }
            return result;
        }

        /**
         * Converts the native level to decibels clamped to 0..90: 1000 gives 60, 100000 would give
         * 100 and is clamped to 90, and levels below 1 give 0.
         */
        private float getSoundLevel() {
            int soundLevel = _nativeElvis.getSoundLevel();
            double energyLevel = 0d;
            if (soundLevel >= 1) {
                energyLevel = 20 * Math.log10(soundLevel);
                if (energyLevel > 90) {
                    energyLevel = 90d;
                }
            }
            return (float)energyLevel;
        }

        /**
         * Pulls all pending chunks for this sink, splits them to at most 20 ms, and joins any held
         * remainder to the next piece. A 15 ms piece is held; the next 15 ms piece joins it, and
         * the 30 ms frame is sent with the first piece's timestamp.
         */
        private void handleNewAudio(final AudioSource<AudioChunk> audioSource) {

            // audio is handed to the engine in frames of 20 ms
            final int energyFrameSize = 20;
            List<AudioChunk> chunks = resizeAudioChunks(audioSource.getAllAudioChunksForSink(this), energyFrameSize);
            for (int chunkNum = 0; chunkNum < chunks.size(); chunkNum++) {
                AudioChunk newChunk = chunks.get(chunkNum);
                final short[] audio;
                final long timestamp;
                if (_prevAudio != null) {
                    audio = new short[_prevAudio.length + newChunk.audioShorts.length];
                    timestamp = _prevAudioTimestamp;

                    System.arraycopy(_prevAudio, 0, audio, 0, _prevAudio.length);
                    System.arraycopy(newChunk.audioShorts, 0, audio, _prevAudio.length, newChunk.audioShorts.length);
                    _prevAudio = null;
                } else {
                    audio = newChunk.audioShorts;
                    timestamp = newChunk.audioTimestamp;
                }

                // Frames shorter than 20 ms are kept for the next call rather than sent; a
                // remainder still held when the session ends is never sent.
                if (audio.length < newChunk.audioType.getSampleCount(energyFrameSize)) {
                    _prevAudio = audio;
                    _prevAudioTimestamp = timestamp;
                    continue;
                }

                // Each frame becomes its own worker job; the job captures audio and timestamp, so
                // later calls cannot change what it sends.
                _workerThreadHandler.post(new Runnable() {

                    @Override
                    public void run() {

                        // Frames queued before the end was detected are dropped without touching
                        // the engine.
                        if (_speechEnded) {
                            return;
                        }

                        boolean shouldFinishWakeup = false;

                        // speech detection status: 0 none, 1 start, 2 end, 3 error
                        final int speechType;
                        ElvisResult tempResult = null;
                        ElvisAdaptationResult adaptResult = null;
                        if (_mode == RecognitionMode.ENDPOINTING) {
                            speechType = _nativeElvis.processEndpointingAudio(audio);
                            // Endpointing has no result; a status of 2 ends the session.
                            _speechEnded = speechType == 2;
                        } else if (_mode == RecognitionMode.WAKEUP) {
                            int wakeResult = _nativeElvis.processWakeupAudio(audio, timestamp);

                            // An unchanged status produces no new result; a repeated 3 still
                            // reports start of speech, but the start listener fires only once.
                            if (_lastWakeupStatus == wakeResult) {
                                speechType = wakeResult == 3 ? 1 : 0;
                            } else {
                                // The wake-up result is fetched on every status change, even when
                                // the new status does not use it, and becomes localResult if the
                                // session ends.
                                final ElvisResult wakeupResult = _nativeElvis.getWakeupResult(_seamlessWakeup);
                                tempResult = wakeupResult;
                                // Status 3 delivers the result and signals start of speech. Status
                                // 2 ends the session, or in seamless mode delivers the result and
                                // keeps listening; 4, 5 and unknown values end the session.
                                // Results delivered here go straight to the listener without
                                // making the session stop being current, so more can follow.
                                switch (wakeResult) {
                                    case 0:
                                    case 1:
                                        speechType = 0;
                                        break;
                                    case 2:
                                        if (wakeupResult == null) {
                                            Logger.error(this, "No wake-up result.");
                                            shouldFinishWakeup = true;
                                            speechType = 3;
                                        } else if (_seamlessWakeup) {
                                            _mainThreadHandler.post(new Runnable() {
                                                @Override public void run() {
                                                    if (_currentRecognition == Recognition.this && _resultListener != null) {
                                                        _resultListener.onResult(wakeupResult);
                                                    }
                                                }
                                            });
                                            speechType = 0;
                                        } else {
                                            shouldFinishWakeup = true;
                                            speechType = 2;
                                        }
                                        break;
                                    case 3:
                                        _mainThreadHandler.post(new Runnable() {
                                            @Override public void run() {
                                                if (_currentRecognition == Recognition.this && _resultListener != null) {
                                                    _resultListener.onResult(wakeupResult);
                                                }
                                            }
                                        });
                                        speechType = 1;
                                        break;
                                    case 4:
                                    case 5:
                                        shouldFinishWakeup = true;
                                        speechType = 2;
                                        break;
                                    default:
                                        Logger.error(this, "Unexpected wake-up loop status: " + wakeResult);
                                        shouldFinishWakeup = true;
                                        speechType = 3;
                                        break;
                                }
                            }

                            _lastWakeupStatus = wakeResult;
                        } else {
                            // RECOGNITION and ADAPTATION both feed audio through processAudio; the
                            // result is fetched only when end of speech is reported.
                            speechType = _nativeElvis.processAudio(audio);
                            _speechEnded = speechType == 2;
                            if (_speechEnded) {
                                tempResult = _nativeElvis.getResult(_recogGrammar);
                            }
                        }
                        final ElvisResult localResult = tempResult;

                        // The energy level is computed after every frame and delivered only while
                        // this session is current.
                        final float finalLevel = getSoundLevel();
                        final boolean finalSpeech = (speechType == 1) || (speechType == 2);
                        _mainThreadHandler.post(new Runnable() {
                            @Override public void run() {
                                if (_currentRecognition == Recognition.this && _audioEnergyListener != null) {
                                    _audioEnergyListener.onEnergyLevelAvailable(finalLevel, finalSpeech);
                                }
                            }
                        });

                        final int notifyType;
                        // Because the notify type is forced to 2, a status-2 session without a
                        // result, or an unexpected status, reaches the listener as error code 2
                        // through the end-of-speech branch.
                        if (_mode == RecognitionMode.WAKEUP && shouldFinishWakeup) {
                            _nativeElvis.finishWakeupMode(_stateFileName);
                            _speechEnded = true;
                            // a finished wake-up session is always reported as end of speech
                            notifyType = 2;
                        } else {
                            notifyType = speechType;
                        }

                        // Runs only once, because _speechEnded stops later frames at the top of
                        // the job; a commit failure keeps the misc logging but reports failure.
                        if (_mode == RecognitionMode.ADAPTATION && _speechEnded) {
                            adaptResult = _nativeElvis.processAdaptation();

                            if (adaptResult.getStatus() && _terminateAdaptationSession) {
                                if (!_nativeElvis.finishAdapting(_stateFileName, false/*cancel*/)) {
                                    adaptResult = new ElvisAdaptationResult(false, adaptResult.getMiscLogging());
                                }
                            }
                        }

                        updateRecognitionLoggingStatus();
                        // Type 0 means nothing to report beyond the energy level.
                        if (notifyType != 0) {

                            final ElvisAdaptationResult finalAdaptResult = adaptResult;
                            _mainThreadHandler.post(new Runnable() {
                                @Override
                                public void run() {

                                    // A replaced or finished session drops this notification.
                                    if (_currentRecognition != Recognition.this) {
                                        return;
                                    }

                                    switch (notifyType) {
                                        case 1:
                                            if (_speechStartListener != null) {
                                                Logger.debug(ElvisRecognizerBase.this, "Elvis detected start of speech");
                                                _speechStartListener.onStartOfSpeech();
                                                _speechStartListener = null;
                                            }
                                            break;
                                        case 2:
                                            // Disconnecting before delivering the outcome stops
                                            // further audio for a session that has ended.
                                            disconnectAudioSource();
                                            Logger.debug(ElvisRecognizerBase.this, "Elvis detected end of speech.");
                                            if (_speechEndListener != null) {
                                                _speechEndListener.onEndOfSpeech();
                                                _speechEndListener = null;
                                            }

                                            if (_mode == RecognitionMode.ADAPTATION) {
                                                handleAdaptationStep(finalAdaptResult);
                                            } else if (localResult == null) {
                                                handleError(new ElvisError(2));
                                            } else {
                                                handleResult(localResult);
                                            }

                                            // Cleared so that a later stop only disconnects
                                            // instead of finishing the engine again.
                                            _started = false;
                                            break;
                                        // Any other nonzero value, such as status 3 from
                                        // processAudio or endpointing, ends the session like end
                                        // of speech but without calling the end listener.
                                        default:
                                            disconnectAudioSource();
                                            Logger.debug(ElvisRecognizerBase.this, "Elvis speech error.");

                                            if (_mode == RecognitionMode.ADAPTATION) {
                                                handleAdaptationStep(finalAdaptResult);
                                            } else if (localResult == null) {
                                                handleError(new ElvisError(2));
                                            } else {
                                                handleResult(localResult);
                                            }

                                            _started = false;
                                            break;
                                    }
                                }
                            });
                        }
                    }
                });
            }
        }

        /**
         * _started is cleared before stop(true), so stop only disconnects and posts no finish job
         * for an engine that never started. The error is code 3, or a failed step for adaptation.
         */
        private void handleStartError() {
            _mainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    _started = false;
                    stop(true);

                    if (_mode == RecognitionMode.ADAPTATION) {
                        handleAdaptationStep(new ElvisAdaptationResult(false, null));
                    } else {
                        handleError(new ElvisError(3));
                    }
                }

            });
        }

        /**
         * The session stops being current before the listener runs, so the listener may start a
         * new session. The latency line subtracts the result's wake-up end timestamp from
         * uptimeMillis.
         */
        private void handleResult(ElvisResult result) {
            if (_currentRecognition == this) {
                long latencyTime = SystemClock.uptimeMillis();
                long wakeupTimestamp = result.getWakeupEndTimestamp();
                Logger.verbose(this, "[LATCHK] Engine combo wake-up latency: " + (latencyTime - wakeupTimestamp) + " ms.");
                _currentRecognition = null;
                if (_resultListener != null) {
                    _resultListener.onResult(result);
                    _resultListener = null;
                }
            }
        }

        /**
         * Delivers an error at most once, and only while current; the listener is nulled after
         * use.
         */
        private void handleError(ElvisError error) {
            if (_currentRecognition == this) {
                _currentRecognition = null;
                if (_resultListener != null) {
                    _resultListener.onError(error);
                    _resultListener = null;
                }
            }
        }

        /**
         * A null result, as from an aborted or failed finish, is reported as a failed step.
         * Progress listeners get the whole result and plain step listeners only its status.
         */
        private void handleAdaptationStep(ElvisAdaptationResult result) {
            if (result == null) {
                result = new ElvisAdaptationResult(false, null);
            }

            if (_currentRecognition == this) {
                _currentRecognition = null;
                if (_adaptationStepListener != null) {
                    if (_adaptationStepListener instanceof AdaptationProgressListener) {
                        ((AdaptationProgressListener)_adaptationStepListener).onComplete(result);
                    } else {
                    _adaptationStepListener.onComplete(result.getStatus());
                }
                    _adaptationStepListener = null;
                }
            }
        }

        @Override
        public void chunksAvailable(AudioSource<AudioChunk> audioSource) {
            if (_currentRecognition == this) {
                handleNewAudio(audioSource);

                if (!audioSource.isActive()) {
                    stop(false);
                }
            }
        }

        @Override
        public void framesDropped(AudioSource<AudioChunk> audioSource) {
            if (_currentRecognition != this) {
                return;
            }
            stop(true);
            if (_mode == RecognitionMode.ADAPTATION) {
                handleAdaptationStep(new ElvisAdaptationResult(false, null));
            } else {
                handleError(new ElvisError(1));
            }
        }

        @Override
        public void sourceClosed(AudioSource<AudioChunk> audioSource) {
            if (_currentRecognition != this) {
                return;
            }
            stop(false);
        }

    }

    /**
     * Brings the engine up to date with a requested grammar. _newGrammar starts as a copy of what
     * the engine is known to hold and is updated as constraints and slots are accepted. Each
     * worker job posts the next only when it has finished. On success everything is merged into
     * _grammar on the main thread.
     */
    private class Rebuild {

        /**
         * Starts as a copy of the previous grammar's constraints and slots, or empty when there is
         * none; it decides which constraints and slots are new.
         */
        private final Grammar _newGrammar;
        /**
         * The grammar being loaded; handed back unchanged in onComplete.
         */
        private final Grammar _rebuildGrammar;
        /**
         * Word iterators opened during the rebuild, each closed with finished(true) on success or
         * finished(false) on error.
         */
        private final ArrayList<WordSlot.WordIterator> _savedWordSlots;
        private final RebuildListener _listener;
        /**
         * Words the engine skipped (add status 1), reported with their slot name in onComplete.
         */
        private final List<ElvisRecognizer.RebuildListener.SkippedWord> _skippedWords;

        /**
         * True from start until cancel, completion or error; the worker reads it under this
         * object's lock at the start of the constraints and words jobs.
         */
        private boolean _started;
        
        Rebuild(Grammar rebuildGrammar, Grammar previousGrammar, RebuildListener listener) {
            _newGrammar = new Grammar();
            if (previousGrammar != null) {
                _newGrammar.addConstraints(previousGrammar.getConstraints(), true);
                _newGrammar.addWordSlots(previousGrammar.getSlots(), true);
            }
            
            _rebuildGrammar = rebuildGrammar;

            _savedWordSlots = new ArrayList<WordSlot.WordIterator>();
            _listener = listener;
            _skippedWords = new ArrayList<ElvisRecognizer.RebuildListener.SkippedWord>();
        }

        /**
         * Only flips the flag; any job already running finishes its current step, and the next job
         * returns at its check.
         */
        void cancel() {
            if (_started) {
                synchronized (this) {
                    _started = false;
                }
            }
        }

        /**
         * forceFullConstraintRebuild makes every slot resend its full current word list, even when
         * the engine already knows the word class.
         */
        void start(final boolean forceFullConstraintRebuild) {
            Assert.assertFalse(_started);

            synchronized (this) { _started = true; }

            // Filled by the constraints job with constraints the engine newly accepted (result 0),
            // and read by the transitions job; only those constraints get transitions sent.
            final ArrayList<Constraint> transitionsToAdd = new ArrayList<Constraint>();
            final Runnable transitionsJob = new Runnable() {

                @Override
                public void run() {
                    // The first transition the engine refuses deletes its constraint and fails the
                    // rebuild with error code 4; transitions already sent for other constraints
                    // stay.
                    for (Constraint curConstraint : transitionsToAdd) {
                        String constraintId = curConstraint.getId();
                        List<Constraint.Transition> transitions = curConstraint.getTransitions();
                        for (Constraint.Transition curTransition : transitions) {
                            if (_nativeElvis.addTransition(constraintId, curTransition.from, curTransition.to,
                                    curTransition.penalty) != 0) {
                                Logger.error(ElvisRecognizerBase.this, "Error adding transition to native Elvis: " + constraintId + " from: " + curTransition.from + " to: " + curTransition.to + " penalty: " + curTransition.penalty);
                                _nativeElvis.deleteConstraint(constraintId);
                                handleError(new ElvisError(4));
                                return;
                            }
                        }
                    }

                    // The state file is saved after all transitions; a failed save fails the
                    // rebuild with error code 7 even though the engine already holds the new
                    // grammar.
                    if (!_nativeElvis.saveGrammar(_stateFileName, _newGrammar)) {
                        Logger.error(ElvisRecognizerBase.this, "Error saving Elvis state to: " + _stateFileName);
                        handleError(new ElvisError(7));
                        return;
                    }

                    _mainThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Skipped when the rebuild was cancelled meanwhile, so a cancelled
                            // rebuild never merges into _grammar.
                            if (_started) {
                                _started = false;

                                for (WordSlot.WordIterator wordsToClose : _savedWordSlots) {
                                    wordsToClose.finished(true/*success*/);
                                }
                                _savedWordSlots.clear();

                                // Merges into the existing _grammar object rather than replacing
                                // it, so references held elsewhere see the new constraints and
                                // slots.
                                _grammar.addConstraints(_newGrammar.getConstraints(), true);
                                _grammar.addWordSlots(_newGrammar.getSlots(), true);
                                
                                if (_currentRebuild == Rebuild.this) {
                                    _currentRebuild = null;
                                }

                                _listener.onComplete(_rebuildGrammar, _skippedWords);
                            }
                        }
                    });
                }
            };

            // Runs repeatedly, one step per run: apply up to 100 word actions of the current slot,
            // or move to the next slot and register its word class, or, once all slots are done,
            // hand over to the transitions job.
            final Runnable wordsJob = new Runnable() {

                private WordSlot.WordIterator _words;
                private String _slotName;
                // Initialized when start builds this job on the calling thread, so the slot list
                // is a snapshot taken then.
                private Iterator<WordSlot> _slots = initSlots();

                private Iterator<WordSlot> initSlots() {
                    ArrayList<WordSlot> list = new ArrayList<WordSlot>(_rebuildGrammar.getSlots().size());
                    list.addAll(_rebuildGrammar.getSlots());
                    return list.iterator();
                }

                @Override
                public void run() {
                    
                    synchronized (Rebuild.this) {
                        if (!_started) {
                            return;
                        }
                    }

                    if (!_isElvisCreated) {
                        handleError(new ElvisError(9));
                        return;
                    }

                    if (_words != null && _words.hasNext()) {

                        WordSlot curWordSlot = _newGrammar.getWordSlotByName(_slotName);
                        // Variant expansion follows the slot as stored in _newGrammar, which is
                        // the new slot when it was just copied in and the old one otherwise.
                        final boolean expand = curWordSlot != null && curWordSlot.useVariants();
                        for (int ii = 0; ii < WORDCLASS_BATCH_SIZE && _words.hasNext(); ii++) {

                            final WordAction wordAction = _words.getNext();
                            // 0: added, 1: word skipped, 2: failure
                            int status=0;
                            // Added words report a status; removed words always leave status 0,
                            // and a failed removal is only logged.
                            if (wordAction.isAdded()) {
                                status = _nativeElvis.addWordClassMember(_slotName, wordAction.getWord(), expand);
                            } else {
                                boolean removeResult = _nativeElvis.removeWordClassMember(_slotName, wordAction.getWord());
                                if (removeResult) {
                                    Logger.debug(this, "Success removing word class member: " + wordAction.getWord().getSurfaceForm());
                                } else {
                                    Logger.error(this, "Failed removing word class member: " + wordAction.getWord().getSurfaceForm());
                                }
                            }

                            switch (status) {
                                case 0:
                                    break;
                                case 1:
                                    _skippedWords.add(new ElvisRecognizer.RebuildListener.SkippedWord(wordAction.getWord(), _slotName));
                                    break;
                            // Status 2 fails the rebuild with error code 6 and stops it; other
                            // values are treated like success.
                            case 2:
                                    handleError(new ElvisError(6));
                                return;
                            }
                        }

                        // Reposts even when the iterator is now exhausted; the next run sees no
                        // more words and moves to the next slot.
                        _workerThreadHandler.post(this);
                    } else if (_slots.hasNext()) {

                        WordSlot nextSlot = _slots.next();
                        _slotName = nextSlot.getId();
                        final WordSlot oldSlot = _newGrammar.getWordSlotByName(_slotName);
                        // A slot that requires a word list but has none fails the rebuild with
                        // error code 8.
                        if (nextSlot.getWordListRequired() && !nextSlot.hasWordList()) {
                            Logger.error(ElvisRecognizerBase.this, "WordSlot " + nextSlot.getId() + " requires an attached wordlist.");
                            handleError(new ElvisError(8));
                            return;
                        }
                        // New slots, and slots with rebuild type 0, replace the entry in
                        // _newGrammar. An existing slot whose type differs fails with error code
                        // 6, unless the new type is 0, in which case the old entry is kept.
                        if (oldSlot == null || nextSlot.getRebuildType() == 0) {
                            _newGrammar.addWordSlot(nextSlot.copy(), true);
                        } else if (oldSlot.getType() != nextSlot.getType() && nextSlot.getType() != 0) {
                            Logger.error(ElvisRecognizerBase.this, "WordSlot types do not match:" + _slotName + ". Old: " + oldSlot.getType() + " New: " + nextSlot.getType());
                            handleError(new ElvisError(6));
                            return;
                        }

                        // Result 2 is a failure (error code 6). Result 0 means the class was newly
                        // created and needs its full current words. Any other result with rebuild
                        // type 1 sends only pending changes.
                        final int addWordClassResult = _nativeElvis.addWordClass(nextSlot);

                        if (addWordClassResult == 2) {
                            handleError(new ElvisError(6));
                            return;
                        }

                        // With neither branch taken, _words still refers to the previous,
                        // exhausted iterator or is null, so the next run skips straight to the
                        // following slot.
                        if (forceFullConstraintRebuild || addWordClassResult == 0) {
                            _words = nextSlot.getWords(true/*returnCurrentWords*/);
                            _savedWordSlots.add(_words);
                        } else if (nextSlot.getRebuildType() == 1) {
                            // the word class is already in the engine: only apply the changes
                            _words = nextSlot.getWords(false/*returnCurrentWords*/);
                            _savedWordSlots.add(_words);
                        }

                        _workerThreadHandler.post(this);
                    } else {

                        _workerThreadHandler.post(transitionsJob);
                    }
                }
            };

            // Runs first. Constraints are snapshotted on the worker; each one that is new to
            // _newGrammar, or always rebuilt, is sent to the engine, and the first failure stops
            // the rebuild.
            final Runnable constraintsJob = new Runnable() {

                @Override
                public void run() {

                    synchronized (Rebuild.this) {
                        if (!_started) {
                            return;
                        }
                    }

                    ArrayList<Constraint> copiedList = new ArrayList<Constraint>(_rebuildGrammar.getConstraints().size());
                    copiedList.addAll(_rebuildGrammar.getConstraints());

                    for (final Constraint curConstraint : copiedList) {
                        String constraintId = curConstraint.getId();
                        Constraint oldConstraint = _newGrammar.getConstraintByName(constraintId);

                        // Constraints already known from the previous grammar are left untouched
                        // unless they are marked always rebuild.
                        boolean reallyAdd = curConstraint.getAlwaysRebuild() || oldConstraint == null;
                        if (reallyAdd) {
                            // 0: added, 1: already in the engine, anything else: failure
                            int addConstraintResult;
                            if (curConstraint.isValid()) {
                                addConstraintResult = _nativeElvis.addConstraint(constraintId, curConstraint.getClassCount(), curConstraint.getTransitionCount(), curConstraint.hasPenalties(), curConstraint.getAlwaysRebuild());
                            } else {
                                Logger.error(this, "Constraint not valid: " + curConstraint.getId() + ".  Skipping.");
                                // An invalid constraint is treated like an engine failure, so it
                                // fails the whole rebuild with error code 5 rather than being
                                // skipped.
                                addConstraintResult = 2;
                            }

                            switch (addConstraintResult) {
                                case 0:
                                    transitionsToAdd.add(curConstraint);
                                    _newGrammar.addConstraint(curConstraint, true);
                                    break;
                                case 1:
                                    // An engine-side duplicate is neither added to _newGrammar nor
                                    // given transitions.
                                    Logger.debug(ElvisRecognizerBase.this, "Constraint already exists in native Elvis: " + constraintId);
                                    break;
                                default:
                                    Logger.error(ElvisRecognizerBase.this, "Error adding constraint to native Elvis: " + constraintId);
                                    handleError(new ElvisError(5));
                                    return;
                            }
                        }
                    }
                    
                    _workerThreadHandler.post(wordsJob);
                }
            };

            _workerThreadHandler.post(constraintsJob);
        }

        /**
         * Called from worker jobs and posted to the main thread. Only the first error counts,
         * because it clears _started. Open word iterators are closed as failed, and nothing is
         * merged into _grammar.
         */
        private void handleError(final ElvisError error)
        {
            _mainThreadHandler.post(new Runnable() {
                @Override public void run() {
                    if (_started) {
                        _started = false;

                        for (WordSlot.WordIterator wordsToClose : _savedWordSlots) {
                            wordsToClose.finished(false/*success*/);
                        }
                        _savedWordSlots.clear();

                        _listener.onError(error);
                        if (_currentRebuild == Rebuild.this) {
                            _currentRebuild = null;
                        }
                    }
                }

            });
        }
    }

    /**
     * Ranks qualities by their index in the array and keeps the highest among models with the
     * exact language name and rate. A quality name not in the array counts as index 0, and with no
     * matching model the first entry is returned. For instance, vs4uc and vs45std models give
     * index 2, vs45std.
     */
    private String getQuality(String language, int samplingRate) {
        // In increasing order of quality
        final String qualities[] = {"sigproc", "vs4uc", "vs45std", "vs45prem"};

        int indexOfBestQuality = 0;
        // Called from the initialize worker job, so the native model listing runs on the worker
        // here.
        List<ElvisModelInfo> models = getAvailableModels();
        for (ElvisModelInfo info : models) {
            if (info.language.name.equals(language)) {
                if (samplingRate == info.frequencyHz) {
                    int index = 0;
                    for (int ii = 0; ii < qualities.length; ii++) {
                        if (qualities[ii].equals(info.quality)) {
                            index = ii;
                        }
                    }
                    if (index > indexOfBestQuality) {
                        indexOfBestQuality = index;
                    }
                }
            }
        }

        return qualities[indexOfBestQuality];
    }
}
