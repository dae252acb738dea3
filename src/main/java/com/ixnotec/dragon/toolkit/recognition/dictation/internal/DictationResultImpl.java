/*
 * Concrete DictationResult over a sentence list and an extra-information map, both used as given,
 * with empty replacements when null.
 */
package com.ixnotec.dragon.toolkit.recognition.dictation.internal;

import com.ixnotec.dragon.toolkit.recognition.dictation.DictationResult;
import com.ixnotec.dragon.toolkit.recognition.dictation.Sentence;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DictationResultImpl implements DictationResult {
    private final List<SentenceImpl> _sentences;
    private final Map<String, String> _extraInformation;

    public DictationResultImpl(List<SentenceImpl> sentences, Map<String, String> extraInformation) {
        // Null inputs become empty collections, so size() is 0 and getExtraInformation returns
        // null instead of throwing.
        _sentences = sentences == null ? new ArrayList<SentenceImpl>() : sentences;
        _extraInformation = extraInformation == null ? new HashMap<String, String>() : extraInformation;
    }

    @Override
    public int size() {
        return _sentences.size();
    }

    @Override
    public Sentence sentenceAt(int index) {
        // An out-of-range index throws IndexOutOfBoundsException from the list.
        return _sentences.get(index);
    }

    @Override
    public String getExtraInformation(String name) {
        return _extraInformation.get(name);
    }

    /** The best sentence's text. */
    @Override
    public String toString() {
        // An empty result gives "", which is what Interpretation.Slot's dictation constructor then
        // stores as its text.
        return _sentences.isEmpty() ? "" : _sentences.get(0).toString();
    }
}
