/*
 * Package-private contract for the native engine: created from an NVSLConfig, given tasks through
 * the start methods, and destroyed with destroyNVSL. Every start method takes an
 * NVSLAudioListener, through which the engine requests audio chunks and reports audio pull start
 * and stop, signal measures and cancellation. Identification and language detection also take an
 * NVSLResultListener, which receives each result as a ResultJni.
 */
package com.ixnotec.dragon.toolkit.nvsl;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;

import java.util.List;

/** The NVSL speaker and language identification engine as the identifier drives it. */
interface NativeNVSL {
    /** The engine pulls its audio through this and reports on it. */
    interface NVSLAudioListener {
        void onStartAudioPull(String audioFileName);

        void onStopAudioPull(String audioFileName);

        void onSignalUpdate(AudioInfoJni audioInfo);

        AudioChunk onGetAudioChunk(int sampleNum);

        void onCanceled();
    }

    interface NVSLResultListener {
        void onIdentificationResult(ResultJni resultJni);
    }

    boolean createNVSL(NVSLConfig nvslConf);

    void destroyNVSL();

    boolean startEnrolling(String tag, List<String> audioFiles, int numEnrollUtt, NVSLAudioListener listener);

    boolean startAdapting(String tag, String audioFile, int numAdaptUtt, NVSLAudioListener listener);

    boolean startIdentifying(List<String> tags, int maxCands, int uttIdMode, boolean doAdapt, int numUtt,
            NVSLAudioListener listener, NVSLResultListener resultListener);

    boolean startDetectingLanguage(int numUtt, NVSLAudioListener listener, NVSLResultListener resultListener);

    void enableVoconVerboseLogging(boolean enable);

    void cancel();

    boolean startCheckConsistency(List<String> audioFiles, int numCheckUtt, NVSLAudioListener listener);

    boolean startAudioCheck(int numUtt, int taskType, String audioFile, NVSLAudioListener listener);

    /**
     * Longer overload that adds a file tag, a start and end time and a noise file to the shorter
     * form.
     */
    boolean startAudioCheck(int numUtt, int taskType, String audioFile, String filetag, int startTime, int endTime,
            String noiseFile, NVSLAudioListener listener);
}
