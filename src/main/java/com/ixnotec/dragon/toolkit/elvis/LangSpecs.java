/*
 * Builds and takes apart model file names: one method composes a name from language, quality and
 * rate, and the others read parts out of a Matcher that has already matched the pattern above.
 * Calling group() on a Matcher that has not matched throws IllegalStateException.
 */
package com.ixnotec.dragon.toolkit.elvis;

import java.util.regex.Matcher;

/**
 * Elvis model file names: lang_LANGUAGE_QUALITY_RATEk.bin, e.g. lang_engusa_vs45std_16k.bin, as
 * matched by "([a-z]+)_([a-z]+)_([a-z0-9]+)_(\d+)k\.bin".
 */
final class LangSpecs {
    static final ElvisLanguage UNSPECIFIED = new ElvisLanguage("unspecified");

    private LangSpecs() {
    }

    /**
     * For example, (engusa, vs45std, 16) gives lang_engusa_vs45std_16k.bin.
     */
    static String getBinfileName(String language, String quality, int rateKhz) {
        return "lang_" + language + "_" + quality + "_" + rateKhz + "k.bin";
    }

    static String getMatchedBinfileLanguage(Matcher m) {
        return m.group(2);
    }

    static String getMatchedBinfileQuality(Matcher m) {
        return m.group(3);
    }

    /**
     * Returns the digits as text, e.g. 16, so the caller parses them; group 1, the lang prefix,
     * has no getter.
     */
    static String getMatchedBinfileRateKhz(Matcher m) {
        return m.group(4);
    }
}
