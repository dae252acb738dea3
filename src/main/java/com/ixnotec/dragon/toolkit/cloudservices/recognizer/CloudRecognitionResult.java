/*
 * Wraps the contents dictionary of one transaction result together with the final flag the
 * transaction gave it; both are fixed at construction.
 */
package com.ixnotec.dragon.toolkit.cloudservices.recognizer;

import com.ixnotec.dragon.toolkit.core.data.Data;

/** A cloud recognition result; its result_format entry says how to read it. */
public class CloudRecognitionResult {
    private final Data.Dictionary _dictionary;
    private final boolean _final;

    public CloudRecognitionResult(Data.Dictionary dictionary, boolean isFinal) {
        _dictionary = dictionary;
        _final = isFinal;
    }

    public Data.Dictionary getDictionary() {
        return _dictionary;
    }

    /** The result_format entry, or null. */
    public String getFormat() {
        // getString yields null both when the key is absent and when it holds another type, such
        // as an integer, so either case gives a null format.
        Data.String f = _dictionary.getString("result_format");
        return f == null ? null : f.value;
    }

    public boolean isFinal() {
        return _final;
    }
}
