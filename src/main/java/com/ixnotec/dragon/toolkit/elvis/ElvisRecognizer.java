/*
 * Declares the on-device recognizer API as abstract methods, plus the callback interfaces those
 * methods report through; a concrete subclass supplies the engine behind it. initialize takes the
 * configuration and a state file name. Grammars go in through loadGrammar, loadStateAndGrammar or
 * loadState, and each reports to a RebuildListener. Listening calls take an AudioSource of
 * AudioChunk and split their output: speech start and end go to a SpeechDetectionListener, levels
 * to an optional AudioEnergyListener, and the outcome to a ResultListener or an adaptation
 * listener. Most methods return nothing and report only through such a listener.
 */
package com.ixnotec.dragon.toolkit.elvis;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioEnergyListener;
import com.ixnotec.dragon.toolkit.audio.AudioSource;
import com.ixnotec.dragon.toolkit.audio.SpeechDetectionListener;
import com.ixnotec.dragon.toolkit.core.Word;
import com.ixnotec.dragon.toolkit.language.LanguageEvent;

import java.util.List;

/**
 * On-device recognition with the Elvis engine: grammars of constraints and word slots, wake-up
 * phrases, adaptation to the speaker and speech detection. Listeners are called on the creating
 * thread.
 */
public abstract class ElvisRecognizer {
    /** The languages Elvis models exist for, named as in the model files. */
    public static final class Languages {
        /**
         * Each code is the LANGUAGE part of a model file name as LangSpecs lays it out, e.g.
         * engusa in lang_engusa_vs45std_16k.bin.
         */
        public static final ElvisLanguage ENGLISH_US = new ElvisLanguage("engusa");
        public static final ElvisLanguage ENGLISH_AU = new ElvisLanguage("engaus");
        public static final ElvisLanguage FRENCH_US = new ElvisLanguage("frausa");
        public static final ElvisLanguage SPANISH_XL = new ElvisLanguage("spaxla");
        public static final ElvisLanguage MANDARIN_TW = new ElvisLanguage("cmntwn");
        public static final ElvisLanguage CANTONESE_CN = new ElvisLanguage("yuechn");
        /**
         * Holds the six constants above in declaration order, so a new language has to be added
         * both as a constant and here.
         */
        public static final ElvisLanguage[] ALL_LANGUAGES = {ENGLISH_US, ENGLISH_AU, FRENCH_US, SPANISH_XL,
                MANDARIN_TW, CANTONESE_CN};

        /**
         * Private, so the class serves only as a holder of constants.
         */
        private Languages() {
        }
    }

    public interface InitializeListener {
        void onLoaded(ElvisRecognizer recognizer, boolean success);
    }

    public interface ReleaseListener {
        void onReleased(ElvisRecognizer recognizer);
    }

    public interface SaveListener {
        void onSaved(ElvisRecognizer recognizer, boolean success);
    }

    /** A grammar (re)build: the grammar built and the words the engine would not take, or an error. */
    public interface RebuildListener {
        /**
         * Pairs a word the engine would not take with the id of the slot it was offered for; both
         * fields are final and set only by the constructor.
         */
        final class SkippedWord {
            public final Word word;
            public final String slotId;

            public SkippedWord(Word word, String slotId) {
                this.word = word;
                this.slotId = slotId;
            }
        }

        void onComplete(Grammar grammar, List<SkippedWord> skippedWords);

        void onError(ElvisError error);
    }

    public interface ResultListener {
        void onResult(ElvisResult result);

        void onError(ElvisError error);
    }

    /** An adaptation step succeeded or not. */
    public interface AdaptationStepListener {
        void onComplete(boolean success);
    }

    /** An adaptation step with its full result. */
    public interface AdaptationProgressListener extends AdaptationStepListener {
        /**
         * Overloads the inherited onComplete(boolean), so an implementation must supply both; a
         * call picks one by its argument type, boolean or ElvisAdaptationResult.
         */
        void onComplete(ElvisAdaptationResult result);
    }

