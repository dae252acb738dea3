/*
 * Indexed access to alternative sentences, from index 0 to size()-1, plus named extra values.
 */
package com.ixnotec.dragon.toolkit.recognition.dictation;

/** The alternative sentences of a dictation, best first. */
public interface DictationResult {
    int size();

    Sentence sentenceAt(int index);

    /** Further information the result came with (name to value). */
    String getExtraInformation(String name);
}
