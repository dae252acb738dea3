/*
 * A value object with final fields, handed to Vocalizer.load; nothing here checks that the
 * language, voice and gender agree.
 */
package com.ixnotec.dragon.toolkit.vocalizer;

/** Which voice to load: by language and gender (0 none, 1 male, 2 female), or by voice name; and the rate in kHz. */
public class VocalizerConfig {
    public final String language;
    public final String voice;
    public final int freqKhz;
    public final int gender;

    public VocalizerConfig(String language, String voice, int freqKhz, int gender) {
        this.language = language;
        this.voice = voice;
        this.freqKhz = freqKhz;
        this.gender = gender;
    }
}