    /** Whether the state has adaptation data. */
    public interface AdaptationCheckListener {
        void onComplete(boolean adapted);
    }

    /** The wake-up phrases the engine would not take. */
    public interface WakeupCheckListener {
        void onComplete(List<String> rejectedPhrases);

        void onError(ElvisError error);
    }

    public interface BlobActionListener {
        void onBlobCreate(boolean success, int[] blob);

        void onBlobForget(boolean success);
    }

    public interface EvaluatePhraseListener {
        void onPhraseEvaluation(boolean success, int status);
    }

    /**
     * The overloads narrow the list by language or by sampling rate; the rate is given here in Hz,
     * while model file names and NativeModelInfo carry it in kHz.
     */
    public abstract List<ElvisModelInfo> getAvailableModels();

    public abstract List<ElvisModelInfo> getAvailableModels(ElvisLanguage language);

    public abstract List<ElvisModelInfo> getAvailableModels(int samplingRateHz);

    /**
     * The overloads of initialize, release and saveState without a listener return nothing, so
     * callers of those get no outcome back.
     */
    public abstract void initialize(ElvisConfig config, String stateFileName, ElvisRecognizer.InitializeListener listener);

    public abstract void initialize(ElvisConfig config, String stateFileName);

    public abstract void release(ReleaseListener listener);

    public abstract void release();

    public abstract void saveState(SaveListener listener);

    public abstract void saveState();

    public abstract void loadState(RebuildListener listener);

    /**
     * Takes the saved state and a grammar in one call, with a single RebuildListener for the
     * outcome.
     */
    public abstract void loadStateAndGrammar(Grammar grammar, RebuildListener rebuildListener);

    public abstract void loadGrammar(Grammar grammar, RebuildListener listener);

    public abstract void clearGrammar(RebuildListener listener);

    public abstract void clearAdaptation(AdaptationStepListener listener);

    public abstract void clearAdaptation(boolean useCopy, AdaptationStepListener listener);

    public abstract void clearWuWAdaptation(AdaptationProgressListener listener);

    public abstract void clearWuWAdaptation(boolean useCopy, AdaptationProgressListener listener);

    public abstract void cancelRebuild();

    public abstract Constraint findConstraint(String id);

    public abstract WordSlot findWordSlot(String id);

    /**
     * Active constraints can be chosen as Constraint objects or by their ids, the same ids
     * findConstraint and Grammar.getConstraintByName look up.
     */
    public abstract void setActiveConstraints(List<Constraint> constraints);

    public abstract void setActiveConstraintNames(List<String> constraintIds);

    public abstract void setWakeupPhrases(List<String> phrases);

    public abstract void setWakeupPenalty(int penalty);

    public abstract void setCustomPronunciations(List<Word> words);

    /**
     * Each longer overload adds one input: first the constraint ids to use for this recognition,
     * then an AudioEnergyListener.
     */
    public abstract void startRecognition(AudioSource<AudioChunk> audioSource, SpeechDetectionListener speechListener, ResultListener resultListener);

    public abstract void startRecognition(AudioSource<AudioChunk> audioSource, List<String> activeConstraintNames, SpeechDetectionListener speechListener, ResultListener resultListener);

    public abstract void startRecognition(AudioSource<AudioChunk> audioSource, List<String> activeConstraintNames, SpeechDetectionListener speechListener, AudioEnergyListener audioEnergyListener, ResultListener resultListener);

    /**
     * This overload takes the wake-up settings as separate values, including an int
     * engineWakeupMode, where the WakeupParam overload below takes them bundled with a Mode enum.
     */
    public abstract void startWakeupMode(AudioSource<AudioChunk> audioSource, List<String> wakeupPhrases, int wakeupPenalty, int commandStartBailoutDurationMs, int engineWakeupMode, ResultListener resultListener);

    public abstract void startWakeupMode(AudioSource<AudioChunk> audioSource, WakeupParam wakeupParam, AudioEnergyListener audioEnergyListener, ResultListener resultListener);

    public abstract void startWakeupMode(AudioSource<AudioChunk> audioSource, ResultListener resultListener);

