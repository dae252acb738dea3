/*
 * Declares the calls into the native engine. They run from creating and destroying the engine
 * instance, through grammar building (constraints, word classes and their members, transitions),
 * to recognition, wake-up, endpointing and adaptation, and finally logging and blob handling.
 * Audio goes in as short arrays of 16-bit samples, one call per buffer. Most calls report success
 * as a boolean or an int status. The interface is package-private, so only this package can reach
 * it.
 */
package com.ixnotec.dragon.toolkit.elvis;

import com.ixnotec.dragon.toolkit.core.Word;

import java.util.List;

/** The Elvis recognition engine as the recognizer drives it. */
interface NativeElvis {
    /**
     * Fills the caller's list instead of returning one; the boolean is the outcome.
     */
    boolean listAvailableModels(List<NativeModelInfo> models);

    boolean createElvis(String language, int sampRate, String binFile);

    void destroyElvis();

    boolean recreateElvis(boolean force);

    Grammar loadGrammar(String byproduct);

    boolean saveGrammar(String byproduct, Grammar oGrammar);

    int addConstraint(String constraintName, int numN, int numM, boolean flagT4T, boolean flagBullet);

    boolean deleteConstraint(String constraintName);

    boolean constraintExists(String constraintName);

    boolean clearGrammar();

    int addWordClass(WordSlot oWordSlot);

    int addWordClassMember(String wordClass, Word newMember, boolean heuristic);

    boolean removeWordClassMember(String wordClass, Word member);

    int addExternalPronunciation(Word external);

    int addTransition(String constraintName, String fromClass, String toClass, int weight);

    boolean recognize(List<String> oActiveConstraints, boolean gateOnly);

    boolean wakeupMode(List<String> wakeupPhrases, int maxN, int maxTopics, int numNm1Phones, int atpIndex,
            int maxTimeout, boolean phoneticOnly);

    boolean finishRecognizing(boolean writeFiles);

    boolean finishWakeupMode(String metaFile);

    boolean endpointingMode(int numNm1Phones, int atpIndex, boolean fastEnd, String additionalTransitionsPattern);

    int processEndpointingAudio(short[] audio);

    boolean finishEndpointing();

    boolean adapt(String adaptationPhrase);

    ElvisAdaptationResult processAdaptation();

    boolean loadAdaptation(String prepared, String adaptSuffix, boolean useTransform);

    boolean finishAdapting(String prepared, boolean keep);

    boolean checkAdaptationStatus(String prepared);

    boolean clearAdaptation(String prepared, String adaptSuffix, boolean allBinFiles);

    int processAudio(short[] audio);

    /**
     * Unlike processAudio, the wake-up variant takes a timestamp with each buffer.
     */
    int processWakeupAudio(short[] audio, long timestamp);

    int getSoundLevel();

    ElvisResult getResult(Grammar oGrammar);

    ElvisResult getWakeupResult(boolean endpointingEnabled);

    boolean checkWakeupPhrase(String wkupPhrase);

    void releaseUnusedMemory();

    void enableElvisVerboseLogging(boolean enable);

    boolean enableElvisRecognitionLogging(String prepared, int numRecordings, String baseName);

    int getElvisRecognitionLoggingStatus();

    boolean copyElvisRecognitionLogs(String directory, String prefix);

    boolean logMiscInfo(String tag, String data);

    int[] createBlob(List<String> propagateGrammars, int beam, int pruning, boolean phoneticOnly, int confThreshold);

    int setTargetCPU(String arch);

    int forgetBlob();

    int evaluateWakeupPhrase(String wuwPhrase);
}
