/*
 * Immutable snapshot of the engine's audio measures with public final fields. The constructor is
 * package-private, so it is made inside this package, where AudioInfoJni.createAudioInfo builds
 * it.
 */
package com.ixnotec.dragon.toolkit.nvsl;

/** What the engine measured of the audio so far. */
public class NVSLAudioInfo {
    /** Audio and speech processed, in seconds. */
    public final float processedAudio;
    public final float processedSpeech;
    /** Signal to noise ratio, speech level and saturation level, in dB. */
    public final float snr;
    public final float speechLevel;
    public final float saturationLevel;

    NVSLAudioInfo(float processedAudio, float processedSpeech, float snr, float speechLevel, float saturationLevel) {
        this.processedAudio = processedAudio;
        this.processedSpeech = processedSpeech;
        this.snr = snr;
        this.speechLevel = speechLevel;
        this.saturationLevel = saturationLevel;
    }
}
