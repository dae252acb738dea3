/*
 * Mutable holder the native engine writes into; createAudioInfo copies five measures into an
 * immutable NVSLAudioInfo and leaves isAudioEnded out.
 */
package com.ixnotec.dragon.toolkit.nvsl;

/** Audio information as the native engine fills it in. */
class AudioInfoJni {
    float processedAudio;
    float processedSpeech;
    float snr;
    float speechLevel;
    float saturationLevel;
    boolean isAudioEnded;

    NVSLAudioInfo createAudioInfo() {
        return new NVSLAudioInfo(processedAudio, processedSpeech, snr, speechLevel, saturationLevel);
    }
}
