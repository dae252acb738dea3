/*
 * Links a voice to a sample rate and a model name; only this package can create one.
 */
package com.ixnotec.dragon.toolkit.vocalizer;

/** An installed voice model. */
public class VocalizerModelInfo {
    public final VocalizerVoice voice;
    public final int freqKhz;
    public final String model;

    VocalizerModelInfo(VocalizerVoice voice, int freqKhz, String model) {
        this.voice = voice;
        this.freqKhz = freqKhz;
        this.model = model;
    }
}
