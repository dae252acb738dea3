/*
 * Immutable record of a model's language, quality label and frequency in hertz, which only code in
 * this package can construct.
 */
package com.ixnotec.dragon.toolkit.elvis;

/** An installed Elvis model. */
public class ElvisModelInfo {
    public final ElvisLanguage language;
    public final String quality;
    public final int frequencyHz;

    ElvisModelInfo(ElvisLanguage language, String quality, int frequencyHz) {
        this.language = language;
        this.quality = quality;
        this.frequencyHz = frequencyHz;
    }
}
