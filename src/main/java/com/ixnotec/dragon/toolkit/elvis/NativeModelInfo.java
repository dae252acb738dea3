/*
 * Package-private, immutable triple of language, quality and rate in kHz: the three parts of a
 * model file name that LangSpecs reads.
 */
package com.ixnotec.dragon.toolkit.elvis;

/** A model file found on the device, as named. */
class NativeModelInfo {
    final String language;
    final String quality;
    final int rateKhz;

    NativeModelInfo(String language, String quality, int rateKhz) {
        this.language = language;
        this.quality = quality;
        this.rateKhz = rateKhz;
    }
}