    public abstract void startWakeupMode(AudioSource<AudioChunk> audioSource, List<String> wakeupPhrases, ResultListener resultListener);

    public abstract void startWakeupMode(AudioSource<AudioChunk> audioSource, List<String> wakeupPhrases, int wakeupPenalty, ResultListener resultListener);

    /**
     * Takes the same parameters as the phrases-and-penalty startWakeupMode overload, under a name
     * of its own.
     */
    public abstract void startSeamlessWakeupMode(AudioSource<AudioChunk> audioSource, List<String> wakeupPhrases, int wakeupPenalty, ResultListener resultListener);

    public abstract void startWakeupMode(AudioSource<AudioChunk> audioSource, List<String> wakeupPhrases, int wakeupPenalty, int commandStartBailoutDurationMs, ResultListener resultListener);

    public abstract void checkWakeupPhrases(List<String> phrases, WakeupCheckListener listener);

    public abstract void checkAdaptationStatus(AdaptationCheckListener adaptationCheckListener);

    /**
     * The two startAdaptation overloads name their boolean differently, stopContinuousAdaptation
     * and terminateAdaptationSession, and this longer one adds an AudioEnergyListener.
     */
    public abstract void startAdaptation(AudioSource<AudioChunk> audioSource, String phrase, boolean stopContinuousAdaptation, SpeechDetectionListener speechListener, AudioEnergyListener audioEnergyListener, AdaptationStepListener listener);

    public abstract void startAdaptation(AudioSource<AudioChunk> audioSource, String phrase, boolean terminateAdaptationSession, SpeechDetectionListener speechListener, AdaptationStepListener listener);

    public abstract void abortAdaptation();

    public abstract void stopListening();

    public abstract void cancelRecognition();

    /**
     * The startSpeechDetection overloads add, in turn, a short-duration flag or a silence length,
     * an AudioEnergyListener, then an ignore length and a channel reset; the EndpointingParam
     * overload takes those same three values bundled.
     */
    public abstract void startSpeechDetection(AudioSource<AudioChunk> audioSource, SpeechDetectionListener speechListener);

    public abstract void startSpeechDetection(AudioSource<AudioChunk> audioSource, boolean shortDuration, SpeechDetectionListener speechListener);

    public abstract void startSpeechDetection(AudioSource<AudioChunk> audioSource, int silenceDurationMs, SpeechDetectionListener speechListener);

    public abstract void startSpeechDetection(AudioSource<AudioChunk> audioSource, int silenceDurationMs, SpeechDetectionListener speechListener, AudioEnergyListener audioEnergyListener);

    public abstract void startSpeechDetection(AudioSource<AudioChunk> audioSource, int silenceDurationMs, int ignoreDurationMs, boolean resetChannel, SpeechDetectionListener speechListener, AudioEnergyListener audioEnergyListener);

    public abstract void startSpeechDetection(AudioSource<AudioChunk> audioSource, EndpointingParam endpointingParam, SpeechDetectionListener speechListener, AudioEnergyListener audioEnergyListener);

    public abstract void enableRecognitionLogging(String destinationFolder, String filenamePrefix, int logMilliseconds);

    public abstract void enableRecognitionLogging(String destinationFolder, String filenamePrefix, int logMilliseconds, String uuid);

    /**
     * createBlob and forgetBlob share the BlobActionListener type, which has one callback for
     * creating, carrying the int[] blob, and one for forgetting.
     */
    public abstract void createBlob(BlobActionListener blobActionListener, List<String> phrases, String cpu, int numPhrases, int decoyPenalty, boolean isMagic, int maxDuration);

    public abstract void forgetBlob(BlobActionListener blobActionListener);

    public abstract void evaluateWakeupPhrase(EvaluatePhraseListener evaluationListener, String phrase);

    public abstract void enableVerboseAndroidLogging(boolean toggle);

    public abstract int getRecognitionLoggingStatus();

    public abstract boolean logMiscInfo(String key, String value);

    public abstract void onApplicationLanguageChange(Object source, LanguageEvent.Listener listener);

}
